/*
 * A topic holding its own tests, tips and videos; its lesson file path decides whether it can be
 * clicked.
 */
package com.brilevio.android.content;

import java.util.ArrayList;

/**
 * A topic of a section. A topic without a lesson file is a heading: it is listed but not
 * clickable.
 */
public class Topic extends BaseContent {
	String id;
	String filePath;
	ArrayList<Test> tests;
	Tips tips;
	ArrayList<Video> videos;

	public Topic(String id, String name, String filePath, String subscriptionPkg) {
		super(name);
		this.id = id;
		this.filePath = filePath;
		this.subscriptionPkg = subscriptionPkg;
	}

	public String getId() {
		return id;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * With a null filePath this returns false, so the topic is shown as a heading only.
	 */
	@Override
	public boolean isClickable() {
		return filePath != null;
	}

	public ArrayList<Test> getTests() {
		return tests;
	}

	public void setTests(ArrayList<Test> tests) {
		this.tests = tests;
	}

	public Tips getTips() {
		return tips;
	}

	public void setTips(Tips tips) {
		this.tips = tips;
	}

	public ArrayList<Video> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<Video> videos) {
		this.videos = videos;
	}
}
