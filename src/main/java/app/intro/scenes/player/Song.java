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
     * Samples a tick are outputRate / (tickSamples * tempo / 60), where tickSamples is
     * speed * tickRate, or fallbackTickSamples when tickRate is 0.
     */
    public int tickRate;
    public int fallbackTickSamples;
    public boolean linear;
    public boolean gated;
    public SongInfo info;
}
