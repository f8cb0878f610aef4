package app.audio.player;

import app.intro.scenes.player.Instrument;
import app.intro.scenes.player.MathUtils;

/** State of one MOD channel including the row-processing effect memory. */
public final class ChannelState {
    public final Synth synth;
    public Instrument song;
    public int pendingNote;
    public boolean enabled;
    public int volume;
    public int envelopeVolume;
    public int pan;
    public int note;
    public int fadeStep;
    public int lastPeriod;
    public int lastIndex;
    public int vibratoDepth;
    public int pendingLength;
    public int prevLength;
    public int prevTick;
    public int portaTarget;
    public int portaStep;
    public int vibratoPos;
    public int tremoloPos;
    public final int[] history = new int[3];
    public int arpeggio;
    public int retrigger;
    public boolean glide;
    public int sampleOffset;
    public int effect;
    public int effectParam;
    public int volumeSlide;
    public int patternLoop;
    public int patternCount;
    public int delay;
    public int offsetPrev;
    public int counter;
    public int vibratoSpeed;
    public int releaseStep;
    public int envelopeSpeed;
    public int retriggerInterval;
    public int glideDepth;
    public int tremoloPhase;
    public int fadeAmount;

    /**
     * fadeOutTime and fadeRate are passed on as the synth's loopStart and loopEnd.
     */
    public ChannelState(long sampleRate, int fadeOutTime, int fadeRate) {
        synth = new Synth(sampleRate, fadeOutTime, fadeRate);
        song = null;
        pendingNote = -1;
        enabled = false;
        volume = 0;
        envelopeVolume = 0;
        pan = 0;
        note = -1;
        fadeStep = 0;
        lastPeriod = -1;
        lastIndex = 0;
        vibratoDepth = 0;
        pendingLength = 0;
        prevLength = 0;
        prevTick = -1;
        portaTarget = -1;
        portaStep = 0;
        vibratoPos = 0;
        tremoloPos = 0;
        // Only the first history slot is marked empty (-1); the other two stay 0.
        history[0] = -1;
        arpeggio = 0;
        retrigger = 0;
        glide = false;
        sampleOffset = 0;
        effect = 0;
        effectParam = 0;
        volumeSlide = 0;
        patternLoop = 0;
        patternCount = 0;
        delay = 0;
        offsetPrev = 0;
        counter = 0;
    }

    /** Applies the pending instrument, note and volume. */
    public final void process() {
        prevLength = pendingLength;
        prevTick = pendingNote;
        if (pendingLength > 0 && pendingLength < 128) {
            // source must be set before reset(), because reset loads sample data from source.
            if (song != null) synth.source = song;
            synth.reset();
            int len = pendingLength;
            // Without a source, the raw pending value is used as the note.
            if (synth.source != null) len = synth.source.periodFor(len);
            synth.ticks = len;
            synth.setNote(len);
            song = null;
            pendingLength = 0;
            lastPeriod = note;
            lastIndex = fadeStep;
            vibratoDepth = 0; // vibrato memory reset on new note
            // A new note applies its volume only when one was given; otherwise the old volume
            // stays.
            if (pendingNote >= 0) setVolume(pendingNote);
        } else if (pendingNote >= 0 && note < 0) {
            setVolume(pendingNote);
        }
        // Pending values are consumed once and never reapplied on later calls.
        pendingNote = -1;
    }

    /**
     * Clamped to 0..64: 80 gives 64, -5 gives 0.
     */
    public final void setVolume(int replay) {
        volume = envelopeVolume = MathUtils.clamp(replay, 0, 64);
    }
}
