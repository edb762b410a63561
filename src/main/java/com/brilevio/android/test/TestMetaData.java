/*
 * Turns two XML texts, one for a test and one for its explanations, into Test and TestExplanation
 * objects with SAX handlers, then exposes their question and explanation maps and a question
 * count. Callers build it with both texts and must call parse before reading test,
 * testExplanation, questionMap, explanationMap or totalQuestions; until then these keep their
 * defaults of null and zero. The setters only replace the stored texts, so parse has to run again
 * before a new text shows up in the results.
 */
package com.brilevio.android.test;

import com.brilevio.android.handler.TestExplanationHandler;
import com.brilevio.android.handler.TestHandler;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class TestMetaData {
	String testText;
	public Test test;
	public TestExplanation testExplanation;
	/**
	 * Read and written only through its getter and setter; parse never looks at it.
	 */
	boolean inAssets = true;
	public int totalQuestions = 0;
	public Map<Integer, TestQuestion> questionMap = null;
	public Map<Integer, TestQuestionExplanation> explanationMap = null;
	String expText;

	public TestMetaData(String testText, String expText){
		this.testText = testText;
		this.expText = expText;
	}
	
	/**
	 * Each text is parsed in its own try block, so a malformed test text still lets the
	 * explanation text be parsed, and the other way round; exceptions are only printed.
	 */
	public void parse(){
		try {
			//get a factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// Turning off external general and parameter entities keeps the parser from loading
			// outside resources that the XML names.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			//get a new instance of parser
			SAXParser p = spf.newSAXParser();
			
			//parse the text with the handler receiving the callbacks
			TestHandler parser = new TestHandler();
			p.parse(new InputSource(new StringReader(testText)), parser);
			parser.parseDebugPrint();
			
			this.test = parser.getTest();
			
		} catch (Exception  e) {
			e.printStackTrace();
		}
		try {
			//get a factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			//get a new instance of parser
			SAXParser p = spf.newSAXParser();

			//parse the text with the handler receiving the callbacks
			TestExplanationHandler expParser = new TestExplanationHandler();
			p.parse(new InputSource(new StringReader(expText)), expParser);
			this.testExplanation = expParser.getTest();
			
		
		} catch (Exception  e) {
			e.printStackTrace();
		}
		// a text that could not be parsed leaves its map null
		if (this.test != null) {
			questionMap = this.test.questionMap;
			totalQuestions = this.test.questionMap.keySet().size();
		}
		if (this.testExplanation != null) {
			explanationMap = this.testExplanation.explanationMap;
		}
	}

	public String getTestText() {
		return testText;
	}

	public void setTestText(String testText) {
		this.testText = testText;
	}

	public String getExpText() {
		return expText;
	}

	public void setExpText(String expText) {
		this.expText = expText;
	}

	public boolean isInAssets() {
		return inAssets;
	}

	public void setInAssets(boolean inAssets) {
		this.inAssets = inAssets;
	}
}
