/*
 * Holds one test's descriptive data: an id and file paths set at construction, plus a type, a
 * number and optional metadata filled in later through setters. The name goes to BaseContent's
 * constructor. The remote location, subscription package and availability date are assigned to
 * fields this class inherits from BaseContent.
 */
package com.brilevio.android.content;

import com.brilevio.android.test.TestMetaData;

import java.io.Serializable;

public class Test extends BaseContent implements Serializable {
	String id;
	String filePath;
	String explanationsPath;

	/**
	 * Starts as TYPE_MCQ; setType stores any string without checking it against the two constants.
	 */
	String type = TYPE_MCQ;
	public static final String TYPE_MCQ = "mcq";
	public static final String TYPE_HTML = "html";

	int testNumber = 0;
	/**
	 * Serializing a Test also serializes this reference, so it must be null or point to a
	 * serializable object.
	 */
	TestMetaData testMetaData = null;

	public Test(String id, String name, String filePath,
			String explanationsPath, String remoteLocation, String subscription_pkg, String availabilityDate) {
		super(name);
		this.id = id;
		this.filePath = filePath;
		this.explanationsPath = explanationsPath;
		this.remoteLocation = remoteLocation;
		this.subscriptionPkg = subscription_pkg;
		this.availabilityDate = availabilityDate;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getExplanationsPath() {
		return explanationsPath;
	}

	public void setExplanationsPath(String explanationsPath) {
		this.explanationsPath = explanationsPath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getTestNumber() {
		return testNumber;
	}

	public void setTestNumber(int testNumber) {
		this.testNumber = testNumber;
	}

	public TestMetaData getTestMetaData() {
		return testMetaData;
	}

	public void setTestMetaData(TestMetaData testMetaData) {
		this.testMetaData = testMetaData;
	}

}
