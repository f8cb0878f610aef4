/*
 * Immutable description of a decoded song: chip kind, channel count, sample rate and title.
 * copyWith() keeps channels and sampleRate.
 */
package app.player.format;

public final class SongInfo {
    public final ChipKind kind;
    public final int channels;
    public final int sampleRate;
    public final String title;

    public SongInfo(ChipKind kind, int channels, int sampleRate, String title) {
        this.kind = kind;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.title = title;
    }

    public SongInfo copyWith(ChipKind kind, String title) {
        // title must be non-null, since equals() is called on it. kind is compared by identity,
        // which is exact for enum constants.
        if (kind == this.kind && title.equals(this.title)) {
            return this;
        }
        return new SongInfo(kind, channels, sampleRate, title);
    }

    public enum ChipKind {
        unknown, ust, nt, pt, trekker, ft_orpheus, generic
    }
}
