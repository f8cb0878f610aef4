package app.intro.scenes.player;

/** A sound of the song, as the channels and synths play it. */
public abstract class Instrument {
    /** Default volume, 0..64. */
    public int volume;
    /** Nonzero: ticks until the note is cut. */
    public int cutTicks;
    public int fadeStep;
    /** Fine tune in eighths of a semitone, -8..7. */
    public int fineTune;
    /** Loop in bytes; a loopLength of 0 means no loop. */
    public int loopStart;
    public int loopLength;
    /** The instrument script, or null where it has none. */
    public byte[] commands;
    public byte[] notes;

    /** The signed 8-bit sample bytes. */
    public abstract byte[] data();

    public int noteFor(int note) {
        return note;
    }
}
