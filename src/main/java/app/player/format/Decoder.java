package app.player.format;

import app.intro.scenes.player.Song;

public interface Decoder {
    /** Returns true if this decoder believes it can handle the file contents. */
    boolean matches(byte[] rawContent);
    /** Decodes the file contents into a song, or returns null. */
    Song decode(byte[] rawContent);
}
