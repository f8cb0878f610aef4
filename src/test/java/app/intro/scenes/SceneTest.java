/*
 * Tests the intro's scene sequence with the music decoders removed and the Choreographer shadow
 * paused. Each test advances the StepListener by hand and runs the main looper in 10 ms slices. It
 * then checks the shown SceneFragment's image, texts and colours, the typing and erasing of its
 * rows, the GL layer's fade and when the activity finishes.
 */
package app.intro.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import app.player.format.Decoder;

import com.fenletor.baseopengl2.MainActivity;
import com.fenletor.introeuskal2020.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * The copy is taken when the field is set up, before start empties the shared static list, so
     * restoreDecoders can put the decoders back for later tests.
     */
    final List<Decoder> decoders = new ArrayList<>(MainActivity.decoders);
    MainActivity activity;
    StepListener steps;

    /** The test steps the scenes itself, so the music is left out. */
    @Before
    public void start() {
        MainActivity.decoders.clear();
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        steps = new StepListener(activity);
        idle(2000);
    }

    @After
    public void restoreDecoders() {
        MainActivity.decoders.addAll(decoders);
    }

    void idle(long ms) {
        // Each 10 ms slice runs the tasks due by then, so chains of delayed posts run in order
        // with the clock at their times.
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    SceneFragment scene() {
        // The scene now shown is whichever fragment sits in the container view.
        return (SceneFragment) activity.getFragmentManager().findFragmentById(R.id.fragcontenedor);
    }

    @Test
    public void theStepsShowTheFiveScenesThenEnd() {
        int[] images = {R.drawable.logo, R.drawable.sombrilla, R.drawable.pelota, R.drawable.sol, R.drawable.chanclas};
        int[] widths = new int[5];
        int scene = 0;
        // Scenes should change on steps 1, 5, 10, 15 and 20, five in all; other steps up to 22
        // keep the same fragment, and step 23 is left unchecked.
        for (int step = 1; step <= 23; step++) {
            SceneFragment before = scene();
            steps.advance();
            idle(15000);
            if (step == 1 || step % 5 == 0) {
                SceneFragment shown = scene();
                assertTrue("step " + step, shown != before);
                assertEquals(images[scene], shown.imageResource);
                assertEquals(activity.texts1.get(scene), shown.textView1.getText().toString());
                assertEquals(activity.texts2.get(scene), shown.textView2.getText().toString());
                assertEquals(Color.parseColor(activity.colorsStart.get(scene)), ((ColorDrawable) shown.rootView.getBackground()).getColor());
                assertEquals(1.0f, shown.imageView.getAlpha(), 0.0f);
                widths[scene] = shown.imageView.getLayoutParams().width;
                scene++;
            } else if (step < 23) {
                assertTrue("step " + step, scene() == before);
            }
        }
        // The cast to int truncates, as the widening itself is expected to.
        assertEquals("the logo's image is widened", (int) (widths[1] * 1.3f), widths[0]);
        assertEquals(widths[1], widths[4]);
        assertFalse(activity.isFinishing());
        idle(3000);
        // The activity finishes within 3 s after step 23's 15 s wait.
        assertTrue(activity.isFinishing());
    }

    /** The texts a row shows in turn, and the clock time each appears. */
    static class Row {
        final TextView view;
        final List<String> texts = new ArrayList<>();
        final List<Long> times = new ArrayList<>();

        Row(SceneFragment scene, int id) {
            view = scene.rootView.findViewById(id);
        }

        void record() {
            String text = view.getText().toString();
            // Only changes are kept, so texts lists each distinct text in turn and times holds
            // when it first appeared, to within 10 ms.
            if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)) {
                texts.add(text);
                times.add(SystemClock.uptimeMillis());
            }
        }
    }

    void watch(long ms, Row... rows) {
        for (long t = 0; t < ms; t += 10) {
            idle(10);
            for (Row row : rows) row.record();
        }
    }

    /**
     * The expected typing sequence: "ab" gives "", "_", "a_" and "ab", the cursor standing in for
     * the next character.
     */
    static List<String> typing(String text) {
        List<String> shown = new ArrayList<>(Arrays.asList(""));
        for (int k = 0; k < text.length(); k++) shown.add(text.substring(0, k) + "_");
        shown.add(text);
        return shown;
    }

    @Test
    public void aSceneTypesItsRowsThenErasesThemOnExit() {
        steps.advance();
        idle(1000);
        SceneFragment logo = scene();
        Row row1 = new Row(logo, R.id.textView), row2 = new Row(logo, R.id.textView2);
        watch(12000, row1, row2);

        String text2 = activity.texts2.get(0);
        assertEquals(typing(activity.texts1.get(0)), row1.texts);
        assertEquals(typing(text2), row2.texts);
        // Index of the last state before the comma, with the cursor; the next state comes after
        // the pause.
        int comma = row2.texts.indexOf(text2.substring(0, text2.indexOf(',')) + "_");
        long pause = row2.times.get(comma + 1) - row2.times.get(comma);
        assertTrue("pause before the comma: " + pause, pause >= 1000 && pause < 1100);
        // Typing otherwise moves one character every 50 ms.
        assertEquals(50, row2.times.get(comma) - row2.times.get(comma - 1));

        // Steps 2 to 5 bring the next scene, so the logo scene runs its exit.
        for (int step = 2; step <= 5; step++) steps.advance();
        Row erase1 = new Row(logo, R.id.textView), erase2 = new Row(logo, R.id.textView2);
        watch(1500, erase1, erase2);

        // Erasing removes one character at a time and puts the cursor in its place.
        assertEquals(Arrays.asList("The logo presents", "The logo presen_", "The logo prese_"), erase1.texts.subList(0, 3));
        assertEquals("", erase1.texts.get(erase1.texts.size() - 1));
        // Row 2 starts erasing only after row 1 has become empty.
        assertTrue("row 2 waits for row 1", erase2.times.get(1) >= erase1.times.get(erase1.times.size() - 1));
        assertEquals("", logo.textView2.getText().toString());
        assertFalse(logo.animationDone);
        idle(4000);
        // animationDone turns true only within the next 4 s, after the rows are empty.
        assertTrue(logo.animationDone);
    }

    @Test
    public void theGlLayerFadesToItsTargetOverTheDuration() {
        steps.advance();
        idle(4000);
        SceneRenderer renderer = scene().renderer;
        // fade only reads the reveal and hide flags when a frame is drawn, so each fade is timed
        // from the first draw after its flag is set.
        renderer.onDrawFrame(null);
        assertEquals("hidden until revealed", 0.0f, renderer.alpha, 0.0f);

        idle(1000);
        renderer.onDrawFrame(null);
        idle(750);
        renderer.onDrawFrame(null);
        // 750 ms into the reveal gives 0.5, so the fade lasts 1500 ms.
        assertEquals(0.5f, renderer.alpha, 0.01f);
        idle(750);
        renderer.onDrawFrame(null);
        assertEquals(1.0f, renderer.alpha, 0.0f);

        for (int step = 2; step <= 5; step++) steps.advance();
        idle(1500);
        renderer.onDrawFrame(null);
        idle(375);
        renderer.onDrawFrame(null);
        // 375 of 1500 ms into the hide moves alpha from 1 down to 0.75.
        assertEquals(0.75f, renderer.alpha, 0.01f);
        idle(1500);
        renderer.onDrawFrame(null);
        assertEquals(0.0f, renderer.alpha, 0.0f);
    }

    @Test
    public void aSceneChangeWithNoSceneShownCommitsTheNext() {
        Runnable[] changes = {new ShowUmbrellaScene(activity), new ShowBallScene(activity), new ShowSunScene(activity), new ShowFlipFlopScene(activity)};
        int[] images = {R.drawable.sombrilla, R.drawable.pelota, R.drawable.sol, R.drawable.chanclas};
        for (int k = 0; k < changes.length; k++) {
            // Each change task runs with the container empty, so it has to commit its scene
            // itself.
            if (scene() != null) activity.getFragmentManager().beginTransaction().remove(scene()).commitNow();
            changes[k].run();
            idle(1500);
            assertEquals(images[k], scene().imageResource);
        }
    }

    @Test
    public void aSceneWithoutBordersStillEnds() {
        activity.runOnUiThread(new CommitSceneTask(activity, SceneFragment.newInstance("", "#000000", "#000000", "", "first", "second", 0)));
        idle(1500);
        SceneFragment plain = scene();
        // The exit animation is started directly, since no step is sent.
        plain.runExitAnimation();
        idle(6000);
        assertTrue(plain.animationDone);
    }
}
