/*
 * Plain data holder for one stored attempt: each field has a getter and a setter, and nothing is
 * checked or derived.
 */
package com.brilevio.android.base;

/**
 * One attempt at a test and its counts, as stored by DataHelper.
 */
public class TestAttempt {
	/**
	 * Boxed Integer, so it is null on a new object while the int fields start at 0.
	 */
	private Integer id;
	private String testId;
	private int attemptNumber;
	/**
	 * The three counts and score are stored independently; nothing here keeps attemptedCount equal
	 * to correctCount plus incorrectCount or recomputes score from them.
	 */
	private int attemptedCount;
	private int correctCount;
	private int incorrectCount;
	private int totalTimeTaken;
	private int score;
	private String state;
	/**
	 * Plain int, 0 on a new object, with no bound kept against the test's question count.
	 */
	private int currentQuestion;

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

	public int getAttemptNumber() {
		return attemptNumber;
	}

	public void setAttemptNumber(int attemptNumber) {
		this.attemptNumber = attemptNumber;
	}

	public int getAttemptedCount() {
		return attemptedCount;
	}

	public void setAttemptedCount(int attemptedCount) {
		this.attemptedCount = attemptedCount;
	}

	public int getCorrectCount() {
		return correctCount;
	}

	public void setCorrectCount(int correctCount) {
		this.correctCount = correctCount;
	}

	public int getIncorrectCount() {
		return incorrectCount;
	}

	public void setIncorrectCount(int incorrectCount) {
		this.incorrectCount = incorrectCount;
	}

	public int getTotalTimeTaken() {
		return totalTimeTaken;
	}

	public void setTotalTimeTaken(int totalTimeTaken) {
		this.totalTimeTaken = totalTimeTaken;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getCurrentQuestion() {
		return currentQuestion;
	}

	public void setCurrentQuestion(int currentQuestion) {
		this.currentQuestion = currentQuestion;
	}
}
