/*
 * Tests the news feed screen and its in-app web page under Robolectric. newsIntent captures the
 * intent sent by home's News button, and each test launches NewsActivity from that intent either
 * by following it or by building the activity directly. Background work is awaited with
 * RegistrationTest.waitFor, which keeps idling the main looper until the expected toast, alert or
 * URL appears. The web page test records history entries itself before checking that the back key
 * goes back once.
 */
package com.brilevio.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevio.android.aieeeprep.MainActivity;
import com.brilevio.android.aieeeprep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.brilevio.android.HomeTest.follow;
import static com.brilevio.android.HomeTest.launchHome;
import static com.brilevio.android.RegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Link of the feed's first article, shared by the feed test and the web page test.
     */
    static final String FIRST_LINK = "http://www.portal.example/news/registration-opens.html";

    @Test
    public void theFeedIsListedAndAnItemOpensItsLink() throws Exception {
        Backend.start();
        NewsActivity news = (NewsActivity) follow(newsIntent());
        assertEquals("JEE News", ((TextView) news.findViewById(R.id.titlebar)).getText().toString());
        // The adapter counts 3 rows for two articles because row 0 is the pull-to-refresh header,
        // so the feed's articles sit at positions 1 and 2.
        ListView list = list(news);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("JEE Main registration opens", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Mon, 01 Dec 2026 09:00:00 +0530", ((TextView) row.findViewById(R.id.txtDate)).getText().toString());
        // The article's description is loaded into the row's WebView as HTML data with a base URL,
        // not as a URL, so the check reads the loaded data.
        assertTrue(shadowOf((WebView) row.findViewById(R.id.news_image)).getLastLoadDataWithBaseURL().data.contains("end of the month"));

        // Because of the header offset, clicking position 1 opens the first article's link in a
        // new activity.
        list.performItemClick(null, 1, 1);
        assertEquals(FIRST_LINK, shadowOf(news).getNextStartedActivity().getStringExtra("url"));
        list.getAdapter().getView(2, null, list).findViewById(R.id.navigate).performClick();
        assertEquals("http://www.portal.example/news/syllabus.html", shadowOf(news).getNextStartedActivity().getStringExtra("url"));

        TextView header = list.findViewById(R.id.pull_to_refresh_text);
        // The current list object is kept so the refresh can later be shown to replace it rather
        // than reuse it.
        Object shown = news.feedItemList;
        list.findViewById(R.id.pull_to_refresh_header).performClick();
        assertEquals("Refreshing news..", ShadowToast.getTextOfLatestToast());
        // The refresh is done once the header text returns to its tap label.
        waitFor(() -> news.getString(R.string.pull_to_refresh_tap_label).equals(header.getText().toString()));
        assertEquals(3, list(news).getAdapter().getCount());
        assertNotSame("the feed is fetched again", shown, news.feedItemList);
    }

    @Test
    public void stoppingWhileTheFeedLoadsClosesItsDialog() throws Exception {
        Intent intent = newsIntent();
        List<Runnable> loading = new ArrayList<>();
        // Started AsyncTasks are only queued in this list and never run, so the feed stays loading
        // and the progress dialog stays up.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class, intent).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Pausing and stopping while loading must dismiss the dialog.
        controller.pause().stop();
        assertFalse(progress.isShowing());
    }

    @Test
    public void aFeedThatCannotBeReadShowsTheErrorAndOfflineTheConnectionAlert() throws Exception {
        Backend.stop();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, newsIntent()).setup().get();
        // With the server stopped, the feed fetch fails in the background and the rss_error alert
        // appears only after the looper has been idled.
        waitFor(() -> news.getString(R.string.rss_error).equals(NavTest.alertMessage()));

        ConnectivityManager connectivity = (ConnectivityManager) news.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen raises the connectivity alert during setup, so no
        // waiting is needed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The earlier screen's intent is reused, so only the network state differs from the first
        // launch.
        Robolectric.buildActivity(NewsActivity.class, news.getIntent()).setup();
        assertEquals(news.getString(R.string.no_connectivity), NavTest.alertMessage());
    }

    @Test
    public void theWebPageLoadsItsUrlATypedAddressAndGoesBack() throws Exception {
        ShowWebPageActivity page = (ShowWebPageActivity) follow(new Intent(launchHome(), ShowWebPageActivity.class).putExtra("url", FIRST_LINK));
        WebView browser = page.findViewById(R.id.browserview);
        waitFor(() -> FIRST_LINK.equals(shadowOf(browser).getLastLoadedUrl()));
        shadowOf(browser).pushEntryToHistory(FIRST_LINK); // the engine's history, which the host keeps

        ((EditText) page.findViewById(R.id.browser_addressbar)).setText("www.portal.example/news/syllabus.html");
        page.findViewById(R.id.browser_go).performClick();
        waitFor(() -> "http://www.portal.example/news/syllabus.html".equals(shadowOf(browser).getLastLoadedUrl()));
        shadowOf(browser).pushEntryToHistory("http://www.portal.example/news/syllabus.html");

        // The back key is handled through goBack while the WebView has history, so the current
        // entry returns to the first link.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertEquals(FIRST_LINK, browser.copyBackForwardList().getCurrentItem().getUrl());
    }

    /** The intent that home's News button sends. */
    static Intent newsIntent() throws Exception {
        MainActivity home = launchHome();
        home.findViewById(R.id.aieee_news).performClick();
        // Clicking the home button starts NewsActivity only as an intent, and this returns that
        // intent without launching the screen.
        return shadowOf(home).getNextStartedActivity();
    }

    static ListView list(NewsActivity news) {
        return (ListView) ((LinearLayout) news.findViewById(R.id.nav_linear)).getChildAt(0);
    }
}
