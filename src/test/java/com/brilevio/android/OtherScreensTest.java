package com.brilevio.android;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevio.android.aieeeprep.MainActivity;
import com.brilevio.android.aieeeprep.R;
import com.brilevio.android.util.AppStorage;
import com.brilevio.android.util.NavMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

import static com.brilevio.android.HomeTest.launchHome;
import static com.brilevio.android.RegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Test
    public void theChartPageLoadsAfterTheAnimationAndGetsItsJson() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartActivity.class)
                .putExtra("chart_file", "charts/scores.html")
                .putExtra("json_string", "{\"Physics\": 80}")
                .putExtra("chart_title", "Scores");
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        waitFor(() -> chart.htmlView.getParent() != null);
        assertEquals("file:///android_asset/charts/scores.html", shadowOf(chart.htmlView).getLastLoadedUrl());
        assertEquals("Scores", ((TextView) chart.findViewById(R.id.titlebar)).getText().toString());
        for (int i = 0; i < chart.relativeLayout.getChildCount(); i++) {
            assertFalse(chart.relativeLayout.getChildAt(i) instanceof ImageView);
        }

        Object page = shadowOf(chart.htmlView).getJavascriptInterface("jsinterface");
        LaunchTestTest.call(page, "loadChartData");
        waitFor(() -> "javascript:setChartData('\\u007b\\u0022Physics\\u0022\\u003a\\u002080\\u007d');"
                .equals(shadowOf(chart.htmlView).getLastLoadedUrl()));
    }

    @Test
    public void cleanUpListsSectionsCollectsStoredLessonsAndOpensThem() throws Exception {
        MainActivity home = launchHome();
        try (OutputStream lesson = new AppStorage(home).openFileOutput("lessons/physics/kinematics.html")) {
            lesson.write("<html><body>Kinematics</body></html>".getBytes());
        }
        home.findViewById(R.id.learning_material).performClick();
        NavMetaData nav = (NavMetaData) shadowOf(home).getNextStartedActivity().getSerializableExtra("data");
        CleanUpDownloads cleanUp = Robolectric.buildActivity(CleanUpDownloads.class,
                new Intent(home, CleanUpDownloads.class).putExtra("data", nav)).setup().get();
        assertEquals("Physics", row(cleanUp, 0));
        list(cleanUp).performItemClick(null, 0, 0);
        assertEquals("Kinematics", row(cleanUp, 1));
        assertEquals(1, cleanUp.topicsToDelete.size());
        assertEquals("Kinematics", cleanUp.topicsToDelete.get(0).getName());
        list(cleanUp).performItemClick(null, 1, 1);
        assertEquals("physics/kinematics.html", shadowOf(cleanUp).getNextStartedActivity().getStringExtra("lesson_file"));

        cleanUp.onBackPressed();
        assertEquals("Physics", row(cleanUp, 0));
        cleanUp.onBackPressed();
        assertTrue(cleanUp.isFinishing());

        home.findViewById(R.id.practice_tests).performClick();
        nav = (NavMetaData) shadowOf(home).getNextStartedActivity().getSerializableExtra("data");
        cleanUp = Robolectric.buildActivity(CleanUpDownloads.class, new Intent(home, CleanUpDownloads.class).putExtra("data", nav)).setup().get();
        assertEquals("Mock test 1", row(cleanUp, 0));
        list(cleanUp).performItemClick(null, 0, 0);
        assertEquals(LaunchTestActivity.class.getName(), shadowOf(cleanUp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void communityShowsComingSoonUnderItsTitle() {
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        assertEquals("Community", ((TextView) community.findViewById(R.id.titlebar)).getText().toString());
        community.findViewById(R.id.titleback).performClick();
        assertTrue(community.isFinishing());
    }

    static ListView list(CleanUpDownloads cleanUp) {
        return (ListView) ((LinearLayout) cleanUp.findViewById(R.id.cleanup_linear)).getChildAt(0);
    }

    static String row(CleanUpDownloads cleanUp, int position) {
        View row = list(cleanUp).getAdapter().getView(position, null, list(cleanUp));
        return ((TextView) row.findViewById(R.id.tv_listItemText)).getText().toString();
    }
}
