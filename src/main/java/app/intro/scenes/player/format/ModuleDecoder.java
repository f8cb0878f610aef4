/*
 * Recognises module files and turns them into a Song. info reads the title and the signature at
 * offset 1080 to choose the kind and the channel count. When no signature matches, it takes a
 * 15-sample file if the file is long enough for the patterns its order table names. matches and
 * decode both call info first. decode then reads, in file order, the sample headers, song length,
 * order table, patterns (each cell repacked by cell into the player's long layout) and sample
 * bytes. It returns null for an unknown kind or for pattern data that runs past the file's end.
 */
package app.intro.scenes.player.format;

import app.intro.scenes.audio.Pattern;
import app.intro.scenes.player.Instrument;
import app.intro.scenes.player.Sample;
import app.intro.scenes.player.Song;
import app.intro.scenes.player.Tables;
import app.player.format.Decoder;
import app.player.format.SongInfo;
import app.player.format.SongInfo.ChipKind;
import app.player.reader.ByteReader;

/**
 * Module files: a 20-byte title, 31 sample headers (15 in the oldest kind, which has no
 * signature), song length, restart, 128 orders, the 4-byte signature at offset 1080, the
 * patterns (64 rows of 4-byte cells a channel) and the sample bytes.
 */
public final class ModuleDecoder implements Decoder {
    public static final int ROWS = 64;

    @Override
    public boolean matches(byte[] rawContent) {
        // The full header check from info runs here too, so matching costs as much as the first
        // step of decode.
        return info(rawContent).kind != ChipKind.unknown;
    }

    @Override
    public Song decode(byte[] rawContent) {
        SongInfo info = info(rawContent);
        if (info.kind == ChipKind.unknown) return null;
        // The 15-sample kind has no signature, so its order table sits 480 bytes earlier than the
        // 31-sample kind's.
        int samples = info.kind == ChipKind.ust ? 15 : 31;
        ByteReader in = new ByteReader(rawContent);
        in.skip(20);
        // Per sample: length, fine tune, volume, loop start and loop length, in bytes.
        int[][] headers = new int[samples][];
        for (int i = 0; i < samples; i++) {
            // Skips the 22-byte name; with the 8 bytes read below, each header takes 30 bytes.
            in.skip(22);
            // Length and loop values are stored in words, hence the doubling; only the low nibble
            // of the fine tune byte counts.
            headers[i] = new int[] {in.readUnsignedShort() * 2, in.readUnsignedByte() & 0x0F, in.readUnsignedByte(), in.readUnsignedShort() * 2, in.readUnsignedShort() * 2};
        }
        Song song = new Song();
        song.info = info;
        song.channels = info.channels;
        song.length = in.readUnsignedByte();
        // Skips the restart byte.
        in.skip(1);
        song.orderTable = new int[128];
        for (int i = 0; i < 128; i++) song.orderTable[i] = in.readUnsignedByte();
        // Skips the signature, which only the 31-sample kinds have: 20 + 31 * 30 + 2 + 128 puts it
        // at 1080.
        if (info.kind != ChipKind.ust) in.skip(4);
        // The count comes from the highest entry in all 128 orders, not only the first song.length
        // ones.
        song.patterns = new Pattern[patternCount(song.orderTable)];
        // Each cell takes 4 bytes: 2 patterns of 4 channels need 2 * 64 * 4 * 4 = 2048 bytes.
        if (in.remaining() < song.patterns.length * ROWS * song.channels * 4) return null;

        for (int p = 0; p < song.patterns.length; p++) {
            long[][] cells = new long[song.channels][ROWS];
            for (int row = 0; row < ROWS; row++) {
                // The file stores a row's cells for each channel in turn; here they are split into
                // one array per channel.
                for (int ch = 0; ch < song.channels; ch++) cells[ch][row] = cell(in);
            }
            song.patterns[p] = new Pattern(cells);
        }
        Instrument[] instruments = new Instrument[samples];
        for (int i = 0; i < samples; i++) {
            int[] header = headers[i];
            // A sample cut short by the end of the file keeps what is there.
            byte[] bytes = new byte[Math.min(header[0], in.remaining())];
            System.arraycopy(rawContent, in.position, bytes, 0, bytes.length);
            in.skip(bytes.length);
            Sample sample = new Sample(bytes);
            // The nibble is a signed 4-bit value: 15 gives -1 and 8 gives -8.
            sample.fineTune = header[1] > 7 ? header[1] - 16 : header[1];
            sample.volume = Math.min(64, header[2]);
            // A loop of one word or less is no loop.
            if (header[4] > 2 && header[3] < bytes.length) {
                sample.loopStart = header[3];
                // The loop is cut to the bytes there: a 64-byte sample with loop start 48 and loop
                // length 32 keeps 16.
                sample.loopLength = Math.min(header[4], bytes.length - header[3]);
            }
            instruments[i] = sample;
        }
        song.instruments = instruments;
        song.defaultSpeed = 6;
        song.defaultTempo = 125;
        song.rowsPerBeat = 0;
        // With rowsPerBeat 0, Song's formula uses 24 ticks a beat: at 44100 Hz and tempo 125 a
        // tick is 44100 / (24 * 125 / 60) = 882 samples.
        song.ticksPerBeat = 24;
        return song;
    }

    /** One 4-byte cell in the long layout that the player reads. */
    static long cell(ByteReader in) {
        int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte(), b2 = in.readUnsignedByte(), b3 = in.readUnsignedByte();
        // The sample number's high nibble is in b0 and its low nibble in the top of b2.
        int sample = (b0 & 0xF0) | (b2 >> 4);
        // 12-bit period: the low nibble of b0, then b1.
        int period = ((b0 & 0x0F) << 8) | b1;
        int command = b2 & 0x0F, param = b3;
        // Dxx carries two decimal digits: 0x10 becomes row 10.
        if (command == 0xD) param = (param >> 4) * 10 + (param & 0x0F);
        if (command == 0xE) {
            // Exy becomes the command 0xE0 + x with parameter y: ED3 gives command 0xED and
            // parameter 3.
            command = 0xE0 + (param >> 4);
            param &= 0x0F;
        }
        // Sample 0 means no instrument (0xFFF); any other sample number n becomes the index n - 1.
        long cell = (long) (sample == 0 ? 0xFFF : sample - 1) << 40 | (long) command << 16 | param;
        // A period sets the note-start bit and the nearest semitone index: period 428 is pitch
        // 42800, index 48.
        if (period != 0) cell |= 1L << 63 | (long) Tables.nearestIndex(period * 100) << 32;
        return cell;
    }

    static int patternCount(int[] orders) {
        int highest = 0;
        for (int order : orders) highest = Math.max(highest, order);
        // An all-zero table still gives one pattern.
        return highest + 1;
    }

    /** The kind of module, from its signature, or from its length for a 15-sample file. */
    static SongInfo info(byte[] raw) {
        ChipKind kind = ChipKind.unknown;
        int channels = 0;
        ByteReader in = new ByteReader(raw);
        String title = raw.length >= 20 ? in.readString(20) : "";
        // 1084 bytes are needed to hold the signature at offsets 1080 to 1083.
        if (raw.length >= 1084) {
            in.skip(1060);
            String sig = in.readString(4);
            // Only exact signatures match; a FLT signature takes its channel count from its last
            // digit.
            if (sig.equals("M.K.") || sig.equals("M!K!")) { kind = ChipKind.pt; channels = 4; }
            else if (sig.equals("N.T.")) { kind = ChipKind.nt; channels = 4; }
            else if (sig.equals("FLT4") || sig.equals("FLT8")) { kind = ChipKind.trekker; channels = sig.charAt(3) - '0'; }
            else if (sig.equals("6CHN")) { kind = ChipKind.ft_orpheus; channels = 6; }
            else if (sig.equals("8CHN") || sig.equals("CD81") || sig.equals("OCTA")) { kind = ChipKind.ft_orpheus; channels = 8; }
            else if (sig.matches("[1-9]CHN")) { kind = ChipKind.generic; channels = sig.charAt(0) - '0'; }
            else if (sig.matches("[0-9][1-9]CH|[1-9]0CH")) { kind = ChipKind.generic; channels = Integer.parseInt(sig.substring(0, 2)); }
        }
        // 600 bytes are the 15-sample header: 20 + 15 * 30 + 2 + 128.
        if (kind == ChipKind.unknown && raw.length >= 600) {
            int[] orders = new int[128];
            for (int i = 0; i < 128; i++) orders[i] = raw[472 + i] & 0xFF;
            // The length check counts only the header and 4-channel patterns, not the sample
            // bytes.
            if (raw.length >= 600 + patternCount(orders) * ROWS * 4 * 4) { kind = ChipKind.ust; channels = 4; }
        }
        return new SongInfo(kind, channels, 8363, title);
    }
}
