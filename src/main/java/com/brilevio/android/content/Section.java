/*
 * A section with an optional lesson file and optional child lists of topics, tests, tips and
 * videos.
 */
package com.brilevio.android.content;

import java.util.ArrayList;

/**
 * A section of the nav: its own lesson file (may be null), its topics, tests, tips and videos.
 */
public class Section extends BaseContent {
	String filePath;
	/**
	 * Stays null until the first addTopic, so a section without topics reports null.
	 */
	ArrayList<Topic> topics;
	ArrayList<Test> tests;
	Tips tips;
	ArrayList<Video> videos;

	public Section(String name, String filePath) {
		super(name);
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public ArrayList<Topic> getTopics() {
		return topics;
	}

	/**
	 * The only method that sets parent: setTests, setTips and setVideos store what they are given
	 * as is, so their items keep whatever parent they already had.
	 */
	public void addTopic(Topic topic) {
		if (topics == null) {
			topics = new ArrayList<Topic>();
		}
		topic.parent = this;
		topics.add(topic);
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
