/*
 * Runs one test screen in two modes chosen by the test's type. "mcq" tests show one question at a
 * time in a WebView, with option buttons, a per-question stopwatch and an overall stopwatch, and
 * answers saved through DataHelper. "html" tests render the whole test text once, with
 * media-control blocks and a show/hide-answers toggle. onCreate waits for the metadata, then
 * restores or creates the summary and attempt records and picks start, resume or review from the
 * attempt's state. Buttons, menu items, the back key and lifecycle callbacks all go through
 * recordResponse and showQuestion, which share currentQuestionNumber, answerMap and both
 * stopwatches, while a JavaScript object named "player" lets page scripts drive one shared
 * MediaPlayer and MediaRecorder.
 */
package com.brilevio.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.DataHelper;
import com.brilevio.android.base.R;
import com.brilevio.android.base.TestAnswer;
import com.brilevio.android.base.TestAttempt;
import com.brilevio.android.base.TestSummary;
import com.brilevio.android.content.Test;
import com.brilevio.android.test.TestMetaData;
import com.brilevio.android.test.TestQuestion;
import com.brilevio.android.test.TestQuestionExplanation;
import com.brilevio.android.test.TestQuestionGroup;
import com.brilevio.android.test.TestQuestionOption;
import com.brilevio.android.util.StopWatch;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own MediaPlayer listener: onPrepared starts playback once prepareAsync finishes, and
 * onCompletion resets the player and notifies the page.
 */
public class LaunchTestActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	/**
	 * Created anew in every onStart and released in onStop; every JavaScript player call feeds
	 * this one instance.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Non-null only between startRecording and stopRecording (or onStop), which release it and set
	 * it back to null.
	 */
	MediaRecorder mediaRecorder;
	
	MenuInflater inflater = null;
	LinearLayout.LayoutParams defaultLayoutParams = null;

	WebView questionView = null;
	LinearLayout htmlLayout = null;
	RelativeLayout topBarLayout = null;
	LinearLayout bottomBarLayout = null;
	/**
	 * One-shot scroll requests read and cleared by onPageFinished after the next page load;
	 * scrollToAnswer jumps to the options anchor, scrollToQuestion past a repeated group passage.
	 */
	boolean scrollToAnswer = false;
	boolean scrollToQuestion = false;

	TextView textLabel = null;
	TextView testTimer = null;
	TextView questionTimer = null;

	/**
	 * One-based index into questionMap, explanationMap and answerMap; 0 means no question has been
	 * shown yet, which selects Start rather than Resume. It is an Integer, so comparisons with
	 * totalQuestions go through equals.
	 */
	Integer currentQuestionNumber = 0;

	Button infoButton = null;
	Button prevButton = null;
	Button nextButton = null;

	Button optionAButton = null;
	Button optionBButton = null;
	Button optionCButton = null;
	Button optionDButton = null;
	Button optionEButton = null;

	Button startResumeButton = null;
	

	Test test = null;
	TestMetaData testMetaData = null;
	/**
	 * Group of the last group question shown, used to detect consecutive questions that share the
	 * same passage.
	 */
	TestQuestionGroup questionGroup = null;
	/**
	 * Set once a question has been shown; onPrepareOptionsMenu uses it to choose between the
	 * answering menu and the other menu.
	 */
	boolean in_question = false;
	/**
	 * True while instructions opened from the info button are on screen, so the back key returns
	 * to the question instead of going back a question.
	 */
	boolean info_view = false;
	DataHelper dataHelper = null;

	LinearLayout questionTimerView = null;
	LinearLayout optionLytView = null;

	/**
	 * Overall attempt time, seeded from the attempt's stored total on start or resume; stored
	 * values are later divided by 1000 for display, so getElapsedTime is treated as milliseconds.
	 */
	private StopWatch testStopWatch = new StopWatch();
	/**
	 * Time on the current question, restarted by showQuestion from that answer's stored time and
	 * stopped by recordResponse.
	 */
	private StopWatch questionStopWatch = new StopWatch();

	/**
	 * Created on the UI thread in onCreate's dismiss listener; the timer task and the option
	 * buttons' delayed advance post through it, so they need that listener to have run.
	 */
	Handler handler;

	/**
	 * Fires on a background thread once a second after scheduling in onCreate; cancelled in
	 * onDestroy.
	 */
	Timer timer = new Timer();

	TestSummary testSummary = null;
	TestAttempt testAttempt = null;

	/**
	 * One TestAnswer per visited question of the current attempt, keyed by question number;
	 * cleared whenever a new attempt begins or saved answers are reloaded.
	 */
	Map<Integer, TestAnswer> answerMap = new TreeMap<Integer, TestAnswer>();
	
	/**
	 * Show/hide state of the html-mode answers toggle on startResumeButton.
	 */
	private boolean answersVisible = false;
	private Button btn_slide;
	
	/**
	 * Reported to page scripts by isRecording; set only after the recorder has started.
	 */
	boolean recording = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launchtest);
		// The Test arrives as a Serializable extra under "test"; getExtras() is dereferenced
		// directly, so the launching intent must carry extras.
		this.test = (Test) this.getIntent().getExtras().getSerializable("test");
		this.dataHelper = new DataHelper(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// All further setup runs in the dismiss listener passed here. If the metadata is null, or
		// an mcq test lacks either map, nothing is built and the timer never starts.
		initializeTestMetaData(this.test, new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				testMetaData = test.getTestMetaData();
				// an mcq test is shown only when its questions and explanations were parsed
				if (testMetaData != null && (!"mcq".equals(test.getType()) || (testMetaData.questionMap != null && testMetaData.explanationMap != null))) {
					// Title falls back from the "test_title" extra, to the test's name, and for
					// mcq tests to the test_name in the metadata.
					String test_title = getIntent().getExtras().getString("test_title");
					if (test_title == null || test_title.length()==0)
						test_title = test.getName();
					if("mcq".equals(test.getType()) && (test_title == null || test_title.length()==0)) {
						test_title = testMetaData.test.test_name;
					}
					setCustomTitle(test_title);
					// Views and listeners must be bound before startTest, resumeTest or
					// viewExplanation, because all of them touch the buttons and questionView.
					initializeCommonViewAndButtons();
					initializeOptionsButtons();
					if("mcq".equals(test.getType())) {
						// An existing summary leads to its last attempt, branched on state. With
						// no summary, a summary and a first attempt are created and the test
						// starts.
						testSummary = dataHelper.getTestSummary(testMetaData.test.test_id);
						if (testSummary != null) {
							int lastAttemptId = testSummary.getLastAttemptId();
							testAttempt = dataHelper.getTestAttempt(lastAttemptId);
							if (testAttempt != null) {
								String testAttemptState = testAttempt.getState();
								// "notstarted" begins at question 1; "inprogress" reloads saved
								// answers and jumps to the stored question; "completed" reloads
								// answers and opens the score dialog. Any other state, or a
								// missing attempt, leaves the screen without question content.
								if ("notstarted".equals(testAttemptState)) {
									startTest();
								} else if ("inprogress".equals(testAttemptState)) {
									ArrayList<TestAnswer> tempAnswerList = dataHelper.getAllTestAnswers(testAttempt
											.getTestId(), testAttempt.getId());
									if (tempAnswerList != null) {
										answerMap.clear();
										for (TestAnswer testAnswer : tempAnswerList) {
											answerMap.put(testAnswer.getQuestionNumber(), testAnswer);
										}
									}
									// The stored current question is the one recordResponse last
									// saved, so resuming returns to where the user answered or
									// left.
									currentQuestionNumber = testAttempt.getCurrentQuestion();
									resumeTest();
								} else if ("completed".equals(testAttemptState)) {
									ArrayList<TestAnswer> tempAnswerList = dataHelper.getAllTestAnswers(testAttempt
											.getTestId(), testAttempt.getId());
									if (tempAnswerList != null) {
										answerMap.clear();
										for (TestAnswer testAnswer : tempAnswerList) {
											answerMap.put(testAnswer.getQuestionNumber(), testAnswer);
										}
									}
									viewExplanation();
								}
							}
						} else {
							// The summary is written first with lastAttemptId 0, then the attempt
							// is saved, then the summary is saved again with the id the attempt
							// holds after its own save.
							testSummary = new TestSummary();
							testSummary.setTestId(testMetaData.test.test_id);
							testSummary.setTotalQuestions(testMetaData.totalQuestions);
							testSummary.setNoOfAttempts(0);
							testSummary.setLastAttemptId(0);
							dataHelper.createOrUpdateTestSummary(testSummary);

							testAttempt = new TestAttempt();
							testAttempt.setState("notstarted");
							// currentQuestionNumber is still 0 here, so the new attempt records no
							// current question.
							testAttempt.setCurrentQuestion(currentQuestionNumber);
							testAttempt.setAttemptedCount(0);
							testAttempt.setAttemptNumber(1);
							testAttempt.setCorrectCount(0);
							testAttempt.setIncorrectCount(0);
							testAttempt.setScore(0);
							testAttempt.setTestId(testMetaData.test.test_id);
							testAttempt.setTotalTimeTaken(0);
							dataHelper.createOrUpdateTestAttempt(testAttempt);

							testSummary.setLastAttemptId(testAttempt.getId());
							dataHelper.createOrUpdateTestSummary(testSummary);

							answerMap.clear();
							startTest();
						}
					} else if("html".equals(test.getType())) {
						showTest();
					}
					handler = new Handler();
					// First tick at 0 ms, then every 1000 ms; each tick only posts work to the
					// handler.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							updateTimers();
						}
					}, 0, 1000);
				}
			}
			
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh player is needed on each start because onStop releases the previous one.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Invoked when prepareAsync completes; playback only begins here, never directly in the
		// play methods.
		mp.start();
	}
	
	/**
	 * Returns true for null or when any segment split on '/' or '\' equals "..". Example: "a/../b"
	 * gives "a", "..", "b" and returns true, while "..a/b" returns false because no segment is
	 * exactly "..". Each player method throws IOException when this is true, so such names never
	 * reach storage or assets.
	 */
	private static boolean hasParentReference(String name) {
		if (name == null) {
			return true;
		}
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called on the timer thread; posting to the handler moves the TextView updates onto the UI
	 * thread. After submission it stops overwriting, leaving the per-question time that
	 * showQuestion shows in review.
	 */
	private void updateTimers() {
		handler.post(new Runnable() {
			public void run() {
				if (isTestSubmitted()) {
					return;
				}
				long timeMs = testStopWatch.getElapsedTimeSecs();
				// The cast applies before the division. Example: 125 seconds gives minutes 2 and
				// seconds 5, shown as "02:05"; the question timer shows plain seconds such as
				// "125".
				int minutes = (int) timeMs / 60;
				int seconds = (int) timeMs % 60;
				testTimer.setText("" + (minutes < 10 ? "0" + minutes : minutes) + ":"
						+ (seconds < 10 ? "0" + seconds : seconds));

				timeMs = questionStopWatch.getElapsedTimeSecs();
				questionTimer.setText("" + timeMs);
			}
		});
	}

	private void initializeCommonViewAndButtons() {
		this.questionView = (WebView) this.findViewById(R.id.qhtmlview);
		WebSettings ws = this.questionView.getSettings();
		// JavaScript is needed both for the page's media scripts and for the "javascript:" URLs
		// this class loads later.
		ws.setJavaScriptEnabled(true);
		// Exposed to page scripts as "player". Each play path sets a data source on the shared
		// MediaPlayer and calls prepareAsync, after which onPrepared starts playback.
		this.questionView.addJavascriptInterface(new Object() {
			public void play(String fileName) {
				try {
					if (hasParentReference(fileName)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					if (fileName.startsWith("download://")) {
						final String audioFileName = fileName.substring("download://".length());
												
						FileInputStream fis = storage.openFileInput(audioFileName);
						if (fis == null) {
							String dnldURL = "http://audio-files.example/" + audioFileName;
							downloadFileFromUrl(dnldURL, fileName.substring("download://".length()), new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									// The stream type is set before setDataSource because it has
									// to be set before the player is prepared.
									mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
									// The file is reopened after the download dialog closes; if it
									// is still null, nothing plays and no error is logged.
									FileInputStream fis;
									try {
										fis = storage.openFileInput(audioFileName);
										if (fis != null) {
											mediaPlayer.setDataSource(fis.getFD());
											fis.close();
											if (!mediaPlayer.isPlaying())
												mediaPlayer.prepareAsync();
										}
									} catch (Exception e) {
										Log.e(LaunchTestActivity.TAG, "error in starting the media player", e);
									}
								}
							});
						} else {
							mediaPlayer.setDataSource(fis.getFD());
							fis.close();
							if (!mediaPlayer.isPlaying())
								mediaPlayer.prepareAsync();
						}
					} else {
				
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// Other names come from the APK assets when the metadata says so, using offset
					// and length because an asset descriptor can point into a larger file;
					// otherwise they come from app storage.
					if (testMetaData.isInAssets()) {
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						if (afd != null) {
							mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
						}
					} else {
						FileInputStream fis = storage.openFileInput(fileName);
						if (fis != null) {
							mediaPlayer.setDataSource(fis.getFD());
							fis.close();
						}
					}
					// prepareAsync is skipped while audio is already playing, leaving the current
					// playback untouched.
					if (!mediaPlayer.isPlaying())
						mediaPlayer.prepareAsync();
				}} catch (Exception e) {
					Log.e(LaunchTestActivity.TAG, "error in starting the media player", e);
				}
			}
			
			// Stops any current playback, then plays a user recording from app storage; only
			// IOException is caught here.
			public void playRecording(String fileName) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				try {
					if (hasParentReference(fileName)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					FileInputStream fis = storage.openFileInput(fileName);
					mediaPlayer.setDataSource(fis.getFD());
					fis.close();
					if (!mediaPlayer.isPlaying())
						mediaPlayer.prepareAsync();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			public void stop() {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					// reset returns the stopped player to its idle state so a later setDataSource
					// is accepted; nothing happens when it is not playing.
					mediaPlayer.reset();
				}
			}
			
			// Records from the microphone as 3GP with AMR-NB into the storage file of that name.
			// prepare must come before start, and the recording flag is set only once start has
			// returned.
			public void startRecording(String fileName) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				try {
					if (hasParentReference(fileName)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					mediaRecorder = new MediaRecorder();
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mediaRecorder.setOutputFile(storage.getFile(fileName).getAbsolutePath());
					mediaRecorder.prepare();
					mediaRecorder.start();
					recording = true;
				} catch (IOException e) {
					Log.e(LaunchTestActivity.TAG, "prepare() failed");
				}
			}
			
			public void stopRecording() {
				// A no-op when no recording is active.
				if (mediaRecorder != null) {
					mediaRecorder.stop();
					mediaRecorder.release();
					mediaRecorder = null;
					recording = false;
				}
			}
			
			public boolean isPlaying() {
				return mediaPlayer.isPlaying();
			}
			
			public boolean isRecording() {
				return recording;
			}
		}, "player");
		
		this.questionView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (scrollToAnswer) {
					scrollToAnswer = false;
					questionView.loadUrl("app://questionview#answer");
				} else if (scrollToQuestion) {
					scrollToQuestion = false;
					questionView.loadUrl("app://questionview#question");
				} 
			}
		});

		this.btn_slide = (Button) findViewById(R.id.titlebar_btn_slide);
		this.btn_slide.setVisibility(View.GONE);
		this.htmlLayout = (LinearLayout) this.findViewById(R.id.htmlLayout);
		this.topBarLayout = (RelativeLayout) this.findViewById(R.id.topbar);
		this.bottomBarLayout = (LinearLayout) this.findViewById(R.id.bottombar);
		this.textLabel = (TextView) this.findViewById(R.id.tllabel);
		this.testTimer = (TextView) this.findViewById(R.id.testtimer);
		this.questionTimerView = (LinearLayout) this.findViewById(R.id.questiontimer_layout);
		this.optionLytView = (LinearLayout) this.findViewById(R.id.options_layout);

		this.questionTimer = (TextView) this.findViewById(R.id.questiontimer);

		this.infoButton = (Button) this.findViewById(R.id.tlinfo);
		this.infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the instructions view so the back key can return to the question.
				info_view = true;
				showInstructions();
			}
		});

		this.prevButton = (Button) this.findViewById(R.id.prev);
		this.nextButton = (Button) this.findViewById(R.id.next);

		this.prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing on question 1. Outside review it first saves the current choice, or
				// 0 when there is none, which also stores the question's elapsed time.
				if (currentQuestionNumber != 1) {
					if (!isTestSubmitted()) {
						TestAnswer testAnswer = answerMap.get(currentQuestionNumber);
						// With an existing answer this keeps the choice and refreshes the time;
						// with none it creates a record with choice 0, which submitTestToServer
						// does not count as attempted.
						recordResponse(testAnswer != null ? testAnswer.getChosenAnswer() : 0);
					}
					currentQuestionNumber--;
					showQuestion();
				}
			}
		});

		this.nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the last question, Next submits and opens the score dialog; once submitted,
				// Next on the last question closes the activity.
				if (!currentQuestionNumber.equals(testMetaData.totalQuestions)) {
					if (!isTestSubmitted()) {
						TestAnswer testAnswer = answerMap.get(currentQuestionNumber);
						recordResponse(testAnswer != null ? testAnswer.getChosenAnswer() : 0);
					}
					currentQuestionNumber++;
					showQuestion();
				} else {
					if (!isTestSubmitted()) {
						submitTestToServer();
						viewExplanation();
					} else {
						finish();
					}
				}
			}
		});

		this.inflater = getMenuInflater();

		// Full width and content height with weight 1.
		this.defaultLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.defaultLayoutParams.weight = 1.0f;
	}

	/**
	 * Options A to E record choices 1 to 5. showQuestion redraws at once to highlight the pick,
	 * and 500 ms later the view advances unless it is on the last question. The delayed runnable
	 * reads currentQuestionNumber when it runs, not when the button was tapped.
	 */
	private void initializeOptionsButtons() {
		this.optionAButton = (Button) this.findViewById(R.id.tloa);
		this.optionAButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recordResponse(1);
				showQuestion();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!currentQuestionNumber.equals(testMetaData.totalQuestions)) {
							currentQuestionNumber++;
							showQuestion();
						}
					}
				}, 500);
			}
		});
		this.optionBButton = (Button) this.findViewById(R.id.tlob);
		this.optionBButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recordResponse(2);
				showQuestion();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!currentQuestionNumber.equals(testMetaData.totalQuestions)) {
							currentQuestionNumber++;
							showQuestion();
						}
					}
				}, 500);
			}
		});
		this.optionCButton = (Button) this.findViewById(R.id.tloc);
		this.optionCButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recordResponse(3);
				showQuestion();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!currentQuestionNumber.equals(testMetaData.totalQuestions)) {
							currentQuestionNumber++;
							showQuestion();
						}
					}
				}, 500);
			}
		});
		this.optionDButton = (Button) this.findViewById(R.id.tlod);
		this.optionDButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recordResponse(4);
				showQuestion();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!currentQuestionNumber.equals(testMetaData.totalQuestions)) {
							currentQuestionNumber++;
							showQuestion();
						}
					}
				}, 500);
			}
		});

		this.optionEButton = (Button) this.findViewById(R.id.tloe);
		this.optionEButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				recordResponse(5);
				showQuestion();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!currentQuestionNumber.equals(testMetaData.totalQuestions)) {
							currentQuestionNumber++;
							showQuestion();
						}
					}
				}, 500);
			}
		});

		this.startResumeButton = (Button) this.findViewById(R.id.start_resume);
		this.startResumeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In mcq mode, 0 means no question has been shown yet, so it starts, otherwise it
				// resumes. In html mode it toggles the answers by calling the page's showAnswers
				// or hideAnswers functions and swaps the label.
				if("mcq".equals(test.getType())) {
					if (currentQuestionNumber == 0) {
						startTest();
					} else {
						resumeTest();
					}
				} else if("html".equals(test.getType())) {
					if (answersVisible) {
						questionView.loadUrl("javascript:hideAnswers()");
						startResumeButton.setText("Show Answers");
						answersVisible = false;
					} else {
						questionView.loadUrl("javascript:showAnswers()");
						startResumeButton.setText("Hide Answers");
						answersVisible = true;
					}
				}
			}
		});
	}

	/**
	 * true gives the instructions layout (options and timers hidden, Start/Resume shown); false
	 * gives the question layout. The label reads Start only while currentQuestionNumber is 0.
	 */
	private void showHideBottomBarButtons(boolean startTest) {
		if (currentQuestionNumber == 0) {
			this.startResumeButton.setText(this.getResources().getString(R.string.starttest));
		} else {
			this.startResumeButton.setText(this.getResources().getString(R.string.resumetest));
		}
		if (startTest) {
			this.optionAButton.setVisibility(View.GONE);
			this.optionBButton.setVisibility(View.GONE);
			this.optionCButton.setVisibility(View.GONE);
			this.optionDButton.setVisibility(View.GONE);
			this.optionEButton.setVisibility(View.GONE);
			this.startResumeButton.setVisibility(View.VISIBLE);
			this.testTimer.setVisibility(View.GONE);
			this.questionTimerView.setVisibility(View.GONE);
		} else {
			this.optionAButton.setVisibility(View.VISIBLE);
			this.optionBButton.setVisibility(View.VISIBLE);
			this.optionCButton.setVisibility(View.VISIBLE);
			this.optionDButton.setVisibility(View.VISIBLE);
			this.optionEButton.setVisibility(View.VISIBLE);
			this.startResumeButton.setVisibility(View.GONE);
			this.testTimer.setVisibility(View.VISIBLE);
			this.questionTimerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only mcq tests inflate a menu, but returning true lets the menu open for html tests too.
		if("mcq".equals(this.test.getType())) {
			this.inflater.inflate(R.menu.testmenu1, menu);
			Log.i("Menu On Create", "on create has been called");
		}
		return (true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if("mcq".equals(this.test.getType())) {
			// Rebuilt every time the menu opens: testmenu2 while answering an unsubmitted test,
			// testmenu3 otherwise.
			menu.clear();
			if (this.in_question && !isTestSubmitted()) {
				this.inflater.inflate(R.menu.testmenu2, menu);
			} else {
				this.inflater.inflate(R.menu.testmenu3, menu);
			}
			Log.i("Menu On Prepare", "on prepare has been called");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int menuItemId = item.getItemId();
		if (menuItemId == R.id.starttest) {
			startTest();
		} else if (menuItemId == R.id.resumetest) {
			resumeTest();
		} else if (menuItemId == R.id.instructions) {
			showInstructions();
		} else if (menuItemId == R.id.A) {
			// Menu choices map to the same values 1 to 5 as the option buttons but, unlike them,
			// do not auto-advance.
			recordResponse(1);
			showQuestion();
		} else if (menuItemId == R.id.B) {
			recordResponse(2);
			showQuestion();
		} else if (menuItemId == R.id.C) {
			recordResponse(3);
			showQuestion();
		} else if (menuItemId == R.id.D) {
			recordResponse(4);
			showQuestion();
		} else if (menuItemId == R.id.E) {
			recordResponse(5);
			showQuestion();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return (handled);
	}

	/**
	 * Expects entries for currentQuestionNumber in both metadata maps and non-null testSummary and
	 * testAttempt. The answer is created on first visit with the correct answer taken from the
	 * explanation; after that only the choice, state and time change.
	 */
	private void recordResponse(int choice) {
		TestQuestion testQuestion = testMetaData.questionMap.get(currentQuestionNumber);
		TestAnswer testAnswer = answerMap.get(currentQuestionNumber);
		if (testAnswer == null) {
			testAnswer = new TestAnswer();
			testAnswer.setTestId(testSummary.getTestId());
			testAnswer.setAttemptId(testAttempt.getId());
			testAnswer.setQuestionId(testQuestion.question_id);
			testAnswer.setQuestionNumber(currentQuestionNumber);
			testAnswer.setCorrectAnswer(getCorrectResponse());
			answerMap.put(currentQuestionNumber, testAnswer);
		}
		testAnswer.setChosenAnswer(choice);
		testAnswer.setState("attempted");
		// Stopping here and restarting from the stored time in showQuestion means time on a
		// question adds up across visits: 20 s, then 15 s more, stores 35 s.
		this.questionStopWatch.stop();
		testAnswer.setTimeTaken((int) this.questionStopWatch.getElapsedTime());
		this.dataHelper.createOrUpdateTestAnswer(testAnswer);

		this.testAttempt.setCurrentQuestion(currentQuestionNumber);
		// Every save marks the attempt in progress; submitTestToServer sets "completed" only after
		// its own call to this method.
		this.testAttempt.setState("inprogress");
		this.testAttempt.setTotalTimeTaken((int) this.testStopWatch.getElapsedTime());
		this.dataHelper.createOrUpdateTestAttempt(this.testAttempt);
	}

	private boolean isTestSubmitted() {
		// Only an mcq attempt in state "completed" counts; html tests never enter review mode.
		return "mcq".equals(this.test.getType()) && this.testAttempt != null && "completed".equals(this.testAttempt.getState());
	}

	/**
	 * Shows the html test with the option bar and navigation hidden and the button set to Show
	 * Answers.
	 */
	private void showTest() {
		if("html".equals(this.test.getType())) {
			this.topBarLayout.setVisibility(View.GONE);
			this.optionAButton.setVisibility(View.GONE);
			this.optionBButton.setVisibility(View.GONE);
			this.optionCButton.setVisibility(View.GONE);
			this.optionDButton.setVisibility(View.GONE);
			this.optionEButton.setVisibility(View.GONE);
			this.startResumeButton.setVisibility(View.VISIBLE);
			this.testTimer.setVisibility(View.GONE);
			this.questionTimerView.setVisibility(View.GONE);
			this.startResumeButton.setText("Show Answers");
			this.nextButton.setVisibility(View.GONE);
			this.prevButton.setVisibility(View.GONE);
			
			// %t becomes the test number once. Then each <mc/> tag in document order gets the
			// block with %q set to its position: three tags get 1, 2 and 3. quoteReplacement keeps
			// '$' and '\' in the block literal.
			String mcString = MEDIA_CONTROLS_HTML.replaceAll("%t", "" + this.test.getTestNumber());
			int q = 1;
			String html = this.testMetaData.getTestText();
			StringBuffer sb = new StringBuffer(html.length());
			Matcher m = mediaControlPattern.matcher(html);
			while (m.find()) {
				String qmcString = mcString.replaceAll("%q", "" + q);
				m.appendReplacement(sb, Matcher.quoteReplacement(qmcString));
				q++;
			}
			m.appendTail(sb);
			Log.d(LaunchTestActivity.TAG, "------------------------------------");
			Log.d(LaunchTestActivity.TAG, sb.toString());
			Log.d(LaunchTestActivity.TAG, "------------------------------------");
			this.questionView.loadDataWithBaseURL("app://questionview", sb.toString(), mime_type, encoding, "file:///");
		}
	}

	private void startTest() {
		if("mcq".equals(this.test.getType())) {
			// Always begins at question 1, while the overall stopwatch continues from the
			// attempt's stored total time.
			currentQuestionNumber = 1;
			this.testStopWatch.start(this.testAttempt.getTotalTimeTaken());
			if (!isTestSubmitted()) {
				showQuestion();
			} else {
				Log.i("ALERT", "Already taken the test with test_id=" + testMetaData.test.test_id);
				viewExplanation();
			}
		} else if("html".equals(this.test.getType())) {
			showTest();
		}
	}

	/**
	 * Builds a fresh "notstarted" attempt numbered one past the previous attempt (1 if there was
	 * none), saves it, makes it current, relinks the summary and clears the answers. Because the
	 * new attempt is not completed, the startTest call at the end shows question 1 with a
	 * stopwatch starting from 0.
	 */
	private void restartTest() {
		if("mcq".equals(this.test.getType())) {
			TestAttempt testAttempt = new TestAttempt();
			testAttempt.setState("notstarted");
			testAttempt.setCurrentQuestion(0);
			testAttempt.setAttemptedCount(0);
			testAttempt.setAttemptNumber(this.testAttempt != null ? this.testAttempt.getAttemptNumber() + 1 : 1);
			testAttempt.setCorrectCount(0);
			testAttempt.setIncorrectCount(0);
			testAttempt.setScore(0);
			testAttempt.setTestId(testMetaData.test.test_id);
			testAttempt.setTotalTimeTaken(0);
			this.dataHelper.createOrUpdateTestAttempt(testAttempt);
			this.testAttempt = testAttempt;

			testSummary.setLastAttemptId(testAttempt.getId());
			this.dataHelper.createOrUpdateTestSummary(testSummary);

			this.answerMap.clear();
		}
		this.startTest();
	}

	private void resumeTest() {
		// Seeds the overall stopwatch from the stored total and shows currentQuestionNumber, which
		// the caller must already have set.
		this.testStopWatch.start(this.testAttempt.getTotalTimeTaken());
		if("mcq".equals(test.getType())) {
			showQuestion();
		} else if("html".equals(test.getType())) {
			showTest();
		}
	}

	/**
	 * Rebuilds the whole question page on every call. In review mode the bottom bar is hidden, the
	 * correct option is green and a wrong pick is red; otherwise the pick is blue. Example: picked
	 * 2 with 3 correct gives row B red and row C green.
	 */
	private void showQuestion() {
		if("mcq".equals(this.test.getType())) {
			this.in_question = true;
			this.info_view = false;

			TestAnswer testAnswer = answerMap.get(currentQuestionNumber);
			int selectedOption = testAnswer != null ? testAnswer.getChosenAnswer(): 0;
			int correctOption = getCorrectResponse();

			boolean reviewMode = isTestSubmitted();

			this.topBarLayout.setVisibility(View.VISIBLE);
			this.bottomBarLayout.setVisibility(reviewMode ? View.GONE : View.VISIBLE);

			this.showHideBottomBarButtons(false);
			this.textLabel.setText(currentQuestionNumber + " / " + testMetaData.totalQuestions);

			this.prevButton.setVisibility(View.VISIBLE);

			this.prevButton.setText(R.string.prev);
			this.nextButton.setVisibility(View.VISIBLE);
			if (!currentQuestionNumber.equals(testMetaData.totalQuestions)) {
				this.nextButton.setText(R.string.next);
			} else {
				this.nextButton.setText(reviewMode ? R.string.next : R.string.submit);
			}

			TestQuestion testQuestion = testMetaData.questionMap.get(currentQuestionNumber);
			TestQuestionExplanation testQuestionExplanation = testMetaData.explanationMap.get(currentQuestionNumber);

			List<TestQuestionOption> options = testQuestion.options;
			// Five options give the options layout weight 10 against the timer's 1 and show E; any
			// other count uses weights 2:1 for timer and options and hides E.
			if (options.size() == 5) {
				LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.FILL_PARENT);
				LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.FILL_PARENT);
				l1.weight = 1.0f;
				l2.weight = 10.0f;
				optionLytView.setLayoutParams(l2);
				questionTimerView.setLayoutParams(l1);
				this.optionEButton.setVisibility(View.VISIBLE);
			} else {
				LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.FILL_PARENT);
				LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.FILL_PARENT);
				l1.weight = 2.0f;
				l2.weight = 1.0f;
				questionTimerView.setLayoutParams(l1);
				optionLytView.setLayoutParams(l2);
				this.optionEButton.setVisibility(View.GONE);
			}

			StringBuffer questionHtml = new StringBuffer();
			questionHtml.append("<html>");
			questionHtml.append("<head>");
			questionHtml
					.append("<link href=\"file:///android_asset/lessons/layout.css\" rel=\"stylesheet\" type=\"text/css\">");
			questionHtml.append("</head>");

			questionHtml.append("<body>");
			questionHtml.append("<div class=\"mainBox\">");
			questionHtml.append("<div class=\"displayArea\">");
			// A group passage is printed above the question; when the previous question shown was
			// in the same group, the page scrolls past it to the question anchor.
			if (testQuestion.is_group_question) {
				questionHtml.append(testQuestion.groupPassage);
				questionHtml.append("<br/><br/>");
				if (questionGroup != null && questionGroup.id.equals(testQuestion.group.id)) {
					scrollToQuestion = true;
				}
				questionGroup = testQuestion.group;
			}
			
			questionHtml.append("<a id=\"question\"><strong><u>Question</u></strong></a>");
			questionHtml.append(testQuestion.question_text);
			questionHtml.append("<br/><br/>");
			questionHtml.append("<a id=\"answer\"><strong><u>Options</u></strong></a>");
			questionHtml.append("<table>");
			// count follows option order, so row labels A to E line up with choice values 1 to 5;
			// a sixth or later option is labelled Z.
			int count = 1;
			for (TestQuestionOption option : options) {
				questionHtml.append("<tr>");				
				switch (count) {
					case 1:
						questionHtml.append("<td nowrap=\"nowrap\" valign=\"top\">A : </td>");
						break;
					case 2:
						questionHtml.append("<td nowrap=\"nowrap\" valign=\"top\">B : </td>");
						break;
					case 3:
						questionHtml.append("<td nowrap=\"nowrap\" valign=\"top\">C : </td>");
						break;
					case 4:
						questionHtml.append("<td nowrap=\"nowrap\" valign=\"top\">D : </td>");
						break;
					case 5:
						questionHtml.append("<td nowrap=\"nowrap\" valign=\"top\">E : </td>");
						break;
					default:
						questionHtml.append("<td nowrap=\"nowrap\" valign=\"top\">Z : </td>");
						break;
				}			
				questionHtml.append("<td");
				if (reviewMode) {
					if (count == selectedOption && count == correctOption)
						questionHtml.append(" style=\"background-color:green\"");
					else if (count == selectedOption && count != correctOption) 
						questionHtml.append(" style=\"background-color:red\"");
					else if (count != selectedOption && count == correctOption)
						questionHtml.append(" style=\"background-color:green\"");
					else
						questionHtml.append("");
				} else {
					if (count == selectedOption)
						questionHtml.append(" style=\"background-color:#0095da;color:white;\"");
				}
				questionHtml.append(">");
				questionHtml.append(option.option).append("</td>");
				questionHtml.append("</tr>");
				count++;
			}
			questionHtml.append("</table>");
			questionHtml.append("<br/>");
			questionHtml.append("<br/>");
			// The solution appears only in review mode and when text exists; the explanation entry
			// itself must exist for this question.
			if (reviewMode && testQuestionExplanation.explanation != null) {
				questionHtml.append("<a id=\"solution\"><strong><u>Solution</u></strong></a>");
				questionHtml.append(testQuestionExplanation.explanation);
			}
			questionHtml.append("</div>");
			questionHtml.append("</div>");
			questionHtml.append("</body>");
			questionHtml.append("</html>");
			this.questionView.loadDataWithBaseURL("app://questionview", questionHtml.toString(), mime_type, encoding, "");

			// In review, the test timer shows this question's stored time, for example 75000 /
			// 1000 = 75 s as "01:15"; otherwise the question stopwatch restarts from the stored
			// time.
			if (reviewMode) {
				scrollToAnswer = true;
				if (testAnswer != null) {
					long timeMs = testAnswer.getTimeTaken() / 1000;
					int minutes = (int) timeMs / 60;
					int seconds = (int) timeMs % 60;
					testTimer.setText("" + (minutes < 10 ? "0" + minutes : minutes) + ":"
							+ (seconds < 10 ? "0" + seconds : seconds));
				} else {
					testTimer.setText("00:00");
				}
			} else {
				this.questionStopWatch.stop();
				this.questionStopWatch.start(testAnswer != null ? testAnswer.getTimeTaken() : 0);
			}
		}
	}

	/**
	 * Parses the explanation's answer text as an int, compared with choices 1 to 5; text that is
	 * not a number makes parseInt throw NumberFormatException.
	 */
	private int getCorrectResponse() {
		TestQuestionExplanation testQuestionExplanation = testMetaData.explanationMap.get(currentQuestionNumber);
		String answer = testQuestionExplanation.answer;
		return Integer.parseInt(answer);
	}

	/**
	 * Saves the open question, then marks the attempt completed and counts answers across
	 * questionMap. Missing answers or choice 0 are skipped. Example: 10 questions, 7 chosen, 5
	 * matching gives 7 attempted, 5 correct, 2 incorrect. The results are saved through
	 * dataHelper.
	 */
	private void submitTestToServer() {
		if("mcq".equals(this.test.getType())) {
			testStopWatch.stop();
			questionStopWatch.stop();
			TestAnswer testAnswer = answerMap.get(currentQuestionNumber);
			recordResponse(testAnswer != null ? testAnswer.getChosenAnswer() : 0);

			Log.i("INSERT", "Updating test_status for test_id=" + testMetaData.test.test_id);
			// Set after recordResponse, which would otherwise put the state back to "inprogress".
			testAttempt.setState("completed");

			int attempted = 0, correct = 0, incorrect = 0;
			for (TestQuestion testQuestion : testMetaData.questionMap.values()) {
				testAnswer = answerMap.get(testQuestion.question_number);
				if (testAnswer == null || testAnswer.getChosenAnswer() <= 0) {
					continue;
				}
				attempted++;
				if (testAnswer.getChosenAnswer() == testAnswer.getCorrectAnswer()) {
					correct++;
				} else {
					incorrect++;
				}
			}

			testAttempt.setAttemptedCount(attempted);
			testAttempt.setCorrectCount(correct);
			testAttempt.setIncorrectCount(incorrect);
			dataHelper.createOrUpdateTestAttempt(testAttempt);
		}
	}

	/**
	 * Score dialog filled from the attempt's counts, with total time shown as ms / 1000 in mm:ss.
	 * Cancel finishes the activity, Review opens question 1 in review mode, and Attempt Again
	 * restarts the test. Being cancelable, it can also be dismissed with back and leave the
	 * current view.
	 */
	private void viewExplanation() {
		if("mcq".equals(this.test.getType())) {
			this.testTimer.setVisibility(View.VISIBLE);
			this.questionTimerView.setVisibility(View.VISIBLE);

			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.review_xml);
			dialog.setTitle(testMetaData.test.test_name);
			dialog.setCancelable(true);

			TextView textView = (TextView) dialog.findViewById(R.id.tv_totalquestion);
			textView.setText("" + testMetaData.totalQuestions);
			textView = (TextView) dialog.findViewById(R.id.tv_attempted);
			textView.setText("" + testAttempt.getAttemptedCount());
			textView = (TextView) dialog.findViewById(R.id.tv_correct);
			textView.setText("" + testAttempt.getCorrectCount());
			textView = (TextView) dialog.findViewById(R.id.tv_incorrect);
			textView.setText("" + testAttempt.getIncorrectCount());

			textView = (TextView) dialog.findViewById(R.id.tv_timetaken);
			int timeTaken = testAttempt.getTotalTimeTaken() / 1000;
			int min = timeTaken / 60;
			int sec = timeTaken % 60;
			textView.setText(("" + (min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec)));

			Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			Button reviewButton = (Button) dialog.findViewById(R.id.btn_review);
			reviewButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					currentQuestionNumber = 1;
					showQuestion();
				}
			});
			Button attemptAgainButton = (Button) dialog.findViewById(R.id.btn_attempteagain);
			attemptAgainButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					restartTest();
				}
			});

			dialog.show();
		}
	}

	/**
	 * Hides Prev and Next and shows the instructions bar state. "" + instructions shows the text
	 * "null" if the metadata has none.
	 */
	private void showInstructions() {
		if("mcq".equals(this.test.getType())) {
			this.topBarLayout.setVisibility(View.VISIBLE);
			this.bottomBarLayout.setVisibility(View.VISIBLE);
			this.prevButton.setVisibility(View.GONE);
			this.nextButton.setVisibility(View.GONE);
			this.showHideBottomBarButtons(true);
			this.setTitle("Instructions");
			String instructions = testMetaData.test.instructions;
			this.questionView.loadDataWithBaseURL("", "" + instructions, mime_type, encoding, "");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// For mcq tests, back leaves the instructions view, or steps to the previous question
		// without calling recordResponse first; at question 1 or 0 the default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && "mcq".equals(this.test.getType())) {
			if (info_view) {
				info_view = false;
				showQuestion();
			} else {
				if (this.currentQuestionNumber <= 1) {
					handled = super.onKeyDown(keyCode, event);
				} else {
					this.currentQuestionNumber--;
					showQuestion();
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return (handled);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the database and cancelling the timer stops later ticks from posting updates to
		// a finished screen.
		if (this.dataHelper != null) {
			this.dataHelper.closeDB();
		}
		if (this.timer != null) {
			this.timer.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses both stopwatches, saves the open question while unsubmitted and closes the
		// database; onResume reopens it.
		this.questionStopWatch.pause();
		this.testStopWatch.pause();
		if("mcq".equals(this.test.getType())) {
			if (!isTestSubmitted()) {
				TestAnswer testAnswer = this.answerMap.get(this.currentQuestionNumber);
				recordResponse(testAnswer != null ? testAnswer.getChosenAnswer() : 0);
			}
		}
		if (this.dataHelper != null) {
			this.dataHelper.closeDB();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases the recorder and player; onStart creates a new player, and a new recorder is
		// made only by the next startRecording.
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		this.questionStopWatch.pause();
		this.testStopWatch.pause();
		if("mcq".equals(this.test.getType())) {
			if (!isTestSubmitted()) {
				TestAnswer testAnswer = this.answerMap.get(this.currentQuestionNumber);
				recordResponse(testAnswer != null ? testAnswer.getChosenAnswer() : 0);
			}
		}
		if (this.dataHelper != null) {
			this.dataHelper.closeDB();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.dataHelper != null) {
			this.dataHelper.openDB();
		}
		// A stopwatch resumes only if it has run before, so one never started stays stopped; this
		// repeats onResume because onRestart comes before onStart and onResume.
		if (this.questionStopWatch.getElapsedTime() > 0) {
			this.questionStopWatch.resume();
		}
		if (this.testStopWatch.getElapsedTime() > 0) {
			this.testStopWatch.resume();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.dataHelper != null) {
			this.dataHelper.openDB();
		}
		// Reopens the database closed in onPause and resumes stopwatches that have already counted
		// time.
		if (this.questionStopWatch.getElapsedTime() > 0) {
			this.questionStopWatch.resume();
		}
		if (this.testStopWatch.getElapsedTime() > 0) {
			this.testStopWatch.resume();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Returns the player to idle so the next play call can set a new source, then calls the
		// page's playerStopped() script function.
		mp.reset();
		questionView.loadUrl("javascript:playerStopped()");
	}
	
	/**
	 * Template for each <mc/> tag in html tests; showTest fills %t and %q, and the buttons call
	 * page script functions with the test and question numbers.
	 */
	static final String MEDIA_CONTROLS_HTML = "<div class=\"media_controls\">" +
		"<table cellspacing=\"0\" width=\"90%\">" +
		"<tr class=\"header_row\">" +
			"<th>Ques</th>" +
			"<th>Ans</th>" +
			"<th colspan=\"2\">Recording</th>" +
		"</tr>\n" +
		"<tr>\n" +
			"<th><input type=\"button\" name=\"play\" value=\"Play\" onclick=\"playpauseQ(this, %t, %q)\"/></th>\n" +
			"<th><input type=\"button\" name=\"play\" value=\"Play\" onclick=\"playpauseA(this, %t, %q)\"/></th>\n" +
			"<th><input type=\"button\" name=\"record\" value=\"Start\" onclick=\"startstopRecording(this)\"/></th>\n" +
			"<th><input type=\"button\" name=\"play_recording\" value=\"Play\" onclick=\"playpauseRecording(this)\"/></th>\n" +
		"</tr>\n" +
	"</table></div>\n";
	
	/**
	 * Matches "<mc/>" with any number of spaces before "/>", such as "<mc />".
	 */
	static final Pattern mediaControlPattern = Pattern.compile("<mc */>");
}
