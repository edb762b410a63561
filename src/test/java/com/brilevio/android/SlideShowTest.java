/*
 * Checks that SlideShowActivity picks slides by the audio clock. Before each test, every audio
 * source is made to prepare at once with a 9000 ms length. videoIntent() clicks through
 * NavActivity's videos tab to get the intent that a topic's first video sends, and idleFor() moves
 * the main looper's clock so that slide changes queued there run. The first test steps through
 * play, pause, start and seekTo; the second starts the show offline and then online.
 */
package com.brilevio.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brilevio.android.aieeeprep.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static com.brilevio.android.HomeTest.follow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideShowTest {

    @Before
    public void audioSourcesPlay() {
        // The host's media engine: every audio source prepares at once and lasts 9 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));
    }

    @Test
    public void slidesFollowTheAudioClockThroughPauseAndSeek() throws Exception {
        Backend.stop();
        SlideShowActivity show = Robolectric.buildActivity(SlideShowActivity.class, videoIntent(1)).setup().get();
        assertEquals("slide1.png", show.startSlide.getImageFile());
        // Slide 2 starts at 3000 ms, so slide1 shows from 0 up to 2999 ms.
        assertEquals(3000, show.startSlide.getNext().offset);
        idleFor(0);
        assertEquals("slide1.png", show.currentSlide.getImageFile());
        idleFor(2900);
        assertEquals("slide1.png", show.currentSlide.getImageFile());
        // 2900 + 200 = 3100 ms, which is past 3000, so slide2 shows.
        idleFor(200);
        assertEquals("slide2.png", show.currentSlide.getImageFile());

        show.pause();
        // While paused, 5000 ms of looper time must not change the slide. After start, 3000 ms
        // more bring the audio to about 6100 ms, where slide3 shows.
        idleFor(5000);
        assertEquals("slide2.png", show.currentSlide.getImageFile());
        show.start();
        idleFor(3000);
        assertEquals("slide3.png", show.currentSlide.getImageFile());

        // seekTo changes the slide at once, with no idling: 4000 ms lies in slide2 and 1000 ms in
        // slide1.
        show.seekTo(4000);
        assertEquals("slide2.png", show.currentSlide.getImageFile());
        show.seekTo(1000);
        assertEquals("slide1.png", show.currentSlide.getImageFile());
        // From 1000 ms, 2100 ms more reach 3100 ms, which is past slide2's 3000 ms offset.
        idleFor(2100);
        assertEquals("slide2.png", show.currentSlide.getImageFile());
    }

    @Test
    public void aSlideShowThatIsNotStoredIsDownloadedOnlyWhenOnline() throws Exception {
        Backend.start();
        Intent intent = videoIntent(4);
        assertEquals("rolling", intent.getStringExtra("slideshow_dir"));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The active network is kept in online and then set to null, so the activity finds no
        // connection and shows the no-connectivity alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SlideShowActivity show = Robolectric.buildActivity(SlideShowActivity.class, intent).setup().get();
        assertEquals(show.getString(R.string.no_connectivity), NavTest.alertMessage());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network back, the same intent now plays the show from slide1.
        show = (SlideShowActivity) follow(intent);
        idleFor(0);
        assertEquals("slide1.png", show.currentSlide.getImageFile());
        idleFor(2100);
        assertEquals("slide2.png", show.currentSlide.getImageFile());
    }

    /** The intent that the first video of a Physics topic sends, from the videos tab. */
    static Intent videoIntent(int topic) throws Exception {
        NavActivity nav = NavTest.openNav(R.id.learning_material);
        NavTest.list(nav).performItemClick(null, 0, 0);
        nav.findViewById(R.id.nav_videolessons).performClick();
        NavTest.list(nav).performItemClick(null, topic, topic);
        NavTest.list(nav).performItemClick(null, 0, 0);
        // Returns the intent without starting it, so each caller decides how to launch it.
        return shadowOf(nav).getNextStartedActivity();
    }

    static void idleFor(long millis) {
        // Runs every main-looper task that falls due within millis; idleFor(0) runs only the tasks
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
