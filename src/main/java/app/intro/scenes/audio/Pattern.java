package app.intro.scenes.audio;

/** Rows of cells, one array of cells per channel. */
public final class Pattern {
    public final long[][] channels;

    public Pattern(long[][] channels) {
        this.channels = channels;
    }

    public long cell(int channel, int row) {
        return channels[channel][row];
    }

    public int length() {
        return channels[0].length;
    }
}
