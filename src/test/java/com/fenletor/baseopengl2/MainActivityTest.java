/*
 * Drives MainActivity through Robolectric and checks its music: nothing plays right after setup,
 * after two seconds of looper time a four-channel pt song plays on a live thread, a second later
 * the tap layout is fully transparent, and pausing stops the player and ends that thread.
 */
package com.fenletor.baseopengl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.player.format.SongInfo.ChipKind;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheMusicAndLiftsTheCoverThenStopsOnPause() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertFalse(activity.player.playing);

        // idleFor moves the looper's clock ahead and runs the tasks that fall due, so playback
        // must start from work the main looper runs within these two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertTrue(activity.player.playing);
        assertTrue(activity.playThread.isAlive());
        assertEquals(ChipKind.pt, activity.player.song.info.kind);
        assertEquals(4, activity.player.song.channels);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0.0f, activity.tapLayout.getAlpha(), 0.0f);

        controller.pause();

        assertFalse(activity.player.playing);
        assertFalse(activity.playThread.isAlive());
    }
}
