/*
 * Robolectric tests of the ad path: home fetches ads into AdsDB and ads/ files, NavActivity's bar
 * rotates and opens them, an AdView shows when none are stored, and XMLParser hands its list to
 * OnComplete.
 */
package com.brilevio.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilevio.android.aieeeprep.MainActivity;
import com.brilevio.android.aieeeprep.R;
import com.brilevio.android.base.AdsDB;
import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.handler.XMLParser;
import com.brilevio.android.util.AdsData;
import com.brilevio.android.util.AppServer;
import com.brilevio.android.util.AppStorage;
import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.brilevio.android.HomeTest.follow;
import static com.brilevio.android.HomeTest.launchHome;
import static com.brilevio.android.RegistrationTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void homeFetchesTheAdsAndTheBarShowsThemInTurn() throws Exception {
        Backend.start();
        MainActivity home = launchHome();
        AppStorage storage = new AppStorage(home);
        // Waits until the second image exists in storage, then checks both database rows and that
        // the first image matches the server's file byte for byte.
        waitFor(() -> storage.fileExists("ads/ad2.png", false));
        assertEquals(2, new AdsDB(home).getAds().size());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/ads/aieeeprep/ad1.png")),
                Files.readAllBytes(storage.getFile("ads/ad1.png").toPath()));

        home.findViewById(R.id.learning_material).performClick();
        // Built through a controller rather than follow, so the test can later pause, stop and
        // destroy the activity itself.
        ActivityController<NavActivity> controller = Robolectric.buildActivity(NavActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        NavActivity nav = controller.get();
        LinearLayout bar = nav.findViewById(R.id.nav_ads_bar);
        ImageView ad = (ImageView) bar.getChildAt(1);
        // idleFor advances the main looper clock, running posted tasks that fall due in the
        // interval.
        idleFor(1000);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Once an ad is showing, the bar's first child is hidden and the second child, the ad
        // image, is visible.
        assertEquals(View.GONE, bar.getChildAt(0).getVisibility());
        ad.performClick();
        Intent open = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.portal.example/offers/ad1", open.getDataString());

        // After three more seconds the same ImageView now opens the second ad's link, showing the
        // ad rotated.
        idleFor(3000);
        ad.performClick();
        assertEquals("http://www.portal.example/offers/ad2", shadowOf(nav).getNextStartedActivity().getDataString());
        // With no active network, a click shows the toast instead of starting an activity.
        shadowOf((ConnectivityManager) nav.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ad.performClick();
        assertEquals("No Network", ShadowToast.getTextOfLatestToast());

        // the rotation ends with the screen
        controller.pause().stop().destroy();
        // Reads the private index by reflection; if it stays the same over three seconds after
        // destroy, no rotation is still scheduled.
        Field index = BaseActivity.class.getDeclaredField("currentAdIndex");
        index.setAccessible(true);
        int shown = index.getInt(nav);
        idleFor(3000);
        assertEquals(shown, index.getInt(nav));
    }

    @Test
    public void withNoAdsStoredTheBannerShows() throws Exception {
        // With Backend stopped no ads are stored, so the bar holds only the AdView banner and it
        // is visible.
        Backend.stop();
        MainActivity home = launchHome();
        home.findViewById(R.id.learning_material).performClick();
        NavActivity nav = (NavActivity) follow(shadowOf(home).getNextStartedActivity());
        LinearLayout bar = nav.findViewById(R.id.nav_ads_bar);
        assertEquals(1, bar.getChildCount());
        assertTrue(bar.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, bar.getChildAt(0).getVisibility());
    }

    @Test
    public void xmlParserFillsTheListAndHandsItToOnComplete() throws Exception {
        Backend.start();
        ArrayList<AdsData> ads = new ArrayList<>();
        List<ArrayList<AdsData>> completed = new ArrayList<>();
        // OnComplete is overridden to record each list it is given, so the test can check it runs
        // once with the same list instance that was passed in.
        XMLParser parser = new XMLParser(RuntimeEnvironment.getApplication(), ads, AppServer.GET_ADS_URL + "aieeeprep") {
            @Override
            public void OnComplete(ArrayList<AdsData> list) {
                completed.add(list);
            }
        };
        parser.start();
        // XMLParser runs as a thread here; join waits up to 10 s for it before the list is
        // checked.
        parser.join(10000);
        assertEquals(1, completed.size());
        assertSame(ads, completed.get(0));
        assertEquals(2, ads.size());
        // The stored image url keeps its query, while AdsData.getImageName strips it to name the
        // file.
        assertEquals("http://www.testprep.example/ads/aieeeprep/ad1.png?ad=ad1", ads.get(0).getImageUrl());
        assertEquals("http://www.portal.example/offers/ad2", ads.get(1).getClickUrl());
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
