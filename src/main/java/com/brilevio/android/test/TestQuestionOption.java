/*
 * Holds the text of one answer option for a question.
 */
package com.brilevio.android.test;

public class TestQuestionOption {
	public String option;

}
