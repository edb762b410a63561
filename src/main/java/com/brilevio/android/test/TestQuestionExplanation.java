/*
 * Answer and explanation for one question, with an optional video id.
 */
package com.brilevio.android.test;

public class TestQuestionExplanation {
	public String question_id;
	public int question_number;
	public String answer;
	public String explanation;
	public String videoId;
}
