/*
 * Questions that share one passage; qCount records how many belong.
 */
package com.brilevio.android.test;

import java.util.List;

public class TestQuestionGroup {
	public String id;
	public String passage;
	public int qCount;
	public List<TestQuestion> questionList;
}
