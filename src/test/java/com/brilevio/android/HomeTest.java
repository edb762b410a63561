/*
 * Checks the home screen reached from the launcher with a stored user: the activity and extras
 * each control sends, the sliding panel, the exit prompt and the side list. It also covers
 * replacing the bundled nav files with a newer one from the back end. launchHome, storeUser and
 * follow are shared by the other test classes, which all start from the same path of launcher,
 * then home, then further screens. follow waits on the latest dialog through
 * RegistrationTest.waitFor.
 */
package com.brilevio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevio.android.aieeeprep.AieeeMainActivity;
import com.brilevio.android.aieeeprep.MainActivity;
import com.brilevio.android.aieeeprep.R;
import com.brilevio.android.base.DataHelper;
import com.brilevio.android.base.User;
import com.brilevio.android.search.SearchTopicsActivity;
import com.brilevio.android.util.AppStorage;
import com.brilevio.android.util.NavMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.brilevio.android.RegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeReadsTheAssetNavsAndEachControlOpensItsScreen() throws Exception {
        // With the back end down, home keeps the navs read from assets, version 1.
        Backend.stop();
        MainActivity home = launchHome();

        home.findViewById(R.id.learning_material).performClick();
        Intent lessons = shadowOf(home).getNextStartedActivity();
        assertEquals(NavActivity.class.getName(), lessons.getComponent().getClassName());
        assertEquals("lessons", lessons.getStringExtra("content_type"));
        // The nav travels as a serializable extra: three sections, the first named Physics.
        NavMetaData nav = (NavMetaData) lessons.getSerializableExtra("data");
        assertEquals("1", nav.getVersion());
        assertEquals("Physics", nav.getSections().get(0).getName());
        assertEquals(3, nav.getSections().size());

        home.findViewById(R.id.practice_tests).performClick();
        Intent tests = shadowOf(home).getNextStartedActivity();
        assertEquals("tests", tests.getStringExtra("content_type"));
        assertEquals(3, ((NavMetaData) tests.getSerializableExtra("data")).getTests().size());

        home.findViewById(R.id.aieee_news).performClick();
        assertEquals(NewsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        EditText search = home.findViewById(R.id.edt_search);
        search.setText("motion");
        // The search starts from the keyboard's search action, and the typed text travels as the
        // query extra.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent searchIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchTopicsActivity.class.getName(), searchIntent.getComponent().getClassName());
        assertEquals("motion", searchIntent.getStringExtra("query"));

        View cover = home.findViewById(R.id.fake_layouy);
        View top = home.findViewById(R.id.mainUILayout);
        home.findViewById(R.id.btn_slide).performClick();
        // One second of main-looper time lets the slide animation run to its end before the cover
        // and the top layout's position are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertTrue(top.getLeft() > 0);
        home.findViewById(R.id.btn_slide).performClick();
        // the close starts where the open left the view: no offset from where it is laid out
        Field from = TranslateAnimation.class.getDeclaredField("mFromXValue");
        // mFromXValue is private to TranslateAnimation, so it is read by reflection from the
        // animation now set on the top layout.
        from.setAccessible(true);
        assertEquals(0f, from.getFloat(top.getAnimation()), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, cover.getVisibility());

        // Back on home asks to confirm exit rather than finishing.
        home.onBackPressed();
        assertEquals("Would you like to exit ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNewerNavOnTheServerIsDownloadedOnceADayAndReadNextTime() throws Exception {
        // With the back end up, home fetches a newer lessons nav, version 2, and keeps it in
        // internal storage; the tests nav stays at version 1.
        Backend.start();
        MainActivity home = launchHome();
        assertEquals("2", NavMetaData.getNavMetaData("jee_nav.json").getVersion());
        assertEquals("1", NavMetaData.getNavMetaData("jee_test_nav.json").getVersion());
        assertTrue(new AppStorage(home).readInternalFile("jee_nav.json").contains("Rotational Motion"));

        // Stopping the back end before home is rebuilt shows that version 2 is read from storage,
        // not fetched again.
        Backend.stop();
        home.findViewById(R.id.learning_material).performClick();
        // The intent just started is retargeted at MainActivity, giving a fresh home screen that
        // must load its nav again.
        home = (MainActivity) follow(shadowOf(home).getNextStartedActivity().setClass(home, MainActivity.class));
        home.findViewById(R.id.learning_material).performClick();
        NavMetaData nav = (NavMetaData) shadowOf(home).getNextStartedActivity().getSerializableExtra("data");
        assertEquals("2", nav.getVersion());
        // The six topics in the first section come from the stored version 2.
        assertEquals(6, nav.getSections().get(0).getTopics().size());
    }

    @Test
    public void aboutUsShowsTheVersionName() throws Exception {
        MainActivity home = launchHome();
        ((ListView) home.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        Activity about = follow(shadowOf(home).getNextStartedActivity());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_code)).getText().toString());
    }

    @Test
    public void shareOpensTheChooserWithTheStoreLink() throws Exception {
        MainActivity home = launchHome();
        ((ListView) home.findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        // Share goes out as a chooser, with the share intent itself carried in EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.brilevio.android.aieeeprep",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Starts the launcher with a stored user and follows it to the home screen, its navs loaded. */
    static MainActivity launchHome() throws Exception {
        // The user is stored before the launcher is built, and whatever the launcher starts is
        // cast to MainActivity, so the cast fails if it starts anything else.
        storeUser();
        AieeeMainActivity launcher = Robolectric.buildActivity(AieeeMainActivity.class).setup().get();
        return (MainActivity) follow(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Writes a user with a name and handle through DataHelper and closes the database again.
     */
    static void storeUser() {
        User user = new User();
        user.setName("Ravi");
        user.setHandle("ravi1");
        DataHelper dataHelper = new DataHelper(RuntimeEnvironment.getApplication());
        dataHelper.createOrUpdateUser(user);
        dataHelper.closeDB();
    }

    /** Builds the activity an intent names, as the host would, and runs its looper until its dialogs close. */
    static Activity follow(Intent intent) throws Exception {
        // The intent must name a component; its class is loaded by name and must be an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Polls until the latest dialog is closed or none was ever shown, so the caller sees the
        // screen once its start-up dialogs are gone.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null || !dialog.isShowing();
        });
        return activity;
    }
}
