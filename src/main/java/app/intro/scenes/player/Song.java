package app.intro.scenes.player;

import app.intro.scenes.audio.Pattern;
import app.player.format.SongInfo;

/** A decoded song: its patterns, their play order, the instruments and the timing. */
public final class Song {
    public Pattern[] patterns;
    public int[] orderTable;
    /** Number of order entries played. */
    public int length;
    public int channels;
    public Instrument[] instruments;
    public int defaultSpeed;
    public int defaultTempo;
    /**
     * Samples a tick are outputRate / (ticks a beat * tempo / 60), where ticks a beat are
     * speed * rowsPerBeat, or ticksPerBeat when rowsPerBeat is 0.
     */
    public int rowsPerBeat;
    public int ticksPerBeat;
    public boolean smooth;
    public boolean gated;
    public SongInfo info;
}
