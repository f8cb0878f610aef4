/*
 * Builds module files in memory with ModuleBytes, hands them to ModuleDecoder and checks the Song
 * it returns: the kind and channel count taken from the signature, the order table, each pattern
 * cell packed into one long, and the instruments with their loops. matches only judges whether the
 * bytes look like a module, while decode also needs whole patterns, so a file cut short can match
 * and still decode to null.
 */
package app.intro.scenes.player.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.intro.scenes.audio.CommandDecoder;
import app.intro.scenes.player.Instrument;
import app.intro.scenes.player.Sample;
import app.intro.scenes.player.Song;
import app.player.format.SongInfo.ChipKind;

import java.util.Arrays;

import org.junit.Test;

public class ModuleDecoderTest {
    final ModuleDecoder decoder = new ModuleDecoder();
    /**
     * An empty cell: the instrument field all ones and every other field zero, as the decoder
     * gives for a row and channel the file leaves blank.
     */
    static final long NO_INSTRUMENT = 0xFFFL << 40;

    /**
     * Packs an expected cell as the decoder does: instrument from bit 40, note from bit 32,
     * command from bit 16, parameter in the low 16 bits, and bit 63 set when the cell holds a
     * note, as the expected values below show.
     */
    static long cell(long flag, int instrument, int note, int command, int param) {
        return flag | (long) instrument << 40 | (long) note << 32 | (long) command << 16 | param;
    }

    @Test
    public void decodesAModuleIntoTheSongThePlayerReads() {
        // ModuleBytes.cell takes pattern, row, channel, instrument, period, command and parameter,
        // while Pattern.cell below reads channel then row; periods 428 and 214 decode to notes 48
        // and 60, one octave for each halving.
        byte[] raw = new ModuleBytes("M.K.", 4)
                .sample(ModuleBytes.square(32), 15, 48, 0, 16)
                .sample(ModuleBytes.square(8), 3, 64, 2, 1)
                .cell(0, 0, 0, 1, 428, 0, 0)
                .cell(0, 1, 1, 2, 0, 0xC, 0x20)
                .cell(0, 2, 2, 0, 214, 0xE, 0x62)
                .cell(1, 3, 3, 0, 0, 0xD, 0x32)
                .cell(1, 4, 0, 0, 0, 4, 0)
                .orders(1, 0, 1).bytes();

        assertTrue(decoder.matches(raw));
        Song song = decoder.decode(raw);

        assertEquals(ChipKind.pt, song.info.kind);
        assertEquals("test song", song.info.title.substring(0, 9));
        assertEquals(4, song.channels);
        assertEquals(3, song.length);
        assertArrayEquals(new int[] {1, 0, 1}, Arrays.copyOf(song.orderTable, 3));
        assertEquals(2, song.patterns.length);
        assertEquals(64, song.patterns[0].length());
        // Instrument numbers drop by one: the file's instrument 1 becomes 0 here, and instrument 2
        // becomes 1 in the next cell.
        assertEquals(cell(1L << 63, 0, 48, 0, 0), song.patterns[0].cell(0, 0));
        assertEquals(cell(0, 1, 0, 12, 0x20), song.patterns[0].cell(1, 1));
        // Instrument 0 in the file means none and is kept as 0xFFF; the extended command E with
        // parameter 0x62 is split into command 0xE6 and parameter 2.
        assertEquals(cell(1L << 63, 0xFFF, 60, 0xE6, 2), song.patterns[0].cell(2, 2));
        assertEquals(NO_INSTRUMENT, song.patterns[0].cell(3, 2));
        // Command D's parameter 0x32 is read as the decimal digits 3 and 2, giving 32.
        assertEquals(13, CommandDecoder.command(song.patterns[1].cell(3, 3)));
        assertEquals(32, song.patterns[1].cell(3, 3) & 0xFFFF);
        assertEquals(4, CommandDecoder.command(song.patterns[1].cell(0, 4)));

        assertEquals(31, song.instruments.length);
        Instrument looped = song.instruments[0], oneShot = song.instruments[1];
        assertTrue(looped instanceof Sample);
        // The fine tune nibble 15 counts as signed, so it reads -1.
        assertEquals(-1, looped.fineTune);
        assertEquals(48, looped.volume);
        assertEquals(0, looped.loopStart);
        // Loop values are stored in words, so a length of 16 becomes 32 bytes.
        assertEquals(32, looped.loopLength);
        assertArrayEquals(ModuleBytes.square(32), looped.data());
        assertEquals(3, oneShot.fineTune);
        assertEquals("a loop of one word is no loop", 0, oneShot.loopLength);
        // The slots up to the 31st exist even when unused, holding empty data.
        assertEquals(0, song.instruments[30].data().length);
        assertEquals(6, song.defaultSpeed);
        assertEquals(125, song.defaultTempo);
        assertEquals(0, song.rowsPerBeat);
        assertEquals(24, song.ticksPerBeat);
    }

    @Test
    public void refusesWhatIsNoModuleOrEndsInsideItsPatterns() {
        byte[] text = "not a module at all".getBytes();
        assertFalse(decoder.matches(text));
        assertNull(decoder.decode(text));

        byte[] raw = new ModuleBytes("M.K.", 4).orders(0, 1).bytes();
        // Keeps the 1084-byte header, the first 1024-byte pattern and 500 bytes of the second, so
        // the signature is there but the patterns end early.
        byte[] cut = Arrays.copyOf(raw, 1084 + 1024 + 500);
        assertTrue(decoder.matches(cut));
        assertNull(decoder.decode(cut));
    }

    @Test
    public void keepsWhatIsThereOfASampleCutShort() {
        byte[] raw = new ModuleBytes("M.K.", 4).sample(ModuleBytes.square(64), 0, 64, 4, 12).bytes();
        // Cuts 40 of the 64 sample bytes, leaving 24; the loop from 4 words (8 bytes) for 12 words
        // (24 bytes) would reach byte 32, so it is clipped to 24 - 8 = 16.
        Song song = decoder.decode(Arrays.copyOf(raw, raw.length - 40));

        assertEquals(24, song.instruments[0].data().length);
        assertEquals(8, song.instruments[0].loopStart);
        assertEquals("the loop ends with the bytes", 16, song.instruments[0].loopLength);
    }

    @Test
    public void readsA15SampleFileWithoutSignature() {
        // With no signature the file has only 15 sample slots; period 856 decodes to note 36, an
        // octave below 428.
        byte[] raw = new ModuleBytes(null, 4).sample(ModuleBytes.square(16), 0, 40, 0, 0)
                .cell(0, 1, 3, 1, 856, 0xF, 3).bytes();

        assertTrue(decoder.matches(raw));
        Song song = decoder.decode(raw);

        assertEquals(ChipKind.ust, song.info.kind);
        assertEquals(15, song.instruments.length);
        assertEquals(40, song.instruments[0].volume);
        assertEquals(cell(1L << 63, 0, 36, 15, 3), song.patterns[0].cell(3, 1));
        assertEquals(16, song.instruments[0].data().length);
    }

    @Test
    public void takesTheChannelCountFromTheSignature() {
        // Row 63, channel 9 is the last cell of a 10-channel pattern, so this checks that the
        // decoder steps 10 channels per row.
        byte[] raw = new ModuleBytes("10CH", 10).cell(0, 63, 9, 1, 428, 0, 0).bytes();
        Song song = decoder.decode(raw);

        assertEquals(ChipKind.generic, song.info.kind);
        assertEquals(10, song.channels);
        assertEquals(cell(1L << 63, 0, 48, 0, 0), song.patterns[0].cell(9, 63));

        // Six channels come from 6CHN, which gives the ft_orpheus kind rather than the generic
        // kind of 10CH.
        assertEquals(6, decoder.decode(new ModuleBytes("6CHN", 6).bytes()).channels);
        assertEquals(ChipKind.ft_orpheus, decoder.decode(new ModuleBytes("6CHN", 6).bytes()).info.kind);
    }
}
