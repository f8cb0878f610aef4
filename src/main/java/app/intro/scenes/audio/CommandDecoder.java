package app.intro.scenes.audio;

/**
 * A cell holds its parameter in bits 0-15, the command in 16-31, the note in 32-39 (0 none, 128
 * note off), the instrument index in 40-51 (0xFFF none), and bit 63 when it starts a note.
 */
public final class CommandDecoder {
    public static int command(long cell) {
        return (int) ((cell >>> 16) & 0xFFFF);
    }
}
