/*
 * Builds an in-memory Test tree from exam XML as a SAX content handler. startElement creates the
 * object for each structural element and opens a text buffer for each leaf element. characters
 * appends parsed text into that buffer, and endElement turns the buffer into a field or attaches
 * the finished child to its parent. Boolean flags record which of exam, section, group, question,
 * options and images are open, and each branch checks the flags it needs, so a tag is recognized
 * only inside its expected parent. Objects under construction live in fields between their start
 * and end callbacks, so one of each kind is built at a time and same-kind nesting is not tracked.
 */
package com.brilevio.android.handler;

import android.util.Log;

import com.brilevio.android.test.Test;
import com.brilevio.android.test.TestQuestion;
import com.brilevio.android.test.TestQuestionGroup;
import com.brilevio.android.test.TestQuestionOption;
import com.brilevio.android.test.TestSection;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TestHandler extends DefaultHandler {

		// ===========================================================
		// Fields
		// ===========================================================
		private boolean in_test = false;
		/**
		 * Nesting flags: each is set when its element starts and cleared when it ends. The
		 * branches below test them to decide whether a tag applies, so a "q" outside an open group
		 * is ignored.
		 */
		private boolean in_section = false;
		private boolean in_group = false;
		private boolean in_question = false;
		private boolean in_options = false;
		private boolean in_images = false;
	
		/**
		 * Root of the parsed result. It is replaced with a fresh Test each time an exam element
		 * starts, so only the last exam in a document is kept.
		 */
		public Test test;
		/**
		 * Objects under construction: each is created on its start tag and linked to its parent on
		 * its end tag.
		 */
		private TestSection testSection;
		private TestQuestionGroup testQuestionGroup;
		private TestQuestion testQuestion;
		private TestQuestionOption testQuestionOption;
		
		/**
		 * Text collector for the current leaf element. It is non-null only from a leaf's start tag
		 * until the next end tag, which is when characters copies text into it.
		 */
		private StringBuffer buff;

		// ===========================================================
		// Getter & Setter
		// ===========================================================

		public Test getTest() {
			// Null until an exam start tag has been seen.
			return test;
		}

		// ===========================================================
		// Methods
		// ===========================================================
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
					
			// Only "exam" is matched case-sensitively; every other tag is compared ignoring case.
			// An exam creates the empty section list and the question map keyed by question number
			// before any children arrive.
			if ("exam".equals(localName)) {
				test = new Test();
				test.test_id = atts.getValue("id");
				test.test_name = atts.getValue("name");
				test.sectionList = new ArrayList<TestSection>();
				test.questionMap = new HashMap<Integer,TestQuestion>();
				in_test = true;
			} else if ("totalTime".equalsIgnoreCase(localName) && in_test) {
				// Exam header leaves only start a fresh buffer here; their values are converted
				// and stored in endElement.
				buff = new StringBuffer();
			} else if ("totalMarks".equalsIgnoreCase(localName) && in_test) {
				buff = new StringBuffer();
			} else if ("marksPerQ".equalsIgnoreCase(localName) && in_test) {
				buff = new StringBuffer();
			} else if ("negMarksPerQ".equalsIgnoreCase(localName) && in_test) {
				buff = new StringBuffer();
			} else if ("icon1".equalsIgnoreCase(localName) && in_test) {
				buff = new StringBuffer();
			} else if ("instructions".equalsIgnoreCase(localName) && in_test) {
				buff = new StringBuffer();
			}  else if ("timeOut".equalsIgnoreCase(localName) && in_test) {
				buff = new StringBuffer();
			}  else if ("submitText".equalsIgnoreCase(localName) && in_test) {
				buff = new StringBuffer();
			}  else if ("pauseText".equalsIgnoreCase(localName) && in_test) {
				buff = new StringBuffer();
			}  else if ("preSubmitText".equalsIgnoreCase(localName) && in_test) {
				buff = new StringBuffer();
			}  else if ("status".equalsIgnoreCase(localName) && in_test) {
				buff = new StringBuffer();
			} else if ("section".equalsIgnoreCase(localName) && in_test) {
				// A section is recognized anywhere inside the exam. Its group list is created up
				// front so endElement can append groups to it.
				testSection = new TestSection();
				testSection.section_id = atts.getValue("id");
				testSection.sectionName = atts.getValue("name");
				testSection.questionGroupList = new ArrayList<TestQuestionGroup>();
				in_section = true;
			} else if ("group".equalsIgnoreCase(localName) && in_test && in_section) {
				testQuestionGroup = new TestQuestionGroup();
				// The id is assigned before qcount is parsed, so it survives a failure. A missing
				// qcount makes getValue return null, which parseInt rejects with
				// NumberFormatException; that is only logged and leaves qCount unset here.
				try { 
					testQuestionGroup.id = atts.getValue("id");
					testQuestionGroup.qCount = Integer.parseInt(atts.getValue("qcount"));
				} catch (NumberFormatException nfe) {
					Log.w("question count is not mentioned", nfe.getMessage());
				}
				testQuestionGroup.questionList = new ArrayList<TestQuestion>();
				in_group = true;
			} else if ("passage".equalsIgnoreCase(localName) && in_test && in_section && in_group) {
				// Passage text is kept on the group and later copied to each question whose end
				// tag comes after it.
				buff = new StringBuffer();
			} else if ("q".equalsIgnoreCase(localName) && in_test && in_section && in_group) {
				// As with qcount, a missing or non-numeric number attribute is only logged, while
				// question_id is still set. The question is added to the group and map only at its
				// end tag.
				testQuestion = new TestQuestion();
				testQuestion.question_id = atts.getValue("id");
				try {
					testQuestion.question_number =  Integer.parseInt(atts.getValue("number")); 
				} catch (NumberFormatException nfe) {
					Log.w("question number is not mentioned", nfe.getMessage());
				}
				in_question = true;
			} else if ("type".equalsIgnoreCase(localName) && in_test && in_section && in_group && in_question) {
				buff = new StringBuffer();
			} else if ("text".equalsIgnoreCase(localName) && in_test && in_section && in_group && in_question) {
				buff = new StringBuffer();
			} else if ("options".equalsIgnoreCase(localName) && in_test && in_section && in_group && in_question) {
				// The option list exists only if an options element appears; an "o" outside it is
				// ignored because in_options stays false.
				testQuestion.options = new ArrayList<TestQuestionOption>();
				in_options = true;
			} else if ("o".equalsIgnoreCase(localName) && in_test && in_section && in_group && in_question && in_options) {
				// The option object is created now but added only at the end tag, and only if it
				// has non-blank text.
				testQuestionOption = new TestQuestionOption();
				buff = new StringBuffer();
			} else if ("images".equalsIgnoreCase(localName) && in_test) {
				// Images need only an open exam, so this list may appear at any depth within it.
				// Each images start replaces the list, discarding entries from an earlier images
				// element.
				test.preLoadImages = new ArrayList<String>();
				in_images = true;
			} else if ("image".equalsIgnoreCase(localName) && in_test && in_images) {
				buff = new StringBuffer();
			}
			 
		}
		
		/**
		 * Mirrors startElement branch for branch, with the same flag conditions. Structural ends
		 * clear nesting flags and attach objects to their parents, while leaf ends read the buffer
		 * collected since the matching start.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if ("exam".equals(localName)) {
				in_test = false;
			} else if ("totalTime".equalsIgnoreCase(localName) && in_test) {
				// Numeric leaves are trimmed before parsing, so "\n 90 \n" becomes 90. A
				// non-numeric value throws NumberFormatException out of the handler, which ends
				// the parse.
				test.totalTime = Integer.parseInt(buff.toString().trim());
			} else if ("totalMarks".equalsIgnoreCase(localName) && in_test) {
				test.totalMarks = Double.parseDouble(buff.toString().trim());
			} else if ("marksPerQ".equalsIgnoreCase(localName) && in_test) {
				test.marksPerQuestion = Double.parseDouble(buff.toString().trim());
			} else if ("negMarksPerQ".equalsIgnoreCase(localName) && in_test) {
				test.negativeMarksPerQuestion = Double.parseDouble(buff.toString().trim());
			} else if ("icon1".equalsIgnoreCase(localName) && in_test) {
				// Text leaves are stored as collected, without trimming, so surrounding whitespace
				// and line breaks are kept.
				test.icon = buff.toString();
			} else if ("instructions".equalsIgnoreCase(localName) && in_test) {
				test.instructions = buff.toString();
			} else if ("timeOut".equalsIgnoreCase(localName) && in_test) {
				test.timeOut = buff.toString();
			}  else if ("submitText".equalsIgnoreCase(localName) && in_test) {
				test.submitText = buff.toString();
			}  else if ("pauseText".equalsIgnoreCase(localName) && in_test) {
				test.pauseText = buff.toString();
			}  else if ("preSubmitText".equalsIgnoreCase(localName) && in_test) {
				test.preSubmitText = buff.toString();
			}  else if ("status".equalsIgnoreCase(localName) && in_test) {
				test.status = buff.toString();
			} else if ("section".equalsIgnoreCase(localName) && in_test) {
				// A section joins the exam's list only when it closes; sections keep document
				// order.
				test.sectionList.add(testSection);
				in_section = false;
			} else if ("group".equalsIgnoreCase(localName) && in_test && in_section) {
				testSection.questionGroupList.add(testQuestionGroup);
				in_group = false;
			} else if ("passage".equalsIgnoreCase(localName) && in_test && in_section && in_group) {
				// Only questions closed after this point see the passage; questions that ended
				// earlier in the group copied whatever passage value existed then.
				testQuestionGroup.passage = buff.toString();
			} else if ("q".equalsIgnoreCase(localName) && in_test && in_section && in_group) {
				testQuestion.groupPassage = testQuestionGroup.passage;
				// A blank passage, for example "  ", which trims to "", leaves is_group_question
				// unchanged. Only questions with real passage text are marked as group questions.
				if (testQuestion.groupPassage != null && !"".equals(testQuestion.groupPassage.trim())) {
					testQuestion.is_group_question = true;
				}
				testQuestion.group = testQuestionGroup;
				testQuestionGroup.questionList.add(testQuestion);
				// Questions are also indexed by number across the whole exam. A repeated number
				// replaces the earlier map entry, though both questions stay in their group lists.
				test.questionMap.put(testQuestion.question_number, testQuestion);
				in_question = false;
			} else if ("type".equalsIgnoreCase(localName) && in_test && in_section && in_group && in_question) {
				testQuestion.question_type = buff.toString();
			} else if ("text".equalsIgnoreCase(localName) && in_test && in_section && in_group && in_question) {
				testQuestion.question_text = buff.toString();
			} else if ("options".equalsIgnoreCase(localName) && in_test && in_section && in_group && in_question) {
				in_options = false;
			} else if ("o".equalsIgnoreCase(localName) && in_test && in_section && in_group && in_question && in_options) {
				// Blank options, such as whitespace between tags, are dropped; kept options store
				// the untrimmed text.
				if (!"".equals(buff.toString().trim())) {
					testQuestionOption.option = buff.toString();
					testQuestion.options.add(testQuestionOption);
				}
			} else if ("images".equalsIgnoreCase(localName) && in_test) {
				in_images = false;
			} else if ("image".equalsIgnoreCase(localName) && in_test && in_images) {
				test.preLoadImages.add(buff.toString());
			}

			// Every end tag clears the buffer, so text outside leaf elements is discarded, and
			// leaf elements are expected to hold plain text only.
			buff = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			 
			// SAX may deliver one element's text in several calls. Each call appends to the same
			// buffer, and calls made while buff is null are dropped.
			if(buff != null)
			{
				for(int i = start; i < start + length; i++)
				{
					buff.append(ch[i]);
				}
			}
		}
		
		/**
		 * Logs the whole parsed tree through android.util.Log. It reads test, its lists and each
		 * question's options, so call it after parsing has filled them.
		 */
		public void parseDebugPrint() {
			// debug start	
			android.util.Log.i("Test found", "start");
			android.util.Log.i("Test found", "id = "+test.test_id);
			android.util.Log.i("Test found", "name ="+test.test_name);
			android.util.Log.i("Test found", "totalTime ="+test.totalTime);
			android.util.Log.i("Test found", "totalMarks ="+test.totalMarks);
			android.util.Log.i("Test found", "marksPerQuestion ="+test.marksPerQuestion);
			android.util.Log.i("Test found", "negativeMarksPerQuestion ="+test.negativeMarksPerQuestion);
			android.util.Log.i("Test found", "icon1 ="+test.icon);
			android.util.Log.i("Test found", "timeOut ="+test.timeOut);
			android.util.Log.i("Test found", "submitText ="+test.submitText);
			android.util.Log.i("Test found", "pauseText ="+test.pauseText);
			android.util.Log.i("Test found", "status ="+test.status);
			android.util.Log.i("Test found", "resume ="+test.resume);
			
			for (TestSection section : test.sectionList) {
				android.util.Log.i("Test Section found", "section_id ="+section.section_id);
				android.util.Log.i("Test Section found", "sectionName ="+section.sectionName);
				for (TestQuestionGroup group : section.questionGroupList) {
					android.util.Log.i("Test Question Group found", "qCount ="+group.qCount);
					for (TestQuestion question : group.questionList) {
						android.util.Log.i("Test Question found", "question_id ="+question.question_id);
						android.util.Log.i("Test Question found", "question_text ="+question.question_text);
						android.util.Log.i("Test Question found", "question_type ="+question.question_type);
						android.util.Log.i("Test Question found", "question_number ="+question.question_number);
						for (TestQuestionOption option : question.options) {
							android.util.Log.i("Test Question Option found", "option ="+option.option);
						}
					}
				}
			}
				
			for (String image : test.preLoadImages) {
				android.util.Log.i("Test Question Image found", "image ="+image);
			}
			
			android.util.Log.i("Test found", "end");
			// debug end
		}
		

}
