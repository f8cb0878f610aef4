/*
 * Plays the whole intro as a test, printing each song and scene as it changes, and fails if the
 * activity has not finished within three minutes.
 */
package com.fenletor.baseopengl2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.intro.scenes.SceneFragment;
import app.player.format.SongInfo;

import com.fenletor.introeuskal2020.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays Android's part. It starts MainActivity and runs its main looper in
 * step with real time until the intro finishes the activity. Run with mvn -B test -Dtest=StartIntro.
 */
@RunWith(RobolectricTestRunner.class)
public class StartIntro {
    @Test
    public void playTheIntro() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLog.stream = System.out;
        // Paused, the choreographer posts its frame callbacks to the main looper, so frames run
        // only as the loop below idles it.
        ShadowChoreographer.setPaused(true);
        long end = System.currentTimeMillis() + 180_000;
        SongInfo playing = null;
        SceneFragment shown = null;
        while (!activity.isFinishing()) {
            assertTrue("the intro has not ended within 3 minutes", System.currentTimeMillis() < end);
            // Each pass sleeps 16 ms of real time, then advances the looper by the same 16 ms,
            // keeping the looper's clock in step with threads that run in real time.
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // SongInfo is compared by reference, so a line is printed once each time another
            // song's info becomes current.
            if (activity.player.playing && activity.player.song.info != playing) {
                playing = activity.player.song.info;
                System.out.println("Music: " + playing.kind + ", " + playing.channels + " channels, " + playing.title);
            }
            SceneFragment scene = (SceneFragment) activity.getFragmentManager().findFragmentById(R.id.fragcontenedor);
            // A scene is printed once, when the fragment in fragcontenedor is replaced by another.
            if (scene != shown) {
                shown = scene;
                System.out.println("Scene: " + scene.text1 + " / " + scene.text2);
            }
        }
        System.out.println("The intro has finished the activity");
    }
}
