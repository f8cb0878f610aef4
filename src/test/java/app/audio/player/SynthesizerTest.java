/*
 * Tests Synthesizer on module files built by ModuleBytes and decoded by ModuleDecoder. play puts a
 * song in, resets the player and starts it. render clears and fills the buffers, then returns the
 * left channel's peak. The tests check pitch, effect timing, order jumps, the step listener,
 * loops, delays and cuts by counting samples. A tick is 882 samples at tempo 125 and 44100 Hz.
 */
package app.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.intro.scenes.AudioOutput;
import app.intro.scenes.StepListener;
import app.intro.scenes.player.format.ModuleBytes;
import app.intro.scenes.player.format.ModuleDecoder;

import com.fenletor.baseopengl2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SynthesizerTest {
    /** Samples a tick at 44100 Hz and tempo 125, and a row at speed 6. */
    static final int TICK = 882, ROW = 6 * TICK;

    final Synthesizer player = new Synthesizer(new AudioOutput(44100), true);
    /**
     * Every render call in these tests asks for at most ROW samples, the buffers' length.
     */
    final int[] left = new int[ROW], right = new int[ROW];

    void play(ModuleBytes module) {
        player.song = new ModuleDecoder().decode(module.bytes());
        player.reset();
        player.playing = true;
    }

    int render(int samples) {
        // Only the left buffer is cleared, because only it is measured.
        java.util.Arrays.fill(left, 0);
        player.renderSamples(left, right, samples);
        int peak = 0;
        for (int i = 0; i < samples; i++) peak = Math.max(peak, Math.abs(left[i]));
        return peak;
    }

    @Test
    public void playsADecodedNoteAtItsPitch() {
        // Sample 1 loops all 16 of its words, so the 32-byte square cycle repeats at period 428.
        play(new ModuleBytes("M.K.", 4).sample(ModuleBytes.square(32), 0, 64, 0, 16).cell(0, 0, 0, 1, 428, 0, 0));

        player.renderBlock();

        int first = -1, last = -1, rises = 0;
        // pcm is read with a step of 2, left samples only; a rise from at most 0 to above 0 marks
        // the start of a new cycle.
        for (int i = 2; i < player.pcm.length; i += 2) {
            if (player.pcm[i - 2] <= 0 && player.pcm[i] > 0) {
                if (first < 0) first = i / 2;
                last = i / 2;
                rises++;
            }
        }
        assertTrue(rises > 5);
        // Period 428 (the Amiga clock / 428 bytes a second) over a 32-byte cycle.
        double expected = 44100 / (3546895.0 / 428 / 32);
        // The mean spacing of rises should be 44100 / (3546895 / 428 / 32), about 170.3 samples,
        // within 2%.
        assertEquals(expected, (last - first) / (double) (rises - 1), expected * 0.02);
    }

    @Test
    public void volumeAndSpeedEffectsChangeLevelAndTiming() {
        play(new ModuleBytes("M.K.", 4).sample(ModuleBytes.square(32), 0, 64, 0, 16)
                .cell(0, 0, 0, 1, 428, 0xF, 3).cell(0, 0, 1, 0, 0, 0xF, 250)
                .cell(0, 1, 0, 0, 0, 0xC, 32));

        // The first tick keeps tempo 125, the next ones take tempo 250: 441 samples a tick.
        int full = render(TICK + 441 * 2);
        // row points at the next row to read: it is 1 after row 0's three ticks at speed 3.
        assertEquals(1, player.row);
        render(1);
        assertEquals("row 1 is read after three ticks", 2, player.row);
        int half = render(1000);
        // C32 halves volume 64 on row 1, so the peak should halve within 5%.
        assertEquals(full / 2.0, half, full * 0.05);
    }

    @Test
    public void breaksJumpsAndStopsAtTheSongsEnd() {
        // Speed 1 makes each row one tick. D10 breaks to row 10 of order 1, B02 there jumps to
        // order 2, and D00 on the last order runs past the end.
        play(new ModuleBytes("M.K.", 4).orders(0, 1, 2)
                .cell(0, 0, 0, 0, 0, 0xF, 1).cell(0, 0, 1, 0, 0, 0xD, 0x10)
                .cell(1, 10, 2, 0, 0, 0xB, 2)
                .cell(2, 0, 3, 0, 0, 0xD, 0));

        render(TICK);
        assertEquals(1, player.order);
        assertEquals("D10 is decimal", 10, player.row);
        render(TICK);
        assertEquals(2, player.order);
        assertEquals(0, player.row);
        assertTrue(player.playing);
        render(TICK);
        assertFalse(player.playing);

        // B01 on order 1 targets the order it is in, which counts as a jump back.
        play(new ModuleBytes("M.K.", 4).orders(0, 1)
                .cell(0, 0, 0, 0, 0, 0xF, 1).cell(0, 0, 1, 0, 0, 0xD, 5)
                .cell(1, 5, 0, 0, 0, 0xB, 1));
        render(TICK);
        assertTrue(player.playing);
        render(TICK);
        assertFalse("a jump back ends the song", player.playing);
    }

    @Test
    public void callsTheListenerOncePerStepCell() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two command-4 cells, on rows 0 and 2 of different channels; the listener should count
        // each once.
        play(new ModuleBytes("M.K.", 4).cell(0, 0, 3, 0, 0, 4, 0).cell(0, 2, 1, 0, 0, 4, 0));
        player.listener = new StepListener(activity);

        // Four whole rows at speed 6, so both cells are passed.
        for (int row = 0; row < 4; row++) render(ROW);

        assertEquals(2, activity.stepCount);
    }

    @Test
    public void loopedSamplesSoundOnAndOneShotsEnd() {
        // Sample 2's loop of one word is no loop for the decoder, so row 1 plays its 32 bytes
        // once, about 170 samples at period 428.
        play(new ModuleBytes("M.K.", 4)
                .sample(ModuleBytes.square(32), 0, 64, 0, 16).sample(ModuleBytes.square(32), 0, 64, 0, 1)
                .cell(0, 0, 0, 1, 428, 0, 0).cell(0, 1, 0, 2, 428, 0, 0));

        render(ROW - 1000);
        assertTrue("the loop still sounds at the row's end", render(1000) > 0);
        assertTrue(render(200) > 0);
        assertEquals("the one-shot has ended", 0, render(ROW - 200));
    }

    @Test
    public void delayedNotesAndNoteCutsKeepTheirTicks() {
        // EDx: the note starts on tick 3, not before.
        play(new ModuleBytes("M.K.", 4).sample(ModuleBytes.square(32), 0, 64, 0, 16).cell(0, 0, 0, 1, 428, 0xE, 0xD3));
        assertEquals("silent before the delay ends", 0, render(3 * TICK));
        assertTrue(render(TICK) > 0);

        // A cut two ticks on; the row that comes next is order 1's first, which starts no note.
        play(new ModuleBytes("M.K.", 4).orders(0, 1).sample(ModuleBytes.square(32), 0, 64, 0, 16).cell(0, 0, 0, 1, 428, 0xD, 0));
        player.song.instruments[0].cutTicks = 2;
        assertTrue(render(2 * TICK) > 0);
        assertEquals("cut on tick 2", 0, render(4 * TICK));
    }
}
