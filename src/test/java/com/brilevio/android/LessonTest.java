/*
 * Covers the lesson screen: building the page from the nav and the lesson file, text-to-speech,
 * the update and download paths through the back end, and unzipping archives. It also covers
 * decrypting stored lessons and moving between topics by fling. openLesson reaches a Physics topic
 * from home through NavTest and HomeTest.follow. page waits for the web view's loaded HTML, and
 * fling drives the screen's swipe listener directly. Tests that need nothing from the server stop
 * the back end, so the lesson files come from the assets.
 */
package com.brilevio.android;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.brilevio.android.aieeeprep.R;
import com.brilevio.android.util.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.brilevio.android.HomeTest.follow;
import static com.brilevio.android.RegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    @Test
    public void anAssetLessonShowsWithPassageControlsSpeakerIconsAndSpeak() throws Exception {
        Backend.stop();
        // Robolectric's speech engine reports a language available only once it is added here.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        LessonActivity lesson = openLesson(1);
        String page = page(lesson);
        assertEquals("Kinematics", ((TextView) lesson.findViewById(R.id.titlebar)).getText().toString());
        // Each passage gets its own play and pause control, while speaker icons appear for some
        // entries and not for others.
        assertTrue(page.contains("playpausePassage(this, 'phy_kin-1')"));
        assertTrue(page.contains("speaker.play('equations_of_motion')"));
        assertFalse(page.contains("speaker.play('projectile_motion')"));

        Button speak = lesson.findViewById(R.id.btnSpeak2);
        assertEquals(View.VISIBLE, speak.getVisibility());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reporting a successful init by hand; after it the speak button is enabled and a click
        // speaks the lesson's text, which starts with the title.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(speak.isEnabled());
        speak.performClick();
        String spoken = engine.getLastSpokenText();
        assertEquals(lesson.text, spoken);
        assertTrue(spoken.startsWith("Kinematics"));
    }

    @Test
    public void aNewerVersionInTheNavIsDownloadedUnzippedAndShown() throws Exception {
        // The back end serves a newer kinematics lesson, which is unzipped into lessons/physics,
        // where the stored file carries version 2.
        Backend.start();
        LessonActivity lesson = openLesson(1);
        assertTrue(page(lesson).contains("Revised: relative velocity"));
        assertTrue(new AppStorage(lesson).readFile("lessons/physics/kinematics.html").contains("content=\"2\""));
    }

    @Test
    public void aPassageRecordingIsFetchedFromTheAudioServerAndPlayed() throws Exception {
        Backend.start();
        // Every media source gets a 3000 ms length so the player can prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        LessonActivity lesson = openLesson(1);
        page(lesson);
        Object player = shadowOf((WebView) lesson.htmlView).getJavascriptInterface("player");
        LaunchTestTest.call(player, "play", "download://phy_kin-1.mp3");
        waitFor(() -> lesson.mediaPlayer.isPlaying());
        assertTrue(new AppStorage(lesson).fileExists("phy_kin-1.mp3", false));
    }

    @Test
    public void aRecordingTheServerLacksIsNotStoredAndTheAlertShows() throws Exception {
        Backend.start();
        LessonActivity lesson = openLesson(1);
        page(lesson);
        Object player = shadowOf((WebView) lesson.htmlView).getJavascriptInterface("player");
        // A name the server lacks shows the no-connectivity alert and saves nothing.
        LaunchTestTest.call(player, "play", "download://no-such-passage.mp3");
        String alert = lesson.getString(R.string.no_connectivity);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alert.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(new AppStorage(lesson).fileExists("no-such-passage.mp3", false));
    }

    @Test
    public void anArchiveIsUnzippedIntoItsFolderAndACutOneFails() throws Exception {
        AppStorage storage = new AppStorage(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One entry is zipped in memory, then written out whole and cut to its first 60 bytes.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("lessons/a.html"));
            zip.write("<html>a lesson that is long enough to be cut in two</html>".getBytes());
        }
        for (String name : new String[] {"whole.zip", "cut.zip"}) {
            try (OutputStream out = storage.openFileOutput(name)) {
                // The local header takes 30 bytes and the 14-character name 14 more, so the cut
                // file ends 16 bytes into the compressed data, with no central directory.
                out.write(bytes.toByteArray(), 0, name.equals("whole.zip") ? bytes.size() : 60);
            }
        }
        // Unzipping keeps the entry's own path under the target folder.
        assertTrue(storage.unzip("whole.zip", "unzipped"));
        assertTrue(storage.readFile("unzipped/lessons/a.html").startsWith("<html>a lesson"));
        assertFalse(storage.unzip("cut.zip", "unzipped"));
    }

    @Test
    public void anEncryptedLessonIsStoredEncryptedAndShownDecrypted() throws Exception {
        Backend.start();
        // Topic 5 is stored encrypted: the page shows the plain text while the stored file lacks
        // it.
        LessonActivity lesson = openLesson(5);
        assertTrue(page(lesson).contains("escape speed"));
        assertFalse(new AppStorage(lesson).readFile("lessons/physics/gravitation.html").contains("escape"));
    }

    @Test
    public void flingsOpenTheNextAndPreviousTopicsWithinTheRules() throws Exception {
        Backend.stop();
        LessonActivity lesson = openLesson(1);
        page(lesson);
        // A fling from x 300 to 100 moves left with velocity -2000 and opens the next topic.
        fling(lesson, 300, 100);
        assertEquals("Laws of Motion", ((TextView) lesson.findViewById(R.id.titlebar)).getText().toString());
        assertTrue(page(lesson).contains("Newton"));

        // The topic after that is premium, so the subscription dialog opens and the title does not
        // change.
        fling(lesson, 300, 100);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.wv_subscriptiontext));
        assertEquals("Laws of Motion", ((TextView) lesson.findViewById(R.id.titlebar)).getText().toString());

        // Flinging right goes back a topic; at the first topic a toast says so and the title
        // stays.
        fling(lesson, 100, 300);
        assertEquals("Kinematics", ((TextView) lesson.findViewById(R.id.titlebar)).getText().toString());
        fling(lesson, 100, 300);
        assertEquals("This is the first topic", ShadowToast.getTextOfLatestToast());
        assertEquals("Kinematics", ((TextView) lesson.findViewById(R.id.titlebar)).getText().toString());
    }

    @Test
    public void swipesPastAHeadingToAPackageKeepThePlaceInTheTopics() throws Exception {
        Backend.stop();
        AppStorage storage = new AppStorage(RuntimeEnvironment.getApplication());
        // Adds, in the stored nav, an entry with only an id and name before phy_work; after the
        // premium entry it adds another such entry and a Revision topic with its own path.
        String nav = storage.readAssetFile("jee_nav.json").replaceFirst("\\{\\s*\"id\": \"phy_work\"",
                "{\"id\": \"phy_more\", \"name\": \"More\"}, {\"id\": \"phy_work\"")
                .replaceFirst("\"pkg\": \"physics_premium\"\\s*}",
                "\"pkg\": \"physics_premium\"}, {\"id\": \"phy_more2\", \"name\": \"Even more\"},"
                + " {\"id\": \"phy_rev\", \"name\": \"Revision\", \"path\": \"physics/tips.html\"}");
        try (OutputStream out = storage.openInternalFileOutput("jee_nav.json")) {
            out.write(nav.getBytes());
        }
        // From topic 2, a forward fling passes the inserted entry to the premium package and shows
        // the dialog; the back fling then lands on Kinematics, so the position stayed on topic 2.
        LessonActivity lesson = openLesson(2);
        fling(lesson, 300, 100);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.wv_subscriptiontext));
        fling(lesson, 100, 300);
        assertEquals("Kinematics", ((TextView) lesson.findViewById(R.id.titlebar)).getText().toString());

        // From the Revision topic at the end, a back fling meets the premium package's dialog, and
        // a forward fling reports the last topic.
        lesson = openLesson(6);
        fling(lesson, 100, 300);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.wv_subscriptiontext));
        fling(lesson, 300, 100);
        assertEquals("This is the last topic", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStoredLessonWithNoNavShowsItsPassageAsWritten() throws Exception {
        AppStorage storage = new AppStorage(RuntimeEnvironment.getApplication());
        try (OutputStream out = storage.openFileOutput("lessons/notes/costs.html")) {
            // A dollar sign and a backslash are the characters a regex replacement string treats
            // specially; the page must keep both as written.
            out.write("<html><body><passage>Fees are $25 \\ term</passage></body></html>".getBytes());
        }
        // This intent names the file directly, with no nav entry behind it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonActivity.class)
                .putExtra("topic_name", "Costs").putExtra("lesson_file", "notes/costs.html");
        LessonActivity lesson = Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
        assertTrue(page(lesson).contains("Fees are $25 \\ term"));
    }

    /** Opens a Physics topic from the lessons tab, as the user does from home. */
    static LessonActivity openLesson(int topic) throws Exception {
        NavActivity nav = NavTest.openNav(R.id.learning_material);
        NavTest.list(nav).performItemClick(null, 0, 0);
        NavTest.list(nav).performItemClick(null, topic, topic);
        return (LessonActivity) follow(shadowOf(nav).getNextStartedActivity());
    }

    /** The page that the lesson's current web view shows, once its task has loaded it. */
    static String page(LessonActivity lesson) throws Exception {
        // Waits until the current web view has recorded a loadDataWithBaseURL call, then returns
        // that HTML.
        waitFor(() -> shadowOf((WebView) lesson.htmlView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) lesson.htmlView).getLastLoadDataWithBaseURL();
        return loaded.data;
    }

    static void fling(LessonActivity lesson, float fromX, float toX) {
        // Down at fromX and up at toX 100 ms later on the same y; the velocity passed is ten times
        // the distance, for example 300 to 100 gives -2000.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 200, 0);
        // SwipeGestureListener is an inner class, so an instance is made through the lesson and
        // called directly, with no touch dispatch.
        lesson.new SwipeGestureListener().onFling(down, up, (toX - fromX) * 10, 0);
    }
}
