/*
 * Builds a TestExplanation from SAX callbacks on an exam results document. The <exam> start
 * creates it with an empty question list and a map keyed by question number, and summary tags fill
 * its score and counts. Each <q> block yields one TestQuestionExplanation, added to both
 * collections when it closes. A text buffer exists only between the start and end of a recognized
 * leaf tag; characters appends to it, and endElement stores the trimmed or parsed text and
 * discards the buffer. All tag names are matched case-sensitively.
 */
package com.brilevio.android.handler;

import android.util.Log;

import com.brilevio.android.test.TestExplanation;
import com.brilevio.android.test.TestQuestionExplanation;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TestExplanationHandler extends DefaultHandler {
	// ===========================================================
	// Fields
	// ===========================================================

	private boolean in_test = false;
	private boolean in_question = false;

	/**
	 * Public and also returned by getTest; null until an <exam> start tag is seen.
	 */
	public TestExplanation test;
	private TestQuestionExplanation testQuestion;

	private StringBuffer buff;
	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public TestExplanation getTest() {
		return this.test;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("exam".equals(localName)) {
			this.test = new TestExplanation();
			// The id is read by attribute position, not by name, so it is whatever the first
			// attribute of <exam> holds.
			test.test_id = attributes.getValue(0);
			test.questionList = new ArrayList<TestQuestionExplanation>();
			test.explanationMap = new HashMap<Integer, TestQuestionExplanation>();
			in_test = true;
		}

		else if ("score".equals(localName) && in_test) {
			buff = new StringBuffer();
		} else if ("correct".equals(localName) && in_test) {
			buff = new StringBuffer();
		} else if ("incorrect".equals(localName) && in_test) {
			buff = new StringBuffer();
		} else if ("totalAttempted".equals(localName)
				&& in_test) {
			buff = new StringBuffer();
		} else if ("totaltime".equals(localName) && in_test) {
			buff = new StringBuffer();
		}

		else if ("q".equals(localName) && in_test) {
			testQuestion = new TestQuestionExplanation();
			// Position matters here too: the first attribute is the id and the second must be an
			// integer. A non-numeric second attribute, or a missing one (getValue returns null
			// past the end), makes parseInt throw NumberFormatException.
			testQuestion.question_id = attributes.getValue(0);
			testQuestion.question_number = Integer.parseInt(attributes
					.getValue(1));
			in_question = true;
		}

		else if ("answers".equals(localName)
				&& in_test && in_question) {
			buff = new StringBuffer();
		} else if ("explanation".equals(localName)
				&& in_test && in_question) {
			buff = new StringBuffer();
		} else if ("videoid".equals(localName)
				&& in_test && in_question) {
			buff = new StringBuffer();
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// exam root
		if ("exam".equals(localName)) {
			this.in_test = false;
		}

		else if ("score".equals(localName) && in_test) {
			// Text is trimmed before parsing, so a 42 surrounded by newlines and spaces still
			// parses as 42. The score accepts a decimal such as 87.5, while the counts must be
			// whole numbers or parseInt throws.
			this.test.score = Double.parseDouble(buff.toString().trim());
		} else if ("correct".equals(localName) && in_test) {
			this.test.correct = Integer.parseInt(buff.toString().trim());
		} else if ("incorrect".equals(localName) && in_test) {
			this.test.incorrect = Integer.parseInt(buff.toString().trim());
		} else if ("totalAttempted".equals(localName)
				&& in_test) {
			this.test.totalAttempted = Integer.parseInt(buff.toString().trim());
		} else if ("totaltime".equals(localName) && in_test) {
			this.test.totalTime = Integer.parseInt(buff.toString().trim());
		}

		else if ("q".equals(localName) && in_test) {
			// The list keeps every question in document order, while the map keeps one per number:
			// if two <q> elements both have number 3, both appear in the list but the map holds
			// only the later one.
			this.test.questionList.add(testQuestion);
			this.test.explanationMap.put(
					Integer.valueOf(testQuestion.question_number), testQuestion);
			in_question = false;
		}

		else if ("answers".equals(localName)
				&& in_test && in_question) {
			this.testQuestion.answer = buff.toString().trim();
		} else if ("explanation".equals(localName)
				&& in_test && in_question) {
			this.testQuestion.explanation = buff.toString().trim();
		} else if ("videoid".equals(localName)
				&& in_test && in_question) {
			this.testQuestion.videoId = buff.toString().trim();
		}

		// Discarded after every end tag, so text outside the recognized leaf tags is never
		// collected.
		buff = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (buff != null) {
			for (int i = start; i < start + length; i++) {
				buff.append(ch[i]);
			}
		}
	}

	/**
	 * Requires a parsed <exam>; logs the summary fields and then each question in list order.
	 */
	public void parseDebugPrint() {

		Log.i("Test found", "start");
		Log.i("Test found", "id = " + this.test.test_id);
		Log.i("Test found", "totalTime =" + this.test.totalTime);
		Log.i("Test found", "score =" + this.test.score);
		Log.i("Test found", "correct =" + this.test.correct);
		Log.i("Test found", "incorrect =" + this.test.incorrect);
		Log.i("Test found", "totalAttempted =" + this.test.totalAttempted);

		for (TestQuestionExplanation question : test.questionList) {
			Log.i("Test Question found",
					"question_id =" + question.question_id);
			Log.i("Test Question found",
					"question_number =" + question.question_number);
			Log.i("Test Question found", "answer =" + question.answer);
			Log.i("Test Question found", "explanation =" + question.explanation);
			Log.i("Test Question found", "videoId =" + question.videoId);
		}
		Log.i("Test found", "end");
	}

}
