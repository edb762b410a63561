/*
 * A named section of a test, holding its question groups in order.
 */
package com.brilevio.android.test;

import java.util.List;

public class TestSection {
	public String section_id;
	public String sectionName;
	public List<TestQuestionGroup> questionGroupList;
}
