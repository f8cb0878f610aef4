package app.audio.player;

import app.intro.scenes.player.Instrument;
import app.intro.scenes.player.Sample;

/** Per-voice player of an instrument's script: a volume program and a note program. */
public final class Sequencer {
    /** The instrument whose script runs, or null for a plain sample. */
    public Instrument data;
    public Sample sample;
    public int loopStart;
    public int loopLength;

    /** Volume program. */
    public int volume;
    public int slide;
    public int hold;
    public int pos;
    public int volumeTick;
    public int volumeSpeed;
    public int vibrato;
    public int vibratoPhase;
    public boolean vibratoAlternate;

    /** Note program. */
    public int rowPos;
    public int rowHold;
    public int rowTick;
    public int rowLen;
    public int fine;
    public int pitchOffset;
    public int pitchSlide;
    public int lfoDepth;
    public int lfoSpeed;
    public int lfoPos;
    public int sustain;
    public boolean stream;
    public int streamPos;
    public int streamStart;

    /** Output of the current tick. */
    public int bendIndex;
    public int outPitch;

    /** Start state for a new note of source; a plain sample sounds at full volume. */
    public void reset(Instrument source) {
        data = source != null && source.commands != null ? source : null;
        sample = null;
        loopStart = loopLength = 0;
        volume = 64;
        slide = hold = pos = volumeTick = 0;
        volumeSpeed = rowLen = 1;
        vibrato = sustain = -1;
        vibratoPhase = 0;
        vibratoAlternate = false;
        rowPos = rowHold = rowTick = fine = 0;
        pitchOffset = pitchSlide = 0;
        lfoDepth = lfoSpeed = lfoPos = 0;
        stream = false;
        streamPos = streamStart = 0;
        bendIndex = outPitch = 0;
    }
}
