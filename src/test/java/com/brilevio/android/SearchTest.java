/*
 * Drives topic search under Robolectric, from the home screen to a lesson. search() types a query
 * into MainActivity's field, fires the search editor action, follows the started intent into
 * SearchTopicsActivity and waits until its results layout is visible. results() takes the ListView
 * that is that layout's first child, and firstTopic() reads the topic from row 0's title.
 * getNextStartedActivity() yields each started intent only once, so each click is checked right
 * after it.
 */
package com.brilevio.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevio.android.aieeeprep.MainActivity;
import com.brilevio.android.aieeeprep.R;
import com.brilevio.android.search.SearchTopicsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.brilevio.android.HomeTest.follow;
import static com.brilevio.android.HomeTest.launchHome;
import static com.brilevio.android.RegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void aWordFromALessonFindsItsTopicAndOpensIt() throws Exception {
        Backend.stop();
        SearchTopicsActivity search = search("projectile");
        ListView results = results(search);
        assertEquals(1, results.getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Physics - Kinematics", ((TextView) row.findViewById(R.id.search_title_txt)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.search_details_txt)).getText().toString().contains("Projectile motion"));
        // A null view still runs the list's item-click listener for row 0; the intent it starts
        // must carry both the lesson file and the query that was typed.
        results.performItemClick(null, 0, 0);
        Intent lesson = shadowOf(search).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("physics/kinematics.html", lesson.getStringExtra("lesson_file"));
        assertEquals("projectile", lesson.getStringExtra("query"));

        ((EditText) search.findViewById(R.id.search_query)).setText("momentum");
        search.findViewById(R.id.search_btn).performClick();
        // until the search hands its hits to the UI thread, the list shows the last ones
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Sleeps while the main looper has nothing queued, for at most 200 × 50 ms = 10 s, and
            // stops once the search posts its hits. The list still reads Kinematics until waitFor
            // sees Laws of Motion.
            Thread.sleep(50);
        }
        assertEquals("Kinematics", firstTopic(results(search)));
        waitFor(() -> "Laws of Motion".equals(firstTopic(results(search))));
        ((EditText) search.findViewById(R.id.search_query)).setText("zeppelin");
        ((EditText) search.findViewById(R.id.search_query)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // This search starts from the editor action rather than the button, and an unmatched word
        // must empty the list.
        waitFor(() -> results(search).getAdapter().getCount() == 0);

        assertTrue(new File(search.getDir("data", 0), "index").isDirectory());
    }

    @Test
    public void theIndexIsBuiltAgainWhenTheNavVersionChanges() throws Exception {
        Backend.stop();
        assertEquals(0, results(search("inertia")).getCount());

        // commit() stores the zeroed check time for jee_nav.json synchronously, before Backend
        // starts and a lesson opens. Only after that does 'inertia', which found nothing before,
        // find Rotational Motion.
        RuntimeEnvironment.getApplication().getSharedPreferences("properties", 0).edit()
                .putLong("lastVersionCheckTime.jee_nav.json", 0).commit();
        Backend.start();
        LessonTest.page(LessonTest.openLesson(4));
        ListView results = results(search("inertia"));
        assertEquals(1, results.getCount());
        assertEquals("Rotational Motion", firstTopic(results));
    }

    @Test
    public void aHitUnderAnInactivePackageOpensTheSubscriptionDialog() throws Exception {
        Backend.stop();
        SearchTopicsActivity search = search("kinetic");
        ListView results = results(search);
        View row = results.getAdapter().getView(0, null, results);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sr_premium_lock_icon).getVisibility());
        // For a locked row, the click starts no activity and opens a dialog that holds the
        // subscription web view.
        results.performItemClick(null, 0, 0);
        assertNull(shadowOf(search).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.wv_subscriptiontext));
    }

    /** Types the query into the home screen's search field and follows it to the results. */
    static SearchTopicsActivity search(String query) throws Exception {
        MainActivity home = launchHome();
        EditText field = home.findViewById(R.id.edt_search);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchTopicsActivity search = (SearchTopicsActivity) follow(shadowOf(home).getNextStartedActivity());
        waitFor(() -> search.findViewById(R.id.sr_linear).getVisibility() == View.VISIBLE);
        return search;
    }

    static ListView results(SearchTopicsActivity search) {
        // If sr_linear's first child is anything other than a ListView, this cast throws.
        return (ListView) ((LinearLayout) search.findViewById(R.id.sr_linear)).getChildAt(0);
    }

    /** The topic of the first hit, read from its row; null while a search is refilling the list. */
    static String firstTopic(ListView results) {
        // Any count other than 1 gives null, so a waitFor on a topic keeps polling while the list
        // is empty or holds several hits.
        if (results.getAdapter().getCount() != 1) {
            return null;
        }
        View row;
        // getView may throw IndexOutOfBoundsException if the rows change after the count was read.
        // That also gives null, so polling retries instead of failing.
        try {
            row = results.getAdapter().getView(0, null, results);
        } catch (IndexOutOfBoundsException refilling) {
            return null;
        }
        String title = ((TextView) row.findViewById(R.id.search_title_txt)).getText().toString();
        // For "Physics - Kinematics", indexOf is 7 and substring(10) gives "Kinematics". A title
        // with no " - " gives indexOf -1, which drops its first two characters.
        return title.substring(title.indexOf(" - ") + 3);
    }
}
