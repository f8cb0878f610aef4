/*
 * Plays one sample-based voice. reset() loads data, loop points and fineTune from the current
 * source. setNote() and the pitch methods turn a note or period into a 16.16 stepRate, and
 * sampleAt() and waveform() read sample bytes and modulation shapes. setPitch() moves both pitch
 * and basePitch, while bendPitch() moves only pitch. Every period is clamped into the range
 * spanned by the first and last Tables.periods entries.
 */
package app.audio.player;

import app.intro.scenes.player.Instrument;
import app.intro.scenes.player.MathUtils;
import app.intro.scenes.player.Sample;
import app.intro.scenes.player.Tables;

public final class Synth {
    public int dataLength;
    /**
     * stepRate = stepFixed*100/pitch, the 16.16 position step per output sample, e.g. 12315
     * (about 0.188) for pitch 42800 at 44100 Hz.
     */
    public long stepRate;
    public int note;
    public int pitch;      // current period, in 1/100 of an Amiga period
    public int basePitch;  // period that each tick starts from
    public final long stepFixed;

    public Instrument source;
    public byte[] sampleData;

    public long position;
    public final Sequencer tracker;
    public int leftGain;
    public int rightGain;

    public int fineTune;

    /**
     * One full cycle in 64 steps with peaks of ±255. waveform() indexes it directly, so step must
     * be 0..63.
     */
    public static final int[] sineTable = new int[]{
        0, 24, 49, 74, 97, 120, 141, 161,
        180, 197, 212, 224, 235, 244, 250, 253,
        255, 253, 250, 244, 235, 224, 212, 197,
        180, 161, 141, 120, 97, 74, 49, 24,
        0, -24, -49, -74, -97, -120, -141, -161,
        -180, -197, -212, -224, -235, -244, -250, -253,
        -255, -253, -250, -244, -235, -224, -212, -197,
        -180, -161, -141, -120, -97, -74, -49, -24
    };

    public Synth(long stepFixed, int leftGain, int rightGain) {
        this.stepFixed = stepFixed;
        tracker = new Sequencer();
        this.leftGain = leftGain;
        this.rightGain = rightGain;
        source = null;
        // source is still null here, so reset() only clears position and data and resets the
        // tracker without loading a sample.
        reset();

        stepRate = 0;
        note = 0;

        pitch = 0;
        basePitch = 0;
    }

    /**
     * 128 and above drops the source. 0 leaves pitch unchanged. Otherwise the table index is
     * note*8+fineTune, clamped, e.g. note 3 with fineTune 2 gives index 26.
     */
    public void setNote(int note) {
        if (note >= 128) source = null;
        else if (note != 0) setPitch(Tables.periods[MathUtils.clamp(note*8+fineTune, 0, Tables.periods.length-1)]);
    }

    public final void setPitch(int newvalue) {
        // The last table entry is passed as the lower bound and the first as the upper.
        newvalue = MathUtils.clamp(newvalue, Tables.periods[Tables.periods.length-1], Tables.periods[0]);
        pitch = newvalue;
        basePitch = newvalue;
        // A larger period gives a smaller step, so the sample is read more slowly and sounds
        // lower.
        stepRate = stepFixed*100/newvalue;
    }

    public void shiftPitch(int param) {
        // param is in whole periods, scaled by 100 into the stored units. For example, -2 lowers
        // pitch by 200 and raises the note, and basePitch moves with it.
        setPitch(pitch+param*100);
    }

    public final void bendPitch(int param) {
        // Unlike setPitch(), this leaves basePitch alone, so basePitch still holds the period last
        // set through setPitch().
        pitch = MathUtils.clamp(pitch+param*100, Tables.periods[Tables.periods.length-1], Tables.periods[0]);
        stepRate = stepFixed*100/pitch;
    }

    public final void reset() {
        position = 0;
        dataLength = 0;
        fineTune = 0;
        sampleData = null;

        tracker.reset(source);
        if (source instanceof Sample) {
            tracker.sample = (Sample) source;
            // Loop start and length are raised to at least 1, so a zero in the sample never
            // reaches the tracker.
            tracker.loopStart = Math.max(1, tracker.sample.loopStart);
            tracker.loopLength = Math.max(1, tracker.sample.loopLength);
        }
        if (source != null) {
            sampleData = source.data();
            dataLength = sampleData.length;
            fineTune = source.fineTune;
        }
    }

    public static int sampleAt(int offset, byte[] data, int length, int loopStart,
            int loopLength) {
        // Offsets before the start read as silence. Offsets inside the data read the byte
        // directly.
        if (offset < 0) return 0;
        if (offset < length) return data[offset];
        if (loopLength == 0 || loopStart >= length) return 0;
        while (offset - length >= loopLength) offset -= loopLength;
        return data[loopStart + (offset - length)];
    }

    public static int waveform(int forma, int step) {
        // Form 1 falls linearly from 255 at step 0 to -255 at step 63. Form 2 is a square wave:
        // -255 for steps 0..31 and 255 for 32..63. Any other form uses the sine table.
        if (forma == 1) return 255 - step * 510 / 63;
        if (forma == 2) return step / 32 * 510 - 255;
        return sineTable[step];
    }
}
