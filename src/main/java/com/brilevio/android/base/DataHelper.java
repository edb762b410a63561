/*
 * Stores one user profile and a record of test-taking progress (per-test summaries, numbered
 * attempts and per-question answers) in a local SQLite database. The constructor opens a writable
 * connection through the nested OpenHelper, which builds all four tables with their indexes on
 * first run and adds user columns when upgrading. Each createOrUpdate method packs an object into
 * ContentValues, then updates the row if its key already exists and inserts it otherwise. For
 * attempts and answers, it then reads the new row back by its natural key to copy the generated id
 * onto the caller's object. Each getter maps cursor rows back into objects and returns null when
 * nothing matches. Every method shares the db field, so the connection opened by the constructor
 * must still be open, or be reopened with openDB after closeDB, before any call.
 */
package com.brilevio.android.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DataHelper {

	private static final String TAG = "CATPrep";
	/**
	 * Raising this makes getWritableDatabase call onUpgrade with the stored version, so each new
	 * step needs a matching case in the switch there.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "test.db";
 
	/**
	 * Kept so that openDB can build a fresh OpenHelper whenever the connection has to be reopened
	 * after closeDB.
	 */
	private Context context;
	/**
	 * The single connection used by every data method; it is set only in openDB.
	 */
	private SQLiteDatabase db;

	public static final String USER_TABLE_NAME = "user";
	static final String USER_ID_COL = "_id";
	static final String USER_NAME_COL = "name";
	static final String USER_HANDLE_COL = "handle";
	static final String USER_EMAIL_ID_COL = "emailid";
	static final String USER_MOBILE_NUMBER_COL = "mobilenumber";
	static final String USER_CITY_COL = "city";
	static final String USER_EXAM_YEAR_COL = "examyear";
	static final String USER_ADDRESS_LINE1_COL = "addr_line1";
	static final String USER_ADDRESS_LINE2_COL = "addr_line2";
	static final String USER_STATE_COL = "state";
	static final String USER_COUNTRY_COL = "country";
	static final String USER_PINCODE_COL = "pincode";
	
	static final String USER_COUNTRY_LIVING_COL = "country_living";
	static final String USER_DEGREE_INTERESTED_COL= "deg_interested";
	static final String USER_COUNTRIES_INTERESTED_COL = "countries_interested";
	static final String USER_JOINING_YEAR_COL = "joining_year";
	static final String USER_JOINING_MONTH_COL = "joining_month";
	static final String USER_EDUCATION_INTERESTED_COL = "education_interest";

	public static final String TEST_SUMMARY_TABLE_NAME = "test_summary";
	static final String TEST_SUMMARY_TEST_ID_COL = "test_id";
	static final String TEST_SUMMARY_TOTAL_QUESTIONS  = "total_questions";
	static final String TEST_SUMMARY_NO_OF_ATTEMPTS_COL = "no_of_attempts";
	static final String TEST_SUMMARY_LAST_ATTEMPT_ID_COL= "last_attempt_id";


	public static final String TEST_ATTEMPT_TABLE_NAME = "test_attempt";
	static final String TEST_ATTEMPT_ID_COL = "_id";
	static final String TEST_ATTEMPT_TEST_ID = "test_id";
	static final String TEST_ATTEMPT_NUMBER = "attempt_number";
	static final String TEST_ATTEMPT_ATTEMPTED_COUNT = "attempted_count";
	static final String TEST_ATTEMPT_CORRECT_COUNT = "correct_count";
	static final String TEST_ATTEMPT_INCORRECT_COUNT = "incorrect_count";
	static final String TEST_ATTEMPT_TOTAL_TIMETAKEN = "total_timetaken";
	static final String TEST_ATTEMPT_SCORE = "score";
	static final String TEST_ATTEMPT_AVERAGE_TIME = "average_time";
	static final String TEST_ATTEMPT_AVERAGE_TIME_CORRECT = "average_time_correct";
	static final String TEST_ATTEMPT_AVERAGE_TIME_INCORRECT = "average_time_incorrect";
	static final String TEST_ATTEMPT_STATE = "state";
	static final String TEST_ATTEMPT_CURRENT_QUESTION_NO = "current_question";


	public static final String TEST_ANSWER_TABLE_NAME = "test_answer";
	static final String TEST_ANSWER_ID = "_id";
	static final String TEST_ANSWER_TEST_ID = "test_id";
	static final String TEST_ANSWER_ATTEMPT_ID = "attempt_id";
	static final String TEST_ANSWER_QUESTION_ID = "question_id";
	static final String TEST_ANSWER_QUESTION_NUMBER = "question_number";
	static final String TEST_ANSWER_CHOSEN_ANSWER = "chosen_answer";
	static final String TEST_ANSWER_CORRECT_ANSWER = "correct_answer";
	static final String TEST_ANSWER_TIMETAKEN= "timetaken";
	static final String TEST_ANSWER_STATE = "state";


	/**
	 * Column order here does not matter to the readers, since each getter looks columns up by name
	 * with getColumnIndex.
	 */
	private static final String[] USER_COLUMNS = new String[] { USER_ID_COL,
			USER_NAME_COL, USER_HANDLE_COL, USER_EMAIL_ID_COL,
			USER_MOBILE_NUMBER_COL, USER_CITY_COL, USER_EXAM_YEAR_COL,
			USER_ADDRESS_LINE1_COL, USER_ADDRESS_LINE2_COL, USER_STATE_COL,
			USER_COUNTRY_COL, USER_PINCODE_COL, USER_COUNTRY_LIVING_COL , USER_DEGREE_INTERESTED_COL , USER_COUNTRIES_INTERESTED_COL ,
			USER_JOINING_YEAR_COL , USER_JOINING_MONTH_COL ,USER_EDUCATION_INTERESTED_COL};
	

	private static final String[] TEST_SUMMARY_COLUMNS = new String[] {
			TEST_SUMMARY_TEST_ID_COL, TEST_SUMMARY_TOTAL_QUESTIONS,
			TEST_SUMMARY_NO_OF_ATTEMPTS_COL, TEST_SUMMARY_LAST_ATTEMPT_ID_COL } ;
	

	private static final String[] TEST_ATTEMPT_COLUMNS = new String[] {
			TEST_ATTEMPT_ID_COL, TEST_ATTEMPT_TEST_ID, TEST_ATTEMPT_NUMBER,
			TEST_ATTEMPT_ATTEMPTED_COUNT, TEST_ATTEMPT_CORRECT_COUNT, TEST_ATTEMPT_INCORRECT_COUNT,
			TEST_ATTEMPT_TOTAL_TIMETAKEN, TEST_ATTEMPT_SCORE , TEST_ATTEMPT_AVERAGE_TIME,TEST_ATTEMPT_AVERAGE_TIME_CORRECT,
			TEST_ATTEMPT_AVERAGE_TIME_INCORRECT, TEST_ATTEMPT_STATE, TEST_ATTEMPT_CURRENT_QUESTION_NO};

	private static final String[] TEST_ANSWER_COLUMNS = new String[] {
			TEST_ANSWER_ID, TEST_ANSWER_TEST_ID, TEST_ANSWER_ATTEMPT_ID,
			TEST_ANSWER_QUESTION_ID, TEST_ANSWER_QUESTION_NUMBER, TEST_ANSWER_CHOSEN_ANSWER,
			TEST_ANSWER_CORRECT_ANSWER, TEST_ANSWER_TIMETAKEN, TEST_ANSWER_STATE } ;



	
	// constructor
	public DataHelper(Context context) {

		// The context must be stored before openDB runs, because openDB passes it to the
		// OpenHelper.
		this.context = context;
		// Opening here means the data methods can be called as soon as the object exists.
		openDB();
	}

	// close database
	public void closeDB() {

		// This guard means that calling closeDB twice does no harm.
		if (db.isOpen()) {
			db.close();
		}
	}

	// open the database
	public void openDB() {

		// Reuses a connection that is still open. Otherwise getWritableDatabase creates or
		// upgrades the schema as needed before handing back the database.
		if (db == null || !db.isOpen()) {
			OpenHelper oh = new OpenHelper(context);
			db = oh.getWritableDatabase();
		}
	}
	
	
	/**
	 * Tells whether any row of tableName has column equal to id; the id is bound as a query
	 * argument, but table and column are pasted into the SQL and must be the class's own
	 * constants.
	 */
	boolean ifExists(String tableName , String column, String id) {
		Cursor cursor = null;
		
		String query ="SELECT count(*) FROM  " + tableName+"  WHERE "+ column +"=?";
		Log.e("wquery",query);
		
		cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
		// count(*) always produces one row holding the number of matches, so a count above zero
		// gives true; for example, two rows with test_id "T1" give count 2 and true.
		boolean exists = !cursor.moveToFirst() || (cursor.getInt(0) > 0);
		cursor.close();
		return exists;
	}
	
	
	/**
	 * Same check for integer keys; the value is concatenated into the SQL as a number, so no
	 * argument array is needed.
	 */
	boolean ifExists(String tableName , String column, int id) {
		Cursor cursor = null;
		
		String query ="SELECT count(*) FROM  " + tableName+"  WHERE "+ column +"="+id;
		Log.e("wquery",query);
		
		cursor = db.rawQuery(query, null);
		boolean exists = !cursor.moveToFirst() || (cursor.getInt(0) > 0) ;
		cursor.close();
		return exists;
	}


	

	// Data Methods
	public void createOrUpdateUser(User user) {

		if (user != null) {
			try {
				ContentValues cv = new ContentValues();
				// The id is only put when present, so an insert without one lets SQLite assign the
				// INTEGER PRIMARY KEY.
				if (user.getId() != null) {
					cv.put(USER_ID_COL, user.getId());
				}
				cv.put(USER_NAME_COL, user.getName());
				cv.put(USER_HANDLE_COL, user.getHandle());
				cv.put(USER_EMAIL_ID_COL, user.getEmailId());
				cv.put(USER_MOBILE_NUMBER_COL, user.getMobileNumber());
				cv.put(USER_CITY_COL, user.getCity());
				cv.put(USER_EXAM_YEAR_COL, user.getExamYear());
				cv.put(USER_ADDRESS_LINE1_COL, user.getAddrLine1());
				cv.put(USER_ADDRESS_LINE2_COL, user.getAddrLine2());
				cv.put(USER_STATE_COL, user.getState());
				cv.put(USER_COUNTRY_COL, user.getCountry());
				cv.put(USER_PINCODE_COL, user.getPinCode());
				cv.put(USER_COUNTRY_LIVING_COL, user.getCountryLiving());
				cv.put(USER_DEGREE_INTERESTED_COL, user.getDegInterested());
				cv.put(USER_COUNTRIES_INTERESTED_COL, user.getCountriesInterested());
				cv.put(USER_JOINING_YEAR_COL, user.getJoiningYear());
				cv.put(USER_JOINING_MONTH_COL, user.getJoiningMonth());
				cv.put(USER_EDUCATION_INTERESTED_COL, user.getEducationInterested());

				// Updates only when the caller supplies an id and that row exists. With a supplied
				// id that has no row, the insert below keeps that id. Unlike the answer and
				// attempt methods, no generated id is written back to the User.
				if(user.getId()!=null && ifExists(USER_TABLE_NAME,USER_ID_COL, user.getId().intValue())){
					db.update(USER_TABLE_NAME, cv,
							USER_ID_COL +"="+ user.getId(), null);
				}
				else{
					db.insert(USER_TABLE_NAME, null, cv);
				}

			} catch (Exception e) {
				Log.e(TAG, "Exception occured in inserting the user details "
						+ e.getMessage());
			}
		} else {
			Log.e(TAG,
					"Exception occured in inserting the user details ,USER DATA IS NULL ");
		}
	}

	
	public void createOrUpdateTestAnswer(TestAnswer testAnswer) {

		if (testAnswer != null) {
			try {
				// Same insert-or-update pattern as for users, keyed on the answer's _id.
				ContentValues cv = new ContentValues();
				if (testAnswer.getId() != null) {
					cv.put(TEST_ANSWER_ID, testAnswer.getId());
				}
				cv.put(TEST_ANSWER_TEST_ID, testAnswer.getTestId());
				cv.put(TEST_ANSWER_ATTEMPT_ID, testAnswer.getAttemptId());
				cv.put(TEST_ANSWER_QUESTION_ID, testAnswer.getQuestionId());
				cv.put(TEST_ANSWER_QUESTION_NUMBER, testAnswer.getQuestionNumber());
				cv.put(TEST_ANSWER_CHOSEN_ANSWER, testAnswer.getChosenAnswer());
				cv.put(TEST_ANSWER_CORRECT_ANSWER, testAnswer.getCorrectAnswer());
				cv.put(TEST_ANSWER_TIMETAKEN, testAnswer.getTimeTaken());
				cv.put(TEST_ANSWER_STATE, testAnswer.getState());
				
				
				if(testAnswer.getId()!=null && ifExists(TEST_ANSWER_TABLE_NAME, TEST_ANSWER_ID, testAnswer.getId().intValue())){
					db.update(TEST_ANSWER_TABLE_NAME, cv,
							TEST_ANSWER_ID +"="+ testAnswer.getId(), null);
					
				}
				else{
					db.insert(TEST_ANSWER_TABLE_NAME, null, cv);
					// Reads the row back by test, attempt and question, which the unique index
					// limits to one row, to learn the id SQLite assigned. If that lookup finds
					// nothing, getId on null throws and the catch below only logs it.
					TestAnswer newTestAnswer = getTestAnswer(testAnswer.getTestId(), testAnswer.getAttemptId(), testAnswer.getQuestionId());
					testAnswer.setId(newTestAnswer.getId());
				}

			} catch (Exception e) {
				Log.e(TAG, "Exception occured in inserting the Test Answer details "
						+ e.getMessage());
			}
		} else {
			Log.e(TAG,
					"Exception occured in inserting the Test Answer details ,Test Answer DATA IS NULL ");
		}
	}
	
	
	
	/**
	 * Stores one attempt, keyed on its _id when one is given; otherwise it inserts and then looks
	 * the row up by test id and attempt number.
	 */
	public void createOrUpdateTestAttempt(TestAttempt testAttempt) {

		if (testAttempt != null) {
			try {
				ContentValues cv = new ContentValues();
				if (testAttempt.getId() != null) {
					cv.put(TEST_ATTEMPT_ID_COL, testAttempt.getId());
				}
				// The average-time columns are not put here, so an insert leaves them NULL and an
				// update leaves their stored values as they were.
				cv.put(TEST_ATTEMPT_TEST_ID, testAttempt.getTestId());
				cv.put(TEST_ATTEMPT_NUMBER, testAttempt.getAttemptNumber());
				cv.put(TEST_ATTEMPT_ATTEMPTED_COUNT, testAttempt.getAttemptedCount());
				cv.put(TEST_ATTEMPT_CORRECT_COUNT, testAttempt.getCorrectCount());
				cv.put(TEST_ATTEMPT_INCORRECT_COUNT, testAttempt.getIncorrectCount());
				cv.put(TEST_ATTEMPT_TOTAL_TIMETAKEN, testAttempt.getTotalTimeTaken());
				cv.put(TEST_ATTEMPT_SCORE, testAttempt.getScore());					
				cv.put(TEST_ATTEMPT_STATE, testAttempt.getState());
				cv.put(TEST_ATTEMPT_CURRENT_QUESTION_NO, testAttempt.getCurrentQuestion());
				
				
				if(testAttempt.getId()!=null && ifExists(TEST_ATTEMPT_TABLE_NAME, TEST_ATTEMPT_ID_COL, testAttempt.getId().intValue())){
					
					db.update(TEST_ATTEMPT_TABLE_NAME, cv,
							TEST_ATTEMPT_ID_COL +"="+ testAttempt.getId(), null);
				}
				else{

					db.insert(TEST_ATTEMPT_TABLE_NAME, null, cv);
					// The unique index on (test_id, attempt_number) makes this read-back match at
					// most one row; a null result makes setId's argument throw, which is caught
					// and logged below.
					TestAttempt newTestAttempt= getTestAttempt(testAttempt.getTestId(),
							testAttempt.getAttemptNumber());
					testAttempt.setId(newTestAttempt.getId());
				}

			} catch (Exception e) {
				Log.e(TAG, "Exception occured in inserting the Test Attempt details "
						+ e.getMessage());
			}
		} else {
			Log.e(TAG,
					"Exception occured in inserting the Test Attempt details ,Test Attempt details DATA IS NULL ");
		}
	}
	
	
	
	/**
	 * Summaries are keyed by their text test id rather than a generated id, so nothing has to be
	 * read back after the insert.
	 */
	public void createOrUpdateTestSummary(TestSummary testSummary) {

		if (testSummary != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put(TEST_SUMMARY_TEST_ID_COL, testSummary.getTestId());
				cv.put(TEST_SUMMARY_TOTAL_QUESTIONS, testSummary.getTotalQuestions());
				cv.put(TEST_SUMMARY_NO_OF_ATTEMPTS_COL, testSummary.getNoOfAttempts());
				cv.put(TEST_SUMMARY_LAST_ATTEMPT_ID_COL, testSummary.getLastAttemptId());					
				
				// Uses the String overload of ifExists, which binds the test id as an argument to
				// match the TEXT primary key.
				if(!ifExists(TEST_SUMMARY_TABLE_NAME, TEST_SUMMARY_TEST_ID_COL, testSummary.getTestId())){

					db.insert(TEST_SUMMARY_TABLE_NAME, null, cv);
				}
				else{
					db.update(TEST_SUMMARY_TABLE_NAME, cv,
							TEST_SUMMARY_TEST_ID_COL +"=?", new String[] { String.valueOf(testSummary.getTestId()) });
				}

			} catch (Exception e) {
				Log.e(TAG, "Exception occured in inserting the Test Summary details "
						+ e.getMessage());
			}
		} else {
			Log.e(TAG,
					"Exception occured in inserting the Test Summary details ,Test Summary details DATA IS NULL ");
		}
	}

	// **********************************retrieve
	// methods****************************************//
	
	// Retrieve individual test answers
	public TestAnswer getTestAnswer(String testId,int attemptId , String questionId) {
		
		TestAnswer testAnswer = null;
		Cursor c = null;
		
		// attemptId is an int and is concatenated, while testId and questionId are bound.
		// String.valueOf on a null String yields the text "null", so a null id searches for that
		// literal text.
		c = db.query(TEST_ANSWER_TABLE_NAME, TEST_ANSWER_COLUMNS,
				TEST_ANSWER_TEST_ID + "=? and "+ TEST_ANSWER_ATTEMPT_ID +"="+ attemptId+
				" and " + TEST_ANSWER_QUESTION_ID + "=?",
				new String[] { String.valueOf(testId), String.valueOf(questionId) }, null, null, null);

		// The query runs before the try, so the finally only has a cursor to close once the query
		// has returned one.
		try {
			if (c != null) {
				Log.v(TAG, "CURSOR Retrieving record=" + c);
			    if (c.moveToFirst()) {

			    	testAnswer = new TestAnswer();
			    	// Columns are fetched by name, so this mapping does not depend on the order of
			    	// TEST_ANSWER_COLUMNS.
			    	testAnswer.setId(c.getInt(c.getColumnIndex(TEST_ANSWER_ID)));
			    	testAnswer.setTestId(c.getString(c.getColumnIndex(TEST_ANSWER_TEST_ID)));
			    	testAnswer.setAttemptId(c.getInt(c.getColumnIndex(TEST_ANSWER_ATTEMPT_ID)));
			    	testAnswer.setQuestionId(c.getString(c.getColumnIndex(TEST_ANSWER_QUESTION_ID)));
			    	testAnswer.setQuestionNumber(c.getInt(c.getColumnIndex(TEST_ANSWER_QUESTION_NUMBER)));
			    	testAnswer.setChosenAnswer(c.getInt(c.getColumnIndex(TEST_ANSWER_CHOSEN_ANSWER)));
			    	testAnswer.setCorrectAnswer(c.getInt(c.getColumnIndex(TEST_ANSWER_CORRECT_ANSWER)));
			    	testAnswer.setTimeTaken(c.getInt(c.getColumnIndex(TEST_ANSWER_TIMETAKEN)));
			    	testAnswer.setState(c.getString(c.getColumnIndex(TEST_ANSWER_STATE)));
			    }
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return testAnswer;
	}
	
	
	
	
	// Retrieve all test answers
	public ArrayList<TestAnswer> getAllTestAnswers(String testId,int attemptId) {
		
		ArrayList<TestAnswer> testAnswersList = null;
		Cursor c = null;

		try {
			// No orderBy is given, so the rows come back in whatever order SQLite chooses; callers
			// wanting question order have to sort on questionNumber themselves.
			c = db.query(TEST_ANSWER_TABLE_NAME, TEST_ANSWER_COLUMNS,
					TEST_ANSWER_TEST_ID + "=? and "+ TEST_ANSWER_ATTEMPT_ID +"="+ attemptId
					, new String[] { String.valueOf(testId) }, null, null, null);
			if (c != null) {
				Log.v(TAG, "CURSOR Retrieving record=" + c);
				if (c.moveToFirst()) {
					testAnswersList = new ArrayList<TestAnswer>();

					// do/while is used because moveToFirst has already placed the cursor on the
					// first row; a plain while on moveToNext would skip it.
					do {
						TestAnswer testAnswer = new TestAnswer();
						testAnswer.setTestId(c.getString(c.getColumnIndex(TEST_ANSWER_TEST_ID)));
						testAnswer.setId(c.getInt(c.getColumnIndex(TEST_ANSWER_ID)));
						testAnswer.setAttemptId(c.getInt(c.getColumnIndex(TEST_ANSWER_ATTEMPT_ID)));
						testAnswer.setQuestionId(c.getString(c.getColumnIndex(TEST_ANSWER_QUESTION_ID)));
						testAnswer.setQuestionNumber(c.getInt(c.getColumnIndex(TEST_ANSWER_QUESTION_NUMBER)));
						testAnswer.setChosenAnswer(c.getInt(c.getColumnIndex(TEST_ANSWER_CHOSEN_ANSWER)));
						testAnswer.setCorrectAnswer(c.getInt(c.getColumnIndex(TEST_ANSWER_CORRECT_ANSWER)));
						testAnswer.setTimeTaken(c.getInt(c.getColumnIndex(TEST_ANSWER_TIMETAKEN)));
						testAnswer.setState(c.getString(c.getColumnIndex(TEST_ANSWER_STATE)));
					
						
						testAnswersList.add(testAnswer);
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			// Unlike the other getters, this one catches query and mapping errors and logs them,
			// returning whatever list was built so far, or null.
			Log.e("DataHelper", "error loading answers", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return testAnswersList;
	}
	
	
	
	
	//Retrieve individual test summary
	public TestSummary getTestSummary(String testId) {
		TestSummary testSummary = null;
		Cursor c = null;
		c = db.query(TEST_SUMMARY_TABLE_NAME, TEST_SUMMARY_COLUMNS,
				TEST_SUMMARY_TEST_ID_COL + "=?", new String[] { String.valueOf(testId) }, null, null, null);

		try {
			if (c != null) {
				Log.v(TAG, "CURSOR Retrieving record=" + c);
			    if (c.moveToFirst()) {

			    	testSummary = new TestSummary();
			    	testSummary.setTestId( c.getString(c.getColumnIndex(TEST_SUMMARY_TEST_ID_COL)));
			    	testSummary.setTotalQuestions(c.getInt(c.getColumnIndex(TEST_SUMMARY_TOTAL_QUESTIONS)));
			    	testSummary.setNoOfAttempts(c.getInt(c.getColumnIndex(TEST_SUMMARY_NO_OF_ATTEMPTS_COL)));
			    	testSummary.setLastAttemptId(c.getInt(c.getColumnIndex(TEST_SUMMARY_LAST_ATTEMPT_ID_COL)));
			    }
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return testSummary;
	}
	
	
	//retrieve all test summary
	public ArrayList<TestSummary> getAllTestSummaries() {
		ArrayList<TestSummary> testSummariesList = null;
		Cursor c = null;
		c = db.query(TEST_SUMMARY_TABLE_NAME, TEST_SUMMARY_COLUMNS,
				 null, null, null, null, null);

		try {
			
			if (c != null) {
				Log.v(TAG, "CURSOR Retrieving record=" + c);
				if (c.moveToFirst()) {
					testSummariesList = new ArrayList<TestSummary>();

					do {
						TestSummary testSummary = new TestSummary();
						testSummary.setTestId( c.getString(c.getColumnIndex(TEST_SUMMARY_TEST_ID_COL)));
						testSummary.setTotalQuestions(c.getInt(c.getColumnIndex(TEST_SUMMARY_TOTAL_QUESTIONS)));
						testSummary.setNoOfAttempts(c.getInt(c.getColumnIndex(TEST_SUMMARY_NO_OF_ATTEMPTS_COL)));
						testSummary.setLastAttemptId(c.getInt(c.getColumnIndex(TEST_SUMMARY_LAST_ATTEMPT_ID_COL)));
						testSummariesList.add(testSummary);
					} while (c.moveToNext());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return testSummariesList;
	}
	
	
	
	// retrieve individual test attempt provided test Id and attempt no.
	public TestAttempt getTestAttempt(String testId , int attemptNumber) {
		TestAttempt testAttempt = null;
		Cursor c = null;
		// attemptNumber is concatenated as an int; testId is bound, so a null testId is matched as
		// the text "null".
		c = db.query(TEST_ATTEMPT_TABLE_NAME, TEST_ATTEMPT_COLUMNS,
				TEST_ATTEMPT_TEST_ID + "=? and "+ TEST_ATTEMPT_NUMBER +"="+ attemptNumber
				, new String[] { String.valueOf(testId) }, null, null, null);

		try {
			if (c != null) {
				Log.v(TAG, "CURSOR Retrieving record=" + c);
			    if (c.moveToFirst()) {

			    	testAttempt = new TestAttempt();
			    	testAttempt.setId( c.getInt(c.getColumnIndex(TEST_ATTEMPT_ID_COL)));
			    	testAttempt.setTestId( c.getString(c.getColumnIndex(TEST_ATTEMPT_TEST_ID)));
			    	testAttempt.setAttemptNumber(c.getInt(c.getColumnIndex(TEST_ATTEMPT_NUMBER)));
			    	testAttempt.setAttemptedCount(c.getInt(c.getColumnIndex(TEST_ATTEMPT_ATTEMPTED_COUNT)));
			    	testAttempt.setCorrectCount(c.getInt(c.getColumnIndex(TEST_ATTEMPT_CORRECT_COUNT)));
			    	testAttempt.setIncorrectCount(c.getInt(c.getColumnIndex(TEST_ATTEMPT_INCORRECT_COUNT)));
			    	testAttempt.setTotalTimeTaken(c.getInt(c.getColumnIndex(TEST_ATTEMPT_TOTAL_TIMETAKEN)));
			    	testAttempt.setScore(c.getInt(c.getColumnIndex(TEST_ATTEMPT_SCORE)));
					testAttempt.setState(c.getString(c.getColumnIndex(TEST_ATTEMPT_STATE)));
					testAttempt.setCurrentQuestion(c.getInt(c.getColumnIndex(TEST_ATTEMPT_CURRENT_QUESTION_NO)));
					
			    }
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return testAttempt;
	}
	
	// retrieve individual test attempt provided Attempt Id.
	public TestAttempt getTestAttempt(int attemptId) {
		TestAttempt testAttempt = null;
		Cursor c = null;
		c = db.query(TEST_ATTEMPT_TABLE_NAME, TEST_ATTEMPT_COLUMNS,
				TEST_ATTEMPT_ID_COL +"="+ attemptId, null, null, null, null);

		try {
			if (c != null) {
				Log.v(TAG, "CURSOR Retrieving record=" + c);
			    if (c.moveToFirst()) {

			    	testAttempt = new TestAttempt();
			    	testAttempt.setId( c.getInt(c.getColumnIndex(TEST_ATTEMPT_ID_COL)));
			    	testAttempt.setTestId( c.getString(c.getColumnIndex(TEST_ATTEMPT_TEST_ID)));
			    	testAttempt.setAttemptNumber(c.getInt(c.getColumnIndex(TEST_ATTEMPT_NUMBER)));
			    	testAttempt.setAttemptedCount(c.getInt(c.getColumnIndex(TEST_ATTEMPT_ATTEMPTED_COUNT)));
			    	testAttempt.setCorrectCount(c.getInt(c.getColumnIndex(TEST_ATTEMPT_CORRECT_COUNT)));
			    	testAttempt.setIncorrectCount(c.getInt(c.getColumnIndex(TEST_ATTEMPT_INCORRECT_COUNT)));
			    	testAttempt.setTotalTimeTaken(c.getInt(c.getColumnIndex(TEST_ATTEMPT_TOTAL_TIMETAKEN)));
			    	testAttempt.setScore(c.getInt(c.getColumnIndex(TEST_ATTEMPT_SCORE)));
					testAttempt.setState(c.getString(c.getColumnIndex(TEST_ATTEMPT_STATE)));
					testAttempt.setCurrentQuestion(c.getInt(c.getColumnIndex(TEST_ATTEMPT_CURRENT_QUESTION_NO)));
					
			    }
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return testAttempt;
	}
	

	// retrieve user details
	public User getUserDetails() {
		User user = null;
		Cursor c = null;
		c = db.query(USER_TABLE_NAME, USER_COLUMNS, null, null, null, null,
				null);

		try {
			if (c != null) {
				Log.v(TAG, "CURSOR Retrieving record=" + c);
			    if (c.moveToFirst()) {

			    	user = new User();
			    	// The id is read back so that a later createOrUpdateUser with this object
			    	// takes the update branch.
			    	user.setId(c.getInt(c.getColumnIndex(USER_ID_COL)));
					user.setName(c.getString(c.getColumnIndex(USER_NAME_COL)));
					user.setHandle(c.getString(c.getColumnIndex(USER_HANDLE_COL)));
					user.setEmailId(c.getString(c.getColumnIndex(USER_EMAIL_ID_COL)));
					user.setMobileNumber(c.getString(c.getColumnIndex(USER_MOBILE_NUMBER_COL)));
					user.setCity(c.getString(c.getColumnIndex(USER_CITY_COL)));
					user.setExamYear(c.getString(c.getColumnIndex(USER_EXAM_YEAR_COL)));
					user.setAddrLine1(c.getString(c.getColumnIndex(USER_ADDRESS_LINE1_COL)));
					user.setAddrLine2(c.getString(c.getColumnIndex(USER_ADDRESS_LINE2_COL)));
					user.setState(c.getString(c.getColumnIndex(USER_STATE_COL)));
					user.setCountry(c.getString(c.getColumnIndex(USER_COUNTRY_COL)));
					user.setPinCode(c.getString(c.getColumnIndex(USER_PINCODE_COL)));
					
					user.setCountryLiving(c.getString(c.getColumnIndex(USER_COUNTRY_LIVING_COL)));
					user.setDegInterested(c.getString(c.getColumnIndex(USER_DEGREE_INTERESTED_COL)));
					user.setCountriesInterested(c.getString(c.getColumnIndex(USER_COUNTRIES_INTERESTED_COL)));
					user.setJoiningYear(c.getString(c.getColumnIndex(USER_JOINING_YEAR_COL)));
					user.setJoiningMonth(c.getString(c.getColumnIndex(USER_JOINING_MONTH_COL)));
					user.setEducationInterested(c.getString(c.getColumnIndex(USER_EDUCATION_INTERESTED_COL)));
			    }
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return user;
	}
	
	
//****************************************** OPEN HELPER CLASS*************************************************//	

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			// The name and version passed here decide whether getWritableDatabase calls onCreate,
			// for a missing file, or onUpgrade, for a lower stored version.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Log.i("constructor", "Open Helper Initialized.");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh database gets the full version-4 schema directly, so none of the upgrade
			// steps run on a new install.
			createTestTables(db);
			Log.i("ON CREATE", "database on create called.");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.w("Example", "Upgrading database from: " + oldVersion + " --> "
					+ newVersion);

			// upgrade in cascading fashion (note there is no break in switch
			// statement)
			switch (oldVersion) {
			// Each case falls through to the next, applying every later step in order. For
			// example, oldVersion 2 runs the v2-to-v3 step and then the v3-to-v4 step before the
			// break. This break keeps case 3 from falling into default.
			case 1:
				upgradeFromV1toV2(db);
			case 2:
				upgradeFromV2toV3(db);
			case 3:
				upgradeFromV3toV4(db);
				break;
				
				

			// Any other stored version drops all four tables and rebuilds them, discarding the
			// user and all test progress.
			default:
				dropTestTables(db);
				// Calling onCreate here reuses the same table and index definitions as a first
				// install.
				onCreate(db);

			}
		}
		
		private void upgradeFromV1toV2(SQLiteDatabase db) {
			// ALTER TABLE ADD COLUMN leaves existing user rows with NULL in each new column. The
			// columns added across these steps must match createTestTables, so upgraded and fresh
			// databases end up with the same user table.
			String sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_ADDRESS_LINE1_COL +" TEXT";
			db.execSQL(sql);
			sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_ADDRESS_LINE2_COL +" TEXT";
			db.execSQL(sql);
			sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_STATE_COL +" TEXT";
			db.execSQL(sql);
			sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_COUNTRY_COL +" TEXT";
			db.execSQL(sql);
			sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_PINCODE_COL +" TEXT";
			db.execSQL(sql);
		
		}
		
		private void upgradeFromV2toV3(SQLiteDatabase db) {
			// Adds the five profile columns introduced in version 3; the education column is added
			// separately in the version-4 step.
			String sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_COUNTRY_LIVING_COL +" TEXT";
			db.execSQL(sql);
			sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_DEGREE_INTERESTED_COL +" TEXT";
			db.execSQL(sql);
			sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_COUNTRIES_INTERESTED_COL +" TEXT";
			db.execSQL(sql);
			sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_JOINING_YEAR_COL +" TEXT";
			db.execSQL(sql);
			sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_JOINING_MONTH_COL +" TEXT";
			db.execSQL(sql);
			
			
		
		}

		
		private void upgradeFromV3toV4(SQLiteDatabase db) {
			// The only version-4 change is this one user column; the test tables are not altered
			// by any upgrade step.
			String sql = "ALTER TABLE "+ USER_TABLE_NAME +" ADD COLUMN "+USER_EDUCATION_INTERESTED_COL +" TEXT";
			db.execSQL(sql);
			
		}
		
		

		private void dropTestTables(SQLiteDatabase db) {
			// IF EXISTS lets the drop succeed even when some of the tables were never created.
			db.execSQL("DROP TABLE IF EXISTS "+USER_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+TEST_SUMMARY_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+TEST_ATTEMPT_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+TEST_ANSWER_TABLE_NAME);
		}

		private void createTestTables(SQLiteDatabase db) {
			// Create Test Tables
			db.execSQL("CREATE TABLE " + USER_TABLE_NAME + " ( " + "" 
					+ USER_ID_COL + " INTEGER PRIMARY KEY NOT NULL , " + "" 
					+ USER_NAME_COL + 		" TEXT, " +"" 
					+ USER_HANDLE_COL +  	" TEXT" + ", "+ "" 
					+ USER_EMAIL_ID_COL + 	" TEXT, "+ "" + 
					USER_MOBILE_NUMBER_COL + " INTEGER, " + "" 
					+ USER_CITY_COL + 		" TEXT, "+ ""
					+ USER_EXAM_YEAR_COL +  " TEXT, "+ ""
					+ USER_ADDRESS_LINE1_COL +  " TEXT, "+ ""
					+ USER_ADDRESS_LINE2_COL +  " TEXT, "+ ""
					+ USER_STATE_COL +  " TEXT, "+ ""
					+ USER_COUNTRY_COL +  " TEXT, "+ ""
					+ USER_PINCODE_COL +  " TEXT, "+ ""
					
					+ USER_COUNTRY_LIVING_COL +  " TEXT, "+ ""
					+ USER_DEGREE_INTERESTED_COL +  " TEXT, "+ ""
					+ USER_COUNTRIES_INTERESTED_COL +  " TEXT, "+ ""
					+ USER_JOINING_YEAR_COL +  " TEXT, "+ ""
					+ USER_JOINING_MONTH_COL +  " TEXT, "+ ""
					+ USER_EDUCATION_INTERESTED_COL +  " TEXT"
					+ ")");

			// The test id itself is the primary key, so there is at most one summary per test and
			// createOrUpdateTestSummary can decide between insert and update on it alone.
			db.execSQL("CREATE TABLE " + TEST_SUMMARY_TABLE_NAME + " ( "
					+ TEST_SUMMARY_TEST_ID_COL + " TEXT PRIMARY KEY NOT NULL, "
					+ TEST_SUMMARY_TOTAL_QUESTIONS  + " INTEGER, "
					+ TEST_SUMMARY_NO_OF_ATTEMPTS_COL  + " INTEGER, "
					+ TEST_SUMMARY_LAST_ATTEMPT_ID_COL  + " INTEGER"
					+ ")");

			// _id is filled in by SQLite on insert and is the id that createOrUpdateTestAttempt
			// reads back; test_id is NOT NULL, so an attempt without a test id fails to insert.
			db.execSQL("CREATE TABLE " + TEST_ATTEMPT_TABLE_NAME + " ( " 
					+ TEST_ATTEMPT_ID_COL + " INTEGER PRIMARY KEY NOT NULL, "
					+ TEST_ATTEMPT_TEST_ID + " TEXT NOT NULL, "
					+ TEST_ATTEMPT_NUMBER + " INTEGER, "
					+ TEST_ATTEMPT_ATTEMPTED_COUNT + " INTEGER, "
					+ TEST_ATTEMPT_CORRECT_COUNT + " INTEGER, "
					+ TEST_ATTEMPT_INCORRECT_COUNT + " INTEGER, "
					+ TEST_ATTEMPT_TOTAL_TIMETAKEN + " INTEGER, "
					+ TEST_ATTEMPT_SCORE + " INTEGER, "
					+ TEST_ATTEMPT_AVERAGE_TIME + " INTEGER, "
					+ TEST_ATTEMPT_AVERAGE_TIME_CORRECT + " INTEGER, "
					+ TEST_ATTEMPT_AVERAGE_TIME_INCORRECT + " INTEGER, "
					+ TEST_ATTEMPT_STATE + " TEXT, "					
					+ TEST_ATTEMPT_CURRENT_QUESTION_NO + " INTEGER"
					+ ")");
			// Speeds up lookups of attempts by test id.
			db.execSQL("CREATE INDEX test_attempt_test_idx ON " + TEST_ATTEMPT_TABLE_NAME + " (" + TEST_ATTEMPT_TEST_ID + ")");
			// At most one row per (test_id, attempt_number); a second insert with the same pair is
			// rejected, and the read-back after it then finds the row that was already there.
			db.execSQL("CREATE UNIQUE INDEX test_attempt_test_attempt_no_idx ON " + TEST_ATTEMPT_TABLE_NAME + " (" + TEST_ATTEMPT_TEST_ID +", " + TEST_ATTEMPT_NUMBER + ")");

			db.execSQL("CREATE TABLE " + TEST_ANSWER_TABLE_NAME + " ( "
					+ TEST_ANSWER_ID + " INTEGER PRIMARY KEY NOT NULL, "
					+ TEST_ANSWER_TEST_ID + " TEXT NOT NULL, "
					+ TEST_ANSWER_ATTEMPT_ID + " INTEGER, "
					+ TEST_ANSWER_QUESTION_ID + " TEXT, "
					+ TEST_ANSWER_QUESTION_NUMBER + " INTEGER, "
					+ TEST_ANSWER_CHOSEN_ANSWER + " INTEGER, "
					+ TEST_ANSWER_CORRECT_ANSWER + " INTEGER, "
					+ TEST_ANSWER_TIMETAKEN + " INTEGER, "
					+ TEST_ANSWER_STATE + " TEXT"
					+ ")");
			// Supports getAllTestAnswers, which filters on exactly these two columns.
			db.execSQL("CREATE INDEX test_answer_test_attempt_idx ON " + TEST_ANSWER_TABLE_NAME + " (" + TEST_ANSWER_TEST_ID + ", " + TEST_ANSWER_ATTEMPT_ID + ")");
			// At most one answer per question within an attempt. This makes the read-back in
			// createOrUpdateTestAnswer match a single row, and a repeat insert for the same
			// question is rejected.
			db.execSQL("CREATE UNIQUE INDEX test_answer_test_attempt_question_idx ON " + TEST_ANSWER_TABLE_NAME + " (" + TEST_ANSWER_TEST_ID + ", " + TEST_ANSWER_ATTEMPT_ID + ", " + TEST_ANSWER_QUESTION_ID + ")");

		}
	}// openHelper class ends

}
