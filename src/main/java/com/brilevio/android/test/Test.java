/*
 * Plain data holder for one parsed test: timing, marking values, display texts, sections and a
 * question map keyed by Integer, all filled by the test parser.
 */
package com.brilevio.android.test;

import java.util.List;
import java.util.Map;

public class Test {
	public String test_id;
	public String test_name;
	public int totalTime;
	public int totalTimeTaken;
	public double marksPerQuestion;
	public double negativeMarksPerQuestion;
	public String instructions;
	public String preSubmitText;
	public String submitText;
	public String pauseText;
	public String timeOut;
	public String icon;
	public String status;
	public String resume;
	public List<String> preLoadImages;
	public double totalMarks;
	public List<TestSection> sectionList;
	/**
	 * TestMetaData copies this map and counts its keys to get totalQuestions.
	 */
	public Map<Integer, TestQuestion> questionMap;
	
}
