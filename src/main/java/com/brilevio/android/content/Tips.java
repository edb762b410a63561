/*
 * The tips page holding an id, name, lesson file path and subscription package.
 */
package com.brilevio.android.content;

/**
 * The tips page of a section or topic, opened as a lesson.
 */
public class Tips extends BaseContent {
	String id;
	String filePath;

	/**
	 * Sets subscriptionPkg on the inherited field directly, since BaseContent has no setter for
	 * it.
	 */
	public Tips(String id, String name, String filePath, String subscriptionPkg) {
		super(name);
		this.id = id;
		this.filePath = filePath;
		this.subscriptionPkg = subscriptionPkg;
	}

	public String getFilePath() {
		return filePath;
	}
}
