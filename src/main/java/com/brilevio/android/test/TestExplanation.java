/*
 * Holds the parsed scoring summary of a test and its per-question explanations; TestMetaData
 * exposes explanationMap after parsing.
 */
package com.brilevio.android.test;

import java.util.List;
import java.util.Map;

public class TestExplanation {
	public String test_id;
	public int totalAttempted;
	public int correct;
	public int incorrect;
	public double score;
	public int totalTime;
	public List<TestQuestionExplanation> questionList;
	public Map<Integer, TestQuestionExplanation> explanationMap;
	
}
