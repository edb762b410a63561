/*
 * One parsed question: its number, type, text and options, plus the shared group and passage when
 * it belongs to a group.
 */
package com.brilevio.android.test;

import java.util.List;

public class TestQuestion {
	public String question_id;
	public int question_number;
	public boolean is_group_question;
	public String question_type;
	public String question_text;
	public TestQuestionGroup group;
	public String groupPassage;
	public List<TestQuestionOption> options;
}
