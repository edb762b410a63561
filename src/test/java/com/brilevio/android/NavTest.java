/*
 * Drives the navigation screen through its content tabs under Robolectric and checks what each
 * list level shows and which screen each leaf item starts. Every test enters through openNav,
 * which clicks a home button and follows the intent it starts; list and title then read the
 * current ListView and title bar after each click. Item clicks move one level down (sections,
 * topics, items), while onBackPressed and the title-bar back button move up. A leaf click is
 * checked on the intent it starts, not on a running activity, and the shared alertMessage reads
 * the latest alert dialog.
 */
package com.brilevio.android;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevio.android.aieeeprep.MainActivity;
import com.brilevio.android.aieeeprep.R;
import com.brilevio.android.billing.PurchaseDatabase;
import com.brilevio.android.content.Test;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brilevio.android.HomeTest.follow;
import static com.brilevio.android.HomeTest.launchHome;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavTest {

    @org.junit.Test
    public void tabsListSectionsTopicsTestsTipsAndVideosAndOpenThem() throws Exception {
        // The server is stopped here, so this whole flow depends only on data the app can reach
        // without it.
        Backend.stop();
        NavActivity nav = openNav(R.id.learning_material);
        assertEquals("Physics", list(nav).getAdapter().getItem(0).toString());
        // Position 0 of the top level is the Physics section; clicking it switches the same
        // ListView to that section's topics and sets the title to "Learning material - Physics".
        list(nav).performItemClick(null, 0, 0);
        assertEquals("Learning material - Physics", title(nav));
        // In a section's topic list, position 1 is Kinematics (the fourth test asserts the same
        // row), so this click starts LessonActivity with the topic name, lesson file and nav file
        // as extras.
        list(nav).performItemClick(null, 1, 1);
        Intent lesson = shadowOf(nav).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("Kinematics", lesson.getStringExtra("topic_name"));
        assertEquals("physics/kinematics.html", lesson.getStringExtra("lesson_file"));
        assertEquals("jee_nav.json", lesson.getStringExtra("navFileName"));

        // Switching to the tests tab keeps the current section, which is why the next click at
        // position 1 lands on Kinematics and titles the screen "Tests - Kinematics".
        nav.findViewById(R.id.nav_diagtests).performClick();
        list(nav).performItemClick(null, 1, 1);
        assertEquals("Tests - Kinematics", title(nav));
        list(nav).performItemClick(null, 0, 0);
        Intent test = shadowOf(nav).getNextStartedActivity();
        assertEquals(LaunchTestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("kinematics_diag", ((Test) test.getSerializableExtra("test")).getId());
        // Back moves up exactly one level, from the topic's tests to the section, while the
        // title-bar back button goes on to the tab's top level.
        nav.onBackPressed();
        assertEquals("Tests - Physics", title(nav));
        nav.findViewById(R.id.titleback).performClick();
        assertEquals("Tests", title(nav));
        list(nav).performItemClick(null, 0, 0);
        // At a section's test level, row 0 is the section-wide test, ahead of the per-topic rows.
        assertEquals("Physics section test", list(nav).getAdapter().getItem(0).toString());

        nav.findViewById(R.id.nav_tips).performClick();
        list(nav).performItemClick(null, 0, 0);
        list(nav).performItemClick(null, 1, 1);
        assertEquals("physics/tips.html", shadowOf(nav).getNextStartedActivity().getStringExtra("lesson_file"));

        nav.findViewById(R.id.nav_videolessons).performClick();
        list(nav).performItemClick(null, 1, 1);
        list(nav).performItemClick(null, 0, 0);
        Intent video = shadowOf(nav).getNextStartedActivity();
        assertEquals(SlideShowActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("projectile", video.getStringExtra("slideshow_dir"));
    }

    @org.junit.Test
    public void futureDatesLockNewerVersionsAreIncompatibleAndPackagesShowTheLock() throws Exception {
        Backend.stop();
        // This test never calls Backend.start, so it relies on the server state left by whatever
        // ran before it.
        NavActivity nav = openNav(R.id.learning_material);
        list(nav).performItemClick(null, 0, 0);
        // Row 3 of the Physics topics is a premium package that is not yet bought, so its row
        // shows the lock icon and hides the unlock icon.
        View premium = list(nav).getAdapter().getView(3, null, list(nav));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium_lock_icon).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.premium_unlock_icon).getVisibility());

        nav.onBackPressed();
        list(nav).performItemClick(null, 1, 1);
        // In the second section, row 1 is dated in the future, so its row shows the date "1 Jan"
        // and clicking it only raises an alert naming that date.
        View locked = list(nav).getAdapter().getView(1, null, list(nav));
        assertEquals("1 Jan", ((TextView) locked.findViewById(R.id.premium_content_date)).getText().toString());
        list(nav).performItemClick(null, 1, 1);
        assertEquals("This topic will be available after: 1 Jan", alertMessage());

        nav.onBackPressed();
        list(nav).performItemClick(null, 2, 2);
        list(nav).performItemClick(null, 1, 1);
        // An item needing a newer app version raises the "Incompatible Version" alert, and no
        // activity is started.
        assertEquals("Incompatible Version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(nav).getNextStartedActivity());
    }

    @org.junit.Test
    public void anInactivePackageOpensTheSubscriptionDialogAndAPurchasedOneItsLesson() throws Exception {
        // The server is started because the promo and purchase steps below follow this premium
        // click.
        Backend.start();
        NavActivity nav = openNav(R.id.learning_material);
        list(nav).performItemClick(null, 0, 0);
        list(nav).performItemClick(null, 3, 3);
        // The subscription dialog loads the package's own HTML page from the app assets into its
        // WebView.
        Dialog subscription = ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/pkg/physics_premium.html",
                shadowOf((android.webkit.WebView) subscription.findViewById(R.id.wv_subscriptiontext)).getLastLoadedUrl());

        subscription.findViewById(R.id.btn_promo).performClick();
        Dialog promo = ShadowDialog.getLatestDialog();
        // An empty promo code is caught before anything is sent and gives only a toast.
        promo.findViewById(R.id.btn_promoOk).performClick();
        assertEquals("Enter promo code !", ShadowToast.getTextOfLatestToast());
        ((EditText) promo.findViewById(R.id.promo_code)).setText("JEE2026");
        promo.findViewById(R.id.btn_promoOk).performClick();
        assertEquals(nav.getString(R.string.Promo_response), alertMessage());

        subscription.findViewById(R.id.btn_buy).performClick();
        assertEquals(nav.getString(R.string.subscriptions_not_supported_message), alertMessage());
        subscription.findViewById(R.id.btn_cashOnDelivery).performClick();
        Intent cod = shadowOf(nav).getNextStartedActivity();
        assertEquals(CODActivity.class.getName(), cod.getComponent().getClassName());
        assertEquals("physics_premium", cod.getStringExtra("pkg"));

        // Marking the package as PURCHASED in the local purchase database, and closing that
        // database before clicking, is enough for the same row 3 to open its lesson with subs_pkg
        // set instead of the subscription dialog.
        PurchaseDatabase purchases = new PurchaseDatabase(nav);
        purchases.updatePurchase("order-1", "physics_premium", PurchaseDatabase.PurchaseState.PURCHASED, System.currentTimeMillis(), null, null);
        purchases.close();
        list(nav).performItemClick(null, 3, 3);
        Intent lesson = shadowOf(nav).getNextStartedActivity();
        assertEquals("physics/work_energy.html", lesson.getStringExtra("lesson_file"));
        assertEquals("physics_premium", lesson.getStringExtra("subs_pkg"));
    }

    @org.junit.Test
    public void aSectionNamedInTheIntentOpensOnItsTopicsForTipsAndVideos() throws Exception {
        Backend.stop();
        MainActivity home = launchHome();
        home.findViewById(R.id.learning_material).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        for (String type : new String[] {"tips", "videos"}) {
            // With content_type and section_name in the intent, the screen opens directly on that
            // section's topics, skipping the section level. Row 1 is therefore Kinematics.
            NavActivity nav = (NavActivity) follow(new Intent(intent).putExtra("content_type", type).putExtra("section_name", "Physics"));
            assertEquals("Kinematics", list(nav).getAdapter().getItem(1).toString());
            // The title is the capitalised type plus the section name, for example "tips" becomes
            // "T" + "ips", giving "Tips - Physics".
            assertEquals(type.substring(0, 1).toUpperCase() + type.substring(1) + " - Physics", title(nav));
        }
    }

    /** Opens the screen that a home button starts, through the intent it sends. */
    static NavActivity openNav(int homeButton) throws Exception {
        MainActivity home = launchHome();
        home.findViewById(homeButton).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is read once and
        // handed straight to follow.
        return (NavActivity) follow(shadowOf(home).getNextStartedActivity());
    }

    static ListView list(NavActivity nav) {
        // The list is the first child of the nav_linear layout, which is why this cast holds only
        // while the screen keeps a single ListView there.
        return (ListView) ((LinearLayout) nav.findViewById(R.id.nav_linear)).getChildAt(0);
    }

    static String title(NavActivity nav) {
        return ((TextView) nav.findViewById(R.id.titlebar)).getText().toString();
    }

    static String alertMessage() {
        // Returns null when no alert has been shown. Otherwise String.valueOf turns a missing
        // message into the text "null", so comparisons never throw.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
