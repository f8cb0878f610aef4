/*
 * Reads bytes forward from one public position, with shorts read big-endian.
 */
package app.player.reader;

/** Sequential binary reader over a byte array. */
public final class ByteReader {
    public final byte[] data;
    public int position = 0;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    public int remaining() {
        // position can pass the end through skip(), so the result is clamped at 0.
        return Math.max(0, data.length - position);
    }

    public int readUnsignedByte() {
        // Reading past the end throws ArrayIndexOutOfBoundsException.
        return data[position++] & 0xff;
    }

    public int readUnsignedShort() {
        // The high byte is read first, so bytes 0x12 and 0x34 give 0x1234.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public void skip(int amount) {
        position += amount;
    }

    public String readString(int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int c = readUnsignedByte();
            // Each byte maps to exactly one char: zero becomes '×', 32..127 stays itself and
            // anything else becomes '·'. The result therefore always has length chars.
            out.append(c == 0 ? '×' : (c >= 32 && c <= 127) ? (char) c : '·');
        }
        return out.toString();
    }
}
