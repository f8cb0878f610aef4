/*
 * Holds one tracker channel's per-row state and effect memory around a Synth voice that it owns.
 * Callers stage an instrument, note and volume in the pending fields, and process() then moves
 * them into the synth. A note from 1 to 127 rebuilds the voice and restarts its cut and fade
 * counters. A staged volume alone is applied only when no cut is armed. Volumes are kept in 0..64
 * and are written to both the base and the envelope value.
 */
package app.audio.player;

import app.intro.scenes.player.Instrument;
import app.intro.scenes.player.MathUtils;

/** State of one MOD channel including the row-processing effect memory. */
public final class ChannelState {
    public final Synth synth;
    public Instrument instrument;
    public int pendingVolume;
    public boolean noteOff;
    public int volume;
    public int envelopeVolume;
    public int pan;
    public int cutTicks;
    public int fadeStep;
    public int cutCountdown;
    public int lastIndex;
    public int vibratoDepth;
    public int pendingNote;
    public int retriggerNote;
    public int retriggerVolume;
    public int activeEffect;
    public int paramHigh;
    public int paramLow;
    public int effectCounter;
    public final int[] history = new int[3];
    public int portaSpeed;
    public int portaNote;
    public boolean glide;
    public int vibratoWave;
    public int effect;
    public int effectParam;
    public int vibratoPhase;
    public int patternLoop;
    public int tremoloSpeed;
    public int tremoloDepth;
    public int offsetPrev;
    public int counter;
    public int vibratoSpeed;
    public int releaseStep;
    public int delayTicks;
    public int retriggerInterval;
    public int tremoloWave;
    public int tremoloPhase;
    public int fadeAmount;

    /**
     * leftGain and rightGain are the synth's, out of 256.
     */
    public ChannelState(long stepFixed, int leftGain, int rightGain) {
        synth = new Synth(stepFixed, leftGain, rightGain);
        instrument = null;
        // -1 means no volume is staged. process() tests pendingVolume >= 0, so 0 stays a real
        // volume (silence).
        pendingVolume = -1;
        noteOff = false;
        volume = 0;
        envelopeVolume = 0;
        pan = 0;
        // cutTicks and cutCountdown use -1 for no cut. process() copies cutTicks into cutCountdown
        // on each new note.
        cutTicks = -1;
        fadeStep = 0;
        cutCountdown = -1;
        lastIndex = 0;
        vibratoDepth = 0;
        pendingNote = 0;
        retriggerNote = 0;
        retriggerVolume = -1;
        activeEffect = -1;
        paramHigh = 0;
        paramLow = 0;
        effectCounter = 0;
        // Only the first history slot is set to -1. The other two keep Java's default of 0.
        history[0] = -1;
        portaSpeed = 0;
        portaNote = 0;
        glide = false;
        vibratoWave = 0;
        effect = 0;
        effectParam = 0;
        vibratoPhase = 0;
        patternLoop = 0;
        tremoloSpeed = 0;
        tremoloDepth = 0;
        offsetPrev = 0;
        counter = 0;
    }

    /** Applies the pending instrument, note and volume. */
    public final void process() {
        // The staged note and volume are copied before they are cleared, so they can be replayed
        // later. The copy is made even when no note is staged.
        retriggerNote = pendingNote;
        retriggerVolume = pendingVolume;
        if (pendingNote > 0 && pendingNote < 128) {
            // The instrument must be installed before synth.reset(). reset() reads source to load
            // sample data and fineTune, and setNote() below uses that fineTune.
            if (instrument != null) synth.source = instrument;
            synth.reset();
            int len = pendingNote;
            // The instrument maps the staged note to the note it plays. With no source, the staged
            // note is used as is.
            if (synth.source != null) len = synth.source.noteFor(len);
            synth.note = len;
            synth.setNote(len);
            instrument = null;
            pendingNote = 0;
            cutCountdown = cutTicks;
            lastIndex = fadeStep;
            vibratoDepth = 0; // vibrato memory reset on new note
            if (pendingVolume >= 0) setVolume(pendingVolume);
        } else if (pendingVolume >= 0 && cutTicks < 0) {
            setVolume(pendingVolume);
        }
        pendingVolume = -1;
    }

    public final void setVolume(int volume) {
        // For example, 80 stores 64 and -5 stores 0 in both volume and envelopeVolume.
        this.volume = envelopeVolume = MathUtils.clamp(volume, 0, 64);
    }
}
