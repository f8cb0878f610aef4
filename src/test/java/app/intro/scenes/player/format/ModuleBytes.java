/*
 * Builds module files in the layout ModuleDecoder reads. sample collects headers and sample bytes
 * in call order, and cell writes into 64-row pattern arrays made as needed. bytes assembles the
 * title, the headers padded to 15 or 31, the orders, the signature, the patterns up to the highest
 * order and the sample bytes.
 */
package app.intro.scenes.player.format;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Writes module files for the tests, from samples, cells and orders. */
public final class ModuleBytes {
    final String signature;
    final int channels;
    final ByteArrayOutputStream headers = new ByteArrayOutputStream();
    final ByteArrayOutputStream sampleBytes = new ByteArrayOutputStream();
    final List<byte[]> patterns = new ArrayList<>();
    int samples;
    int[] orders = {0};

    /** A null signature makes a 15-sample file. */
    public ModuleBytes(String signature, int channels) {
        this.signature = signature;
        this.channels = channels;
    }

    /** Loop start and length in words. */
    public ModuleBytes sample(byte[] data, int fineTune, int volume, int loopStart, int loopLength) {
        headers.write(new byte[22], 0, 22);
        // Data needs an even length; the header stores it in words.
        word(headers, data.length / 2);
        headers.write(fineTune);
        headers.write(volume);
        word(headers, loopStart);
        word(headers, loopLength);
        sampleBytes.write(data, 0, data.length);
        samples++;
        return this;
    }

    public ModuleBytes cell(int pattern, int row, int channel, int sample, int period, int effect, int param) {
        while (patterns.size() <= pattern) patterns.add(new byte[ModuleDecoder.ROWS * channels * 4]);
        byte[] p = patterns.get(pattern);
        // Cells go row by row, with a row's channels in turn: row 2, channel 1 of 4 starts at (2 *
        // 4 + 1) * 4 = 36.
        int at = (row * channels + channel) * 4;
        p[at] = (byte) ((sample & 0xF0) | (period >> 8));
        p[at + 1] = (byte) period;
        // effect has to fit in 4 bits, so Exy is passed as effect 0xE with param 0xxy.
        p[at + 2] = (byte) (((sample & 0x0F) << 4) | effect);
        p[at + 3] = (byte) param;
        return this;
    }

    public ModuleBytes orders(int... orders) {
        this.orders = orders;
        return this;
    }

    public byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("test song".getBytes(), 0, 9);
        out.write(new byte[11], 0, 11);
        out.write(headers.toByteArray(), 0, headers.size());
        for (int i = samples; i < (signature == null ? 15 : 31); i++) {
            // Each unused header has 28 zero bytes and then a loop length of one word, 30 bytes in
            // all.
            out.write(new byte[28], 0, 28);
            word(out, 1);
        }
        // The song length is the number of orders given, followed by the restart byte.
        out.write(orders.length);
        out.write(127);
        int highest = 0;
        for (int i = 0; i < 128; i++) {
            // Unused entries are 0; highest is taken over all 128, as the decoder counts patterns.
            int order = i < orders.length ? orders[i] : 0;
            highest = Math.max(highest, order);
            out.write(order);
        }
        if (signature != null) out.write(signature.getBytes(), 0, 4);
        while (patterns.size() <= highest) patterns.add(new byte[ModuleDecoder.ROWS * channels * 4]);
        // Patterns added beyond the highest order are not written.
        for (int p = 0; p <= highest; p++) out.write(patterns.get(p), 0, patterns.get(p).length);
        out.write(sampleBytes.toByteArray(), 0, sampleBytes.size());
        return out.toByteArray();
    }

    /** One cycle of a square wave, high then low. */
    public static byte[] square(int length) {
        byte[] wave = new byte[length];
        // length 32 gives 16 bytes of 64, then 16 of -64.
        for (int i = 0; i < length; i++) wave[i] = (byte) (i < length / 2 ? 64 : -64);
        return wave;
    }

    static void word(ByteArrayOutputStream out, int value) {
        // Big-endian; write keeps only the low 8 bits of each value.
        out.write(value >> 8);
        out.write(value);
    }
}
