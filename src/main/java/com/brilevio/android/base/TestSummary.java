/*
 * Plain data holder with a getter and a setter per field and no logic.
 */
package com.brilevio.android.base;

/**
 * The summary row of a test: its question count and attempts, as stored by DataHelper.
 */
public class TestSummary {
	private String testId;
	private int totalQuestions;
	private int noOfAttempts;
	/**
	 * An int, unlike the Integer ids of TestAttempt and TestAnswer, so an unset value reads 0
	 * rather than null.
	 */
	private int lastAttemptId;

	public String getTestId() {
		return testId;
	}

	public void setTestId(String testId) {
		this.testId = testId;
	}

	public int getTotalQuestions() {
		return totalQuestions;
	}

	public void setTotalQuestions(int totalQuestions) {
		this.totalQuestions = totalQuestions;
	}

	public int getNoOfAttempts() {
		return noOfAttempts;
	}

	public void setNoOfAttempts(int noOfAttempts) {
		this.noOfAttempts = noOfAttempts;
	}

	public int getLastAttemptId() {
		return lastAttemptId;
	}

	public void setLastAttemptId(int lastAttemptId) {
		this.lastAttemptId = lastAttemptId;
	}
}
