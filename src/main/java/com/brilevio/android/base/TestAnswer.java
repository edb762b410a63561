package com.brilevio.android.base;

/**
 * One answer of one attempt at a test, as stored by DataHelper.
 */
public class TestAnswer {
	/**
	 * Boxed Integer, so a freshly built answer reads null here while every int field reads 0.
	 */
	private Integer id;
	private String testId;
	private int attemptId;
	private String questionId;
	private int questionNumber;
	/**
	 * chosenAnswer and correctAnswer are plain ints with no range check, and nothing here compares
	 * them; judging right or wrong is left to callers.
	 */
	private int chosenAnswer;
	private int correctAnswer;
	private int timeTaken;
	/**
	 * Free text; nothing in this class restricts which values it may take.
	 */
	private String state;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTestId() {
		return testId;
	}

	public void setTestId(String testId) {
		this.testId = testId;
	}

	public int getAttemptId() {
		return attemptId;
	}

	public void setAttemptId(int attemptId) {
		this.attemptId = attemptId;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public int getQuestionNumber() {
		return questionNumber;
	}

	public void setQuestionNumber(int questionNumber) {
		this.questionNumber = questionNumber;
	}

	public int getChosenAnswer() {
		return chosenAnswer;
	}

	public void setChosenAnswer(int chosenAnswer) {
		this.chosenAnswer = chosenAnswer;
	}

	public int getCorrectAnswer() {
		return correctAnswer;
	}

	public void setCorrectAnswer(int correctAnswer) {
		this.correctAnswer = correctAnswer;
	}

	public int getTimeTaken() {
		return timeTaken;
	}

	public void setTimeTaken(int timeTaken) {
		this.timeTaken = timeTaken;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
