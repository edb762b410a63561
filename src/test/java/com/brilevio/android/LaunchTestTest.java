/*
 * Takes the test screen through a full attempt: answering, progress kept across relaunches, the
 * score dialog, review, and a second attempt. Other tests cover a test fetched from the back end,
 * an HTML test with its media bridge and answer toggle, and a stored test that will not parse.
 * testIntent and openRotationTest reach the screen as a user would from home. page waits for the
 * HTML the web view was given, and call invokes the page's Java bridge by reflection.
 */
package com.brilevio.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.brilevio.android.aieeeprep.R;
import com.brilevio.android.util.AppServer;
import com.brilevio.android.util.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import static com.brilevio.android.RegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTestTest {

    @Test
    public void aTestIsAnsweredResumedSubmittedReviewedAndAttemptedAgain() throws Exception {
        Backend.stop();
        // Row 0 of the practice tests gives a three-question test; the same intent is reused for
        // every relaunch below, so each one resumes the same stored attempt.
        Intent intent = testIntent(R.id.practice_tests, 0);
        ActivityController<LaunchTestActivity> controller = Robolectric.buildActivity(LaunchTestActivity.class, intent).setup();
        LaunchTestActivity test = controller.get();
        assertEquals("1 / 3", label(test));
        assertTrue(page(test).contains("first Bohr orbit"));
        // Tapping tlob answers question 1, and after the one-second idle the screen has moved on
        // to question 2.
        test.findViewById(R.id.tlob).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2 / 3", label(test));
        // The timer shows under ten seconds: 00:0 and one digit.
        assertTrue(((TextView) test.findViewById(R.id.testtimer)).getText().toString().matches("00:0\\d"));
        // Answering through menu item A marks the chosen option in the page with the highlight
        // style.
        shadowOf(test).clickMenuItem(R.id.A);
        assertTrue(page(test).contains("style=\"background-color:#0095da;color:white;\">1 and 6"));
        test.findViewById(R.id.next).performClick();
        assertEquals("3 / 3", label(test));
        // tlinfo shows the marking rules for the current question.
        test.findViewById(R.id.tlinfo).performClick();
        assertTrue(page(test).contains("4 marks for it"));
        // Destroying and rebuilding with the same intent must reopen at question 3, with the next
        // button now reading submit, so position and answers were kept.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(LaunchTestActivity.class, intent).setup();
        test = controller.get();
        assertEquals("3 / 3", label(test));
        assertEquals(test.getString(R.string.submit), ((Button) test.findViewById(R.id.next)).getText().toString());
        // After answering question 3 and submitting, the score works out as 3 asked, 3 attempted,
        // 2 correct and 1 incorrect.
        test.findViewById(R.id.tloc).performClick();
        test.findViewById(R.id.next).performClick();
        Dialog score = ShadowDialog.getLatestDialog();
        assertEquals("3", text(score, R.id.tv_totalquestion));
        assertEquals("3", text(score, R.id.tv_attempted));
        assertEquals("2", text(score, R.id.tv_correct));
        assertEquals("1", text(score, R.id.tv_incorrect));
        assertTrue(text(score, R.id.tv_timetaken).matches("00:0\\d"));

        // Review returns to question 1 with the right option in green and a solution; on question
        // 2 the wrong chosen option shows in red.
        score.findViewById(R.id.btn_review).performClick();
        assertEquals("1 / 3", label(test));
        assertTrue(page(test).contains("style=\"background-color:green\">-13.6 eV"));
        assertTrue(page(test).contains("Solution"));
        test.findViewById(R.id.next).performClick();
        assertTrue(page(test).contains("style=\"background-color:red\">1 and 6"));
        controller.pause().stop().destroy();

        // A relaunch of a submitted test opens on the score dialog; with it cancelled, a back
        // press, sent as both down and up, finishes the screen.
        test = Robolectric.buildActivity(LaunchTestActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(test.isFinishing());

        // The next relaunch shows the saved score again; attempting again clears every highlight
        // and starts attempt number 2 at question 1.
        test = Robolectric.buildActivity(LaunchTestActivity.class, intent).setup().get();
        score = ShadowDialog.getLatestDialog();
        assertEquals("2", text(score, R.id.tv_correct));
        score.findViewById(R.id.btn_attempteagain).performClick();
        assertEquals("1 / 3", label(test));
        assertFalse(page(test).contains("background-color"));
        assertEquals(2, test.testAttempt.getAttemptNumber());
    }

    @Test
    public void aTestThatIsNotStoredIsDownloadedFromTheServer() throws Exception {
        // The rotation diagnostic test is not among the assets, so it comes from the back end: two
        // questions.
        Backend.start();
        LaunchTestActivity test = openRotationTest();
        assertEquals("1 / 2", label(test));
        assertTrue(page(test).contains("thin ring"));
        AppStorage storage = new AppStorage(test);
        // Asking for a test the server lacks returns false and leaves no archive file behind.
        assertFalse(new AppServer(test, storage, "ravi1").downloadAndUnzipTest("no_such_test.xml", "missing.zip", "", null));
        assertFalse(storage.fileExists("missing.zip", false));
    }

    @Test
    public void anHtmlTestShowsMediaControlsAndTogglesItsAnswers() throws Exception {
        Backend.stop();
        // Row 2 of the practice tests is an HTML test.
        LaunchTestActivity test = Robolectric.buildActivity(LaunchTestActivity.class, testIntent(R.id.practice_tests, 2)).setup().get();
        String page = page(test);
        // No raw mc marker is left; the page instead carries play and pause calls for question 1,
        // parts 1 and 2, and loads the shared test.js.
        assertFalse(page.contains("<mc/>"));
        assertTrue(page.contains("playpauseQ(this, 1, 1)"));
        assertTrue(page.contains("playpauseQ(this, 1, 2)"));
        assertTrue(page.contains("<script src=\"file:///android_asset/tests/test.js\">"));
        // Each handler the page can call has to be defined in test.js.
        String script = new AppStorage(test).readInputStream(test.getAssets().open("tests/test.js"));
        for (String function : new String[] {"playpauseQ(", "playpauseA(", "startstopRecording(", "playpauseRecording(", "playerStopped("}) {
            assertTrue(function, script.contains("function " + function));
        }
        // Robolectric's media player needs media info for a source before it will prepare it; this
        // provider answers every source with a 3000 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The page reaches the bridge under the name player, and call invokes its methods as the
        // page script would.
        Object player = shadowOf((WebView) test.findViewById(R.id.qhtmlview)).getJavascriptInterface("player");
        call(player, "play", "tests/audio/1-1-q.mp3");
        waitFor(() -> test.mediaPlayer.isPlaying());
        call(player, "stop");
        call(player, "startRecording", "recordings/1-1.3gp");
        assertEquals(true, call(player, "isRecording"));
        call(player, "stopRecording");
        assertEquals(false, call(player, "isRecording"));
        try (OutputStream out = new AppStorage(test).openFileOutput("1-2-q.mp3")) {
            out.write(test.getAssets().open("tests/audio/1-2-q.mp3").readAllBytes());
        }
        call(player, "play", "download://1-2-q.mp3");
        waitFor(() -> test.mediaPlayer.isPlaying());
        call(player, "stop");
        // The HTML test hides prev, and start_resume toggles the answers by loading showAnswers or
        // hideAnswers as javascript URLs, its label switching each time.
        assertEquals(View.GONE, test.findViewById(R.id.prev).getVisibility());
        Button answers = test.findViewById(R.id.start_resume);
        assertEquals("Show Answers", answers.getText().toString());
        answers.performClick();
        assertEquals("javascript:showAnswers()", shadowOf((WebView) test.findViewById(R.id.qhtmlview)).getLastLoadedUrl());
        assertEquals("Hide Answers", answers.getText().toString());
        answers.performClick();
        assertEquals("javascript:hideAnswers()", shadowOf((WebView) test.findViewById(R.id.qhtmlview)).getLastLoadedUrl());
    }

    @Test
    public void aStoredTestThatCannotBeParsedOpensNoQuestion() throws Exception {
        Backend.start();
        // A truncated XML written at the test's stored path makes the screen take this unparseable
        // file as the test.
        try (OutputStream out = new AppStorage(RuntimeEnvironment.getApplication()).openFileOutput("tests/rotation_diag.xml")) {
            out.write("<test><question>".getBytes());
        }
        // With nothing parsed, no question is shown and the label stays blank.
        assertEquals("", label(openRotationTest()));
    }

    /** Opens the diagnostic test of the server nav's Rotational Motion, which the assets lack. */
    static LaunchTestActivity openRotationTest() throws Exception {
        // Section 0, then the diagnostic tab, then row 4, the Rotational Motion topic of the
        // server nav, then its first test.
        NavActivity nav = NavTest.openNav(R.id.learning_material);
        NavTest.list(nav).performItemClick(null, 0, 0);
        nav.findViewById(R.id.nav_diagtests).performClick();
        NavTest.list(nav).performItemClick(null, 4, 4);
        NavTest.list(nav).performItemClick(null, 0, 0);
        return (LaunchTestActivity) HomeTest.follow(shadowOf(nav).getNextStartedActivity());
    }

    static Object call(Object player, String name, String... args) throws Exception {
        // Every parameter is typed String, so only methods taking all-String arguments are found;
        // with no args, no-argument methods such as stop and isRecording are found.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = player.getClass().getMethod(name, types);
        // setAccessible lets invoke work even when the bridge's class is not public.
        method.setAccessible(true);
        return method.invoke(player, (Object[]) args);
    }

    /** The intent that a test row of the screen a home button opens sends. */
    static Intent testIntent(int homeButton, int row) throws Exception {
        // Opens the screen behind a home button and taps one row; the intent that tap starts is
        // returned unfollowed.
        NavActivity nav = NavTest.openNav(homeButton);
        NavTest.list(nav).performItemClick(null, row, row);
        return shadowOf(nav).getNextStartedActivity();
    }

    static String label(LaunchTestActivity test) {
        return ((TextView) test.findViewById(R.id.tllabel)).getText().toString();
    }

    static String page(LaunchTestActivity test) throws Exception {
        WebView view = test.findViewById(R.id.qhtmlview);
        // The page is loaded by a background task, so this polls until the web view has recorded a
        // loadDataWithBaseURL call, then returns that HTML.
        waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
