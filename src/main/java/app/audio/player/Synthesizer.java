/*
 * A tracker-style module player that turns a Song's pattern cells into 16-bit stereo PCM and
 * writes it to an AudioOutput track. renderBlock clears two int mix buffers, has renderSamples add
 * every channel into them, then clamps and interleaves the sums into pcm. renderSamples alternates
 * between processing a tick and rendering the samples up to the next tick. On the first tick of a
 * row it decodes each channel's cell into its ChannelState, applies song-wide commands and moves
 * order and row; every tick then runs effects and the instrument scripts. reset() must run after
 * song is set and before rendering, since it builds voices and derives ticksPerSecond.
 */
package app.audio.player;

import static app.intro.scenes.player.MathUtils.clamp;

import app.intro.scenes.AudioOutput;
import app.intro.scenes.audio.CommandDecoder;
import app.intro.scenes.player.Instrument;
import app.intro.scenes.audio.Pattern;
import app.intro.scenes.player.Song;
import app.intro.scenes.player.Tables;

/**
 * All playback state is in public fields shared by the methods below. A caller sets song, calls
 * reset(), sets playing to true, then calls renderBlock() repeatedly.
 */
public final class Synthesizer {

    /**
     * Called from the per-tick loop when a channel's activeEffect is 14, which cell command 4
     * sets. The effect is then cleared, so it fires once per such row.
     */
    public interface Listener {
        void advance();
    }

    /**
     * renderBlock writes nothing while playing is false or paused is true. renderSamples clears
     * playing when the order list runs out or a jump goes backwards.
     */
    public boolean   playing   = false;
    public boolean   paused    = false;
    public Listener  listener;

    /**
     * Must be assigned before reset(), which reads its defaults and channel count.
     */
    public Song  song;

    /** Voice per channel. Sized to match {@link #song}'s channel count. */
    public ChannelState[] voices;

    /** Playback position. */
    public int order, row, jumpRow, jumpOrder;
    /**
     * Set only by scheduleJump and consumed by the advance step after the row's cells are
     * processed.
     */
    public boolean jumpPending;
    /**
     * Pattern-loop state for command 230. It is cleared whenever playback moves to a different
     * order position.
     */
    public int loopRow, loopCount;

    /** Speed state. */
    public int frameDelay;
    /**
     * speed is ticks per row: tickCounter wraps modulo speed and 0 marks a row's first tick. tempo
     * and ticksPerBeat together give ticksPerSecond. smooth picks the interpolation used in the
     * render loop.
     */
    public int speed, tempo, tickCounter;
    public boolean smooth;

    /** Sample-rate-dependent constant, derived from the {@link AudioOutput}. */
    public final long stepFixed;

    /** Audio output driver and its mix buffers. */
    public final AudioOutput output;
    /**
     * 32-bit accumulators, so the sum of several channels can exceed the 16-bit range before
     * renderBlock clamps it.
     */
    public final int[]   mixLeft, mixRight;
    /**
     * Interleaved left/right frames, so it is twice the length of each mix buffer.
     */
    public final short[] pcm;

    /** Tick timing. */
    public int ticksPerBeat, ticksPerSecond, samplesUntilTick;

    /**
     * song and voices are left unset here, so reset() is still needed before playback. Example: at
     * 44100 Hz, bufLen is 2205 frames per block and pcm holds 4410 shorts.
     */
    public Synthesizer(AudioOutput out, boolean linearFreq) {
        this.output   = out;
        this.stepFixed = Tables.stepFixed(out.sampleRate, linearFreq);

        final int bufLen = out.sampleRate / 20; // 50ms buffers
        this.mixLeft  = new int[bufLen];
        this.mixRight = new int[bufLen];
        this.pcm      = new short[bufLen * 2];
    }

    /**
     * Render one buffer of samples from every channel, sum them, clamp to 16-bit signed, and write
     * the result to the audio out.
     */
    public void renderBlock() {
        // Returning early writes no audio to the track for this call.
        if (!playing || paused) return;

        // Clear the mix buffers left over from the previous block.
        for (int i = 0; i < mixLeft.length; i++) mixRight[i] = mixLeft[i] = 0;

        // Render into the mix buffers.
        renderSamples(mixLeft, mixRight, mixLeft.length);

        // Interleave and clamp into the streaming buffer.
        for (int i = 0; i < mixLeft.length; i++) {
            // Casting an out-of-range int to short would wrap around, so the sum is clamped first.
            pcm[i * 2]     = (short) clamp(mixLeft[i],  -32768, 32767);
            pcm[i * 2 + 1] = (short) clamp(mixRight[i], -32768, 32767);
        }
        // pcm.length counts shorts, which covers both channels of every frame.
        output.track.write(pcm, 0, pcm.length);
    }

    /**
     * Adds into outLeft and outRight from index 0 without clearing them. Each loop pass runs a
     * tick if one is due, then renders min(samplesUntilTick, sampleLen) samples, so a tick that
     * falls inside the block splits the render there. samplesUntilTick carries over between calls,
     * which keeps ticks aligned across blocks.
     */
    public final void renderSamples(int[] outLeft, int[] outRight, int sampleLen) {
        int pos = 0;
        while (sampleLen > 0) {
            // Process any due tick.
            if (samplesUntilTick == 0) {
                // ticksPerSecond must be nonzero before the first render. reset() derives it from
                // the song as ticksPerBeat * tempo / 60.
                samplesUntilTick = output.sampleRate / ticksPerSecond;

                // frameDelay (set by command 238 as cmdLo + 1) holds playback on the current row.
                // Example: cmdLo 2 gives 3, so three extra row periods pass before the next row is
                // read.
                if (tickCounter == 0 && frameDelay > 0) {
                    frameDelay--;
                } else if (tickCounter == 0) {
                    // orderTable maps the order position to a pattern index.
                    Pattern pat = song.patterns[song.orderTable[order]];
                    for (int ch = 0; ch < pat.channels.length; ch++) {
                        ChannelState st = voices[ch];
                        long cell = pat.cell(ch, row);
                        Instrument[] insts = song.instruments;

                        // The per-row effect is cleared and volume and pitch go back to their base
                        // values before the new cell is applied.
                        st.activeEffect = -1;
                        st.volume = st.envelopeVolume;
                        st.synth.pitch = st.synth.basePitch;

                        // Bits 40–51 are sign-extended from 12 bits by the shift left and right by
                        // 20. Example: 0x005 gives 5, and 0xFFF gives -1, which fails the range
                        // check below.
                        int   instNo = (int) ((cell >> 40) & 0xFFF) << 20 >> 20;
                        int   cmd    = CommandDecoder.command(cell);
                        // Bits 32–39. The code treats 128 as note-off and 1–127 as notes.
                        int   cmdHi  = (int) ((cell >> 32) & 0xFF);
                        // The low 16 bits. speed takes everything above the low nibble and count
                        // takes the low nibble. Example: 0x37 gives speed 3 and count 7.
                        int   cmdLo  = (int) (cell & 0xFFFF);
                        int   speed  = cmdLo >> 4;
                        int   count  = cmdLo & 0xF;
                        st.paramHigh = speed;
                        st.paramLow  = count;

                        st.pendingVolume = -1;
                        // An out-of-range number gives null, which keeps the channel's previous
                        // instrument.
                        final Instrument inst = instNo >= 0 && instNo < insts.length ? insts[instNo] : null;
                        if (inst != null) {
                            st.instrument    = inst;
                            st.pendingVolume = inst.volume;
                            // An instrument cutTicks of 0 becomes -1, meaning no cut is pending.
                            st.cutTicks      = inst.cutTicks != 0 ? inst.cutTicks : -1;
                            st.fadeStep      = st.instrument.fadeStep;
                        }
                        st.pendingNote = 0;
                        // noteOff is consumed after the row advance, where it zeroes cutCountdown.
                        if (cmdHi == 128) st.noteOff = true;

                        if (cmd == 3 || cmd == 5) {
                            // Slides keep the playing voice: only the new
                            // instrument's volume and source are taken over.
                            if (st.pendingVolume >= 0 && st.cutTicks < 0) st.setVolume(st.pendingVolume);
                            st.pendingVolume = -1;
                            Synth s = st.synth;
                            Instrument ins = st.instrument;
                            if (ins != null && s.source != ins) {
                                s.source = ins;
                                s.reset();
                            }
                            st.instrument = null;
                        } else {
                            st.pendingNote = cmdHi;
                            // process() is skipped for 237 with a nonzero cmdLo and for 253. The
                            // delayed note fires later through effect 11, and 253 sets the note
                            // itself.
                            if ((cmd != 237 || cmdLo == 0) && cmd != 253) st.process();
                        }

                        boolean resetFade = false;
                        // Maps cell commands to activeEffect codes read by the per-tick switches,
                        // and the codes differ from the commands (4 becomes 14, 10 becomes 8, 20
                        // becomes 4). For the arpeggio (0), history holds the base note plus the
                        // speed and count offsets. Example: cmdHi 60 with cmdLo 0x37 gives 60, 63
                        // and 67.
                        switch (cmd) {
                            // Arpeggio.
                            case   0: if (cmdLo != 0) { if (cmdHi > 0) st.history[0] = cmdHi; if (st.history[0] >= 0) { st.activeEffect = 0; st.effectCounter = 0; st.history[1] = st.history[0] + speed; st.history[2] = st.history[0] + count; } } break;
                            case   1: st.activeEffect = 1; break;
                            case   2: st.activeEffect = 2; break;
                            // A zero cmdLo keeps the previous portaSpeed, and only notes 1–127
                            // replace portaNote.
                            case   3: st.activeEffect = 3; if (cmdLo != 0) st.portaSpeed = cmdLo; if (cmdHi > 0 && cmdHi < 128) st.portaNote = cmdHi; break;
                            case   4: st.activeEffect = 14; break;
                            case   5: st.activeEffect = 5; if (cmdHi > 0 && cmdHi < 128) st.portaNote = cmdHi; break;
                            case   6: st.activeEffect = 6; break;
                            // A zero nibble keeps the previous tremolo speed or depth. Depth is
                            // stored as count times 4.
                            case   7: st.activeEffect = 7; if (speed != 0) st.tremoloSpeed = speed; if (count != 0) st.tremoloDepth = count * 4; break;
                            case   8: {
                                if (cmdLo == 0xA4) {
                                    st.synth.leftGain = -128;
                                    st.synth.rightGain = 128;
                                } else {
                                    // d runs from 0 to 256, and the gains are out of 256 in the
                                    // mixer. For example, cmdLo 64 gives 128 on each side. 0xA4
                                    // puts the left side at -128.
                                    final int d = clamp(cmdLo, 0, 128) * 2;
                                    st.synth.leftGain = 256 - d;
                                    st.synth.rightGain = d;
                                }
                                break;
                            }
                            // Jumps cmdLo * 256 frames forward from the current position, shifted
                            // into the 16.16 fixed-point position. Example: cmdLo 2 skips 512
                            // frames.
                            case   9: st.synth.position += (long) (cmdLo * 256) << 16; break;
                            case  10: st.activeEffect = 8; break;
                            case  12: {
                                // Values of 128 and up also write cmdLo - 128 into the Instrument
                                // object itself, so later rows that take inst.volume from it see
                                // the new value.
                                if (cmdLo >= 128) {
                                    Synth s = st.synth;
                                    int v = cmdLo - 128;
                                    if (s.source != null) {
                                        s.source.volume = clamp(v, 0, 64);
                                    }
                                }
                                st.setVolume(cmdLo);
                                break;
                            }
                            // A zero nibble keeps the previous vibrato speed or depth. Depth is
                            // stored as count times 4.
                            case  20: st.activeEffect = 4; if (speed != 0) st.vibratoSpeed = speed; if (count != 0) st.vibratoDepth = count * 4; break;
                            // Sets the fade step and release step from speed, and schedules a cut
                            // after count ticks.
                            case  24: st.fadeStep = speed; st.releaseStep = speed; st.cutTicks = count; st.cutCountdown = count; resetFade = true; break;
                            case  30: {
                                // Moves the pitch script to row cmdLo, but only when the channel
                                // has script data.
                                Sequencer tr = st.synth.tracker;
                                if (tr.data != null) {
                                    tr.rowPos  = cmdLo;
                                    tr.rowHold = 0;
                                }
                                break;
                            }
                            // speed 0 gives effect 9 (retrigger), count 0 gives 11 (one delayed
                            // note), and otherwise 12 (delay, then retrigger). Example: 0x23 waits
                            // 2 ticks, then retriggers every 3.
                            case  31: if (cmdLo != 0) { st.activeEffect = speed == 0 ? 9 : count == 0 ? 11 : 12; st.delayTicks = speed; st.retriggerInterval = count; st.effectCounter = count; } break;
                            case 225: st.synth.shiftPitch(-cmdLo); break;
                            case 226: st.synth.shiftPitch(cmdLo); break;
                            case 227: st.glide = cmdLo != 0; break;
                            case 228: st.vibratoWave = count; if (cmdLo < 4) st.vibratoPhase = 0; break;
                            // Reads the low nibble as signed: 8–15 become -8 to -1. Example: 14
                            // gives -2.
                            case 229: st.synth.fineTune = clamp(cmdLo > 7 ? cmdLo - 16 : cmdLo, -8, 7); break;
                            case 231: st.tremoloWave = cmdLo; if (cmdLo < 4) st.tremoloPhase = 0; break;
                            case 232: {
                                // Scales a 0–15 pan to 0–256. Example: 15 gives 256 on the right,
                                // and 8 gives 136. With no break, this falls into 233 and uses the
                                // same cmdLo as the retrigger interval.
                                int mul = cmdLo * 256 / 0xF;
                                st.synth.leftGain = 256 - mul;
                                st.synth.rightGain = mul;
                            }
                            // Then retrigger like 233.
                            case 233: if (cmdLo != 0) { st.activeEffect = 9; st.retriggerInterval = cmdLo; st.effectCounter = cmdLo; st.cutCountdown = st.cutTicks; resetFade = true; } break;
                            // Relative volume change from the current row volume.
                            case 234: st.setVolume(st.volume + cmdLo); break;
                            case 235: st.setVolume(st.volume - cmdLo); break;
                            // Effect 10 silences the channel once effectCounter has counted down
                            // from cmdLo.
                            case 236: st.activeEffect = 10; st.effectCounter = cmdLo; break;
                            case 237: if (cmdLo != 0) { st.activeEffect = 11; st.delayTicks = cmdLo; } break;
                            case 253: if (cmdHi > 0 && cmdHi < 128) st.synth.setNote(cmdHi); break;
                        }
                        // Set by 24, 233 and 232 (through fall-through), so those commands restart
                        // any fade.
                        if (resetFade) st.fadeAmount = 0;

                        // Song-wide effects read the cell afresh.
                        cell  = pat.cell(ch, row);
                        cmdLo = (int) (cell & 0xFFFF);
                        cmd   = CommandDecoder.command(cell);
                        switch (cmd) {
                            // Position jump to row 0 of order cmdLo. A zero cmdLo means the next
                            // order.
                            case 11: if (cmdLo == 0) cmdLo = order + 1; scheduleJump(cmdLo, 0); break;
                            // Pattern break: goes to the next order at row cmdLo.
                            case 13: scheduleJump(order + 1, cmdLo); break;
                            case 15:
                                // Values up to 32 set ticks per row, raised to at least 1 because
                                // tickCounter is taken modulo speed. Larger values set tempo.
                                // Either way ticksPerSecond is recomputed.
                                if (cmdLo <= 32) {
                                    this.speed  = Math.max(1, cmdLo);
                                    // Uses the same rule as reset(): rowsPerBeat times speed when
                                    // the song defines rowsPerBeat, otherwise the song's fixed
                                    // ticksPerBeat.
                                    ticksPerBeat = song.rowsPerBeat > 0 ? this.speed * song.rowsPerBeat : song.ticksPerBeat;
                                } else {
                                    tempo = cmdLo;
                                }
                                // Example: speed 6 and rowsPerBeat 4 give ticksPerBeat 24. Tempo
                                // 125 gives 24 * 125 / 60 = 50 ticks per second, which is 882
                                // samples per tick at 44100 Hz.
                                ticksPerSecond = ticksPerBeat * tempo / 60;
                                break;
                            // Switches the render loop between the neighbour-weighted and the
                            // linear interpolation.
                            case 224: smooth = cmdLo != 0; break;
                            case 230:
                                // Pattern loop.
                                if (loopCount == 0 && cmdLo == 0) {
                                    loopRow = row;
                                } else if (loopCount == 0) {
                                    loopCount = cmdLo;
                                    scheduleJump(order, loopRow);
                                } else if (cmdLo > 0) {
                                    loopCount--;
                                    if (loopCount > 0) scheduleJump(order, loopRow);
                                    else loopRow = row + 1;
                                }
                                break;
                            // The extra 1 means the hold counts down on the following row starts.
                            case 238: frameDelay = cmdLo + 1; break;
                        }
                    }

                    // The labelled block lets the end-of-song path skip the normal advance.
                    advance: {
                        if (jumpPending) {
                            // A jump to an earlier order, or to the same or an earlier row of this
                            // order, stops playback unless a pattern loop is active. reset()
                            // leaves order and row at 0.
                            if (loopCount == 0 && (jumpOrder < order || (jumpOrder == order && jumpRow <= row))) {
                                // Jumping backwards ends the song.
                                reset();
                                playing = false;
                                break advance;
                            }
                            // Leaving the current order discards any pattern-loop state.
                            if (jumpOrder != order) { loopRow = 0; loopCount = 0; }
                            order = jumpOrder;
                            row   = jumpRow;
                            jumpPending = false;
                        } else {
                            row++;
                        }

                        // Carries overflowing rows into the following orders and can pass several
                        // short patterns. Example: row 64 on a 64-row pattern becomes row 0 of the
                        // next order.
                        while (order < song.length && row >= song.patterns[song.orderTable[order]].length()) {
                            row       -= song.patterns[song.orderTable[order]].length();
                            order++;
                            loopRow   = 0;
                            loopCount = 0;
                        }

                        // Running past the last order stops playback, and reset() rewinds to the
                        // start.
                        if (order >= song.length) {
                            reset();
                            playing = false;
                        }
                    }

                    // Postpone a pending note cut by one row when the new row starts a note or a slide.
                    pat = song.patterns[song.orderTable[order]];
                    // Reads the row just moved to, which is order 0, row 0 after an end-of-song
                    // reset.
                    for (int ch = 0; ch < pat.channels.length; ch++) {
                        ChannelState st = voices[ch];
                        long cell = pat.cell(ch, row);
                        if (st.cutCountdown >= 0) {
                            int cmdHi = (int) ((cell >> 32) & 0xFF);
                            int cmd   = CommandDecoder.command(cell);
                            // Bit 63 of the cell, or a note with slide command 3 or 5, adds speed
                            // ticks (one row) to the countdown.
                            if ((cell & (1L << 63)) != 0 || (cmdHi > 0 && cmdHi < 128 && (cmd == 3 || cmd == 5))) st.cutCountdown += speed;
                        }
                        // A cell with cmdHi 128 sets noteOff. That sets the countdown to 0, so the
                        // cut fires on the next tick's decrement.
                        if (st.noteOff) st.cutCountdown = 0;
                        // Cleared so the note-off affects only the row it came from.
                        st.noteOff = false;
                    }
                }
                // Apply per-tick effects.
                for (int ch = 0; ch < song.channels; ch++) {
                    // Runs on every tick, including a row's first, after any row processing above.
                    ChannelState st = voices[ch];
                    // Slides skip the first tick of a row unless the song is gated.
                    final boolean firstTick = tickCounter == 0 && !song.gated;

                    // Restoring these each tick keeps tremolo and vibrato offsets from building up
                    // from tick to tick.
                    st.volume       = st.envelopeVolume;
                    st.synth.pitch  = st.synth.basePitch;

                    // cutCountdown counts down ticks to a note cut, and -1 means no cut is
                    // pending. The cut fires only when the count goes from 0 to -1.
                    if (st.cutCountdown >= 0 && --st.cutCountdown < 0) {
                        // Note cut: start the release script, else fade out.
                        Sequencer tr = st.synth.tracker;
                        boolean started;
                        // Without a script, fadeAmount takes releaseStep, and a releaseStep of 0
                        // silences the channel at once. With a script, its volume commands restart
                        // at releaseStep.
                        if (tr.data == null) {
                            started = false;
                        } else {
                            tr.pos  = st.releaseStep;
                            tr.hold = 0;
                            started = true;
                        }
                        if (!started && (st.fadeAmount = st.releaseStep) == 0) st.setVolume(0);
                    }
                    // fadeAmount is taken off every tick, so 0 leaves the volume as it is.
                    st.setVolume(st.volume - st.fadeAmount);

                    // Retrigger (9) replays retriggerNote at retriggerVolume each time
                    // effectCounter runs out, then reloads the counter from retriggerInterval. Cut
                    // (10) silences once its counter reaches 0. Arpeggio (0) cycles history 0, 1,
                    // 2. Tremolo (7) adds a waveform value scaled by depth / 255, clamped to 0–64,
                    // with the phase wrapping at 63.
                    switch (st.activeEffect) {
                        // Delayed note.
                        case 11:
                        // Example: delayTicks 2 counts down on ticks 0 and 1 and triggers on tick
                        // 2. Effect 11 then ends, and 12 turns into retrigger 9.
                        case 12: if (st.delayTicks > 0) st.delayTicks--; else { st.activeEffect = st.activeEffect == 11 ? -1 : 9; st.process(); } break;
                        // Retrigger.
                        case  9: if (st.effectCounter > 0) st.effectCounter--; else { st.pendingNote = st.retriggerNote; st.pendingVolume = st.retriggerVolume; st.process(); st.effectCounter = st.retriggerInterval; } break;
                        // Note cut.
                        case 10: if (st.effectCounter > 0) st.effectCounter--; else st.setVolume(0); break;
                        // Arpeggio.
                        case 0:  st.synth.setNote(st.history[st.effectCounter]); st.effectCounter = (st.effectCounter + 1) % 3; break;
                        // Tremolo.
                        case 7:  st.volume = clamp(Synth.waveform(st.tremoloWave & 3, st.tremoloPhase) * st.tremoloDepth / 255 + st.volume, 0, 64); st.tremoloPhase = (st.tremoloPhase + st.tremoloSpeed) % 63; break;
                        // Pitch slides.
                        case 1:
                        case 2: {
                            if (!firstTick) {
                                Synth s = st.synth;
                                // Effect 1 shifts the pitch value by a negative amount and effect
                                // 2 by a positive one.
                                int dir = st.activeEffect == 1 ? -1 : st.activeEffect == 2 ? 1 : 0;
                                // paramHigh * 16 + paramLow puts cmdLo back together, so the
                                // pitch moves by the full 16-bit parameter on every tick after the
                                // first.
                                s.shiftPitch((st.paramHigh * 16 + st.paramLow) * dir);
                            }
                            break;
                        }
                    }

                    // Vibrato.
                    switch (st.activeEffect) {
                        case 4:
                        case 6: {
                            Synth s = st.synth;
                            // The waveform is scaled by depth / 255 and applied through bendPitch.
                            // The phase wraps at 63. Effect 6 also runs the volume slide below.
                            s.bendPitch(Synth.waveform(st.vibratoWave & 3, st.vibratoPhase) * st.vibratoDepth / 255);
                            st.vibratoPhase = (st.vibratoPhase + st.vibratoSpeed) % 63;
                            break;
                        }
                    }

                    // Volume slide.
                    switch (st.activeEffect) {
                        case 8:
                        case 5:
                        // paramHigh raises and paramLow lowers the volume on each tick after the
                        // first. Example: cmdLo 0x30 adds 3 per tick.
                        case 6: if (!firstTick) st.setVolume(st.volume + st.paramHigh - st.paramLow); break;
                    }

                    // Portamento toward the target note.
                    switch (st.activeEffect) {
                        // Effect 5 is portamento combined with the volume slide above.
                        case 3:
                        case 5: if (!firstTick) {
                            Synth s = st.synth;
                            int note = st.portaNote, max = st.portaSpeed;
                            if (note > 0 && note < 128) {
                                // The note goes through the instrument's mapping, and the period
                                // index is note * 8 + fineTune, clamped into the table. Example:
                                // note 40 with fineTune -2 gives index 318.
                                if (s.source != null) note = s.source.noteFor(note);
                                int ofs = s.fineTune;
                                int end = Tables.periods[clamp(note * 8 + ofs, 0, Tables.periods.length - 1)];
                                int sign = 0;
                                // sign stays 0 when the pitch already equals the target, so the
                                // shift is 0.
                                if      (end > s.pitch) sign =  1;
                                else if (end < s.pitch) sign = -1;

                                s.shiftPitch(max * sign);
                                // Glide snaps the pitch to the nearest semitone value after each
                                // shift.
                                if (st.glide) s.setPitch(Tables.semitones[Tables.nearestIndex(s.pitch)]);
                                // A step that crosses the target lands exactly on it. Example:
                                // pitch 100, target 104, speed 8 gives 108, and since 104 - 108 is
                                // negative the pitch is set to 104.
                                if (Integer.signum(end - s.pitch) == -sign) s.setPitch(end);
                            }
                        }
                    }

                    // Advance the instrument scripts.
                    Synth s = st.synth;
                    Sequencer tr = s.tracker;
                    // These per-tick outputs are cleared first, so a channel with no script data
                    // gets zero bend and pitch offset.
                    tr.sample    = null;
                    tr.bendIndex = 0;
                    tr.outPitch  = 0;
                    if (tr.data != null) {
                        // The volume script advances one step every volumeSpeed ticks, when
                        // volumeTick is 0.
                        if (tr.volumeTick == 0) {
                            // Base volume.
                            tr.volume = clamp(tr.volume + tr.slide, 0, 64);

                            if (tr.vibrato >= 0) {
                                throw null;
                            }
                            // hold skips this many steps before reading the next command.
                            if (tr.hold > 0) { tr.hold--; } else {
                                // guard caps the commands read in one step at the array length, so
                                // a chain of jumps cannot loop forever.
                                int guard = 0;
                                boolean go = true;
                                while (go) {
                                    byte[] commands = tr.data.commands;
                                    if (tr.pos >= commands.length || guard >= commands.length) break;
                                    int opc = commands[tr.pos++] & 0xFF;
                                    // A byte below 0x80 is a volume value and ends the step.
                                    if (opc < 0x80) { tr.volume = clamp(opc, 0, 64); break; }
                                    // F0 sets the step rate, F1 holds for n steps, F2 and F3 slide
                                    // down and up, F4 and F5 start the vibrato, F6 stops it, FA
                                    // moves the pitch script, FB and FF stay parked on themselves,
                                    // FE jumps, and unknown bytes end the step.
                                    switch (opc) {
                                        case 0xF0: tr.volumeSpeed = (commands[tr.pos++] & 0xFF);            break;
                                        case 0xF1: tr.hold      = (commands[tr.pos++] & 0xFF); go = false; break;
                                        case 0xF2: tr.slide     = -(commands[tr.pos++] & 0xFF);           break;
                                        case 0xF3: tr.slide     = (commands[tr.pos++] & 0xFF);            break;
                                        case 0xF4: tr.vibrato   = (commands[tr.pos++] & 0xFF); tr.vibratoPhase = 0; tr.vibratoAlternate = false; break;
                                        case 0xF5: tr.vibrato   = (commands[tr.pos++] & 0xFF); tr.vibratoPhase = 0; tr.vibratoAlternate = true;  break;
                                        case 0xF6: tr.vibrato   = -1;        break;
                                        case 0xFA: tr.rowPos    = (commands[tr.pos++] & 0xFF); tr.rowHold = 0; break;
                                        case 0xFB:
                                        case 0xFF: tr.pos--;               go = false; break;
                                        // The target is read without moving past it, because pos
                                        // is overwritten anyway.
                                        case 0xFE: tr.pos = commands[tr.pos] & 0xFF; break;
                                        default:   go = false;
                                    }
                                    guard++;
                                }
                            }
                        }
                        // volumeSpeed must be nonzero because it is used as a modulus.
                        tr.volumeTick = (tr.volumeTick + 1) % tr.volumeSpeed;

                        // Advance the pitch row once per sequence row.
                        if (tr.rowTick == 0) {
                            // The pitch slide builds up in pitchOffset once per script row.
                            tr.pitchOffset += tr.pitchSlide;
                            if (tr.rowHold > 0) { tr.rowHold--; } else {
                                int guard = 0;
                                boolean go = true;
                                while (go) {
                                    byte[] notes = tr.data.notes;
                                    // Same guard as the volume script: at most notes.length
                                    // commands per row.
                                    if (tr.rowPos >= notes.length || guard >= notes.length) break;
                                    int opc = notes[tr.rowPos++] & 0xFF;
                                    if (opc < 0x80) { tr.fine = opc; throw null; }
                                    // F0 sets row length in ticks, F1 holds, F2 and F3 set the
                                    // pitch slide, F4 and F5 set LFO depth and speed, F6 clears
                                    // the offset, F7 sets sustain, FA moves the volume script, FB
                                    // and FF park, FC starts a stream, FD is a no-op and FE jumps.
                                    switch (opc) {
                                        case 0xF0: tr.rowLen      = (notes[tr.rowPos++] & 0xFF); break;
                                        case 0xF1: tr.rowHold     = (notes[tr.rowPos++] & 0xFF); go = false; break;
                                        case 0xF2: tr.pitchSlide  = (notes[tr.rowPos++] & 0xFF); break;
                                        case 0xF3: tr.pitchSlide  = -(notes[tr.rowPos++] & 0xFF); break;
                                        case 0xF4: tr.lfoDepth    = (notes[tr.rowPos++] & 0xFF); break;
                                        case 0xF5: tr.lfoSpeed    = (notes[tr.rowPos++] & 0xFF); break;
                                        case 0xF6: tr.pitchOffset = 0; break;
                                        case 0xF7: tr.sustain     = (notes[tr.rowPos++] & 0xFF); break;
                                        case 0xFA: tr.pos         = (notes[tr.rowPos++] & 0xFF); tr.hold = 0; break;
                                        case 0xFB:
                                        case 0xFF: tr.rowPos--;               go = false; break;
                                        case 0xFC: {
                                            // The bytes below 0x80 after FC form a repeating
                                            // stream of note offsets. streamStart marks their
                                            // start, and rowPos skips past them.
                                            tr.stream = tr.rowPos < notes.length && (notes[tr.rowPos] & 0xFF) < 0x80;
                                            if (tr.stream) {
                                                tr.streamPos = tr.streamStart = tr.rowPos;
                                                while (tr.rowPos < tr.data.notes.length && (tr.data.notes[tr.rowPos] & 0xFF) < 0x80) tr.rowPos++;
                                            }
                                            break;
                                        }
                                        case 0xFD: break;
                                        case 0xFE: tr.rowPos = notes[tr.rowPos] & 0xFF; break;
                                        default:   go = false;
                                    }
                                    guard++;
                                }
                            }
                        }
                        // rowLen is the modulus, so it must be nonzero.
                        tr.rowTick = (tr.rowTick + 1) % tr.rowLen;

                        // Latch bend index from stream note.
                        if (tr.stream) {
                            // The stream wraps to its start at the end of the array or at the
                            // first opcode byte.
                            if (tr.streamPos >= tr.data.notes.length || (tr.data.notes[tr.streamPos] & 0xFF) >= 0x80) tr.streamPos = tr.streamStart;
                            tr.bendIndex = tr.data.notes[tr.streamPos++] & 0xFF;
                        }

                        // Apply LFO to the current pitch offset.
                        if (tr.lfoDepth > 0) {
                            if (tr.sustain >= 0) {
                                throw null;
                            }
                            // lfoPos wraps at 0x200 and is divided by 8 to give a 0–63 phase.
                            // Example: 0x210 wraps to 0x10, which is phase 2. The depth is doubled
                            // and scaled by / 255.
                            tr.outPitch = Synth.waveform(0, (tr.lfoPos %= 0x200) / 8) * (tr.lfoDepth * 2) / 255;
                            tr.lfoPos += tr.lfoSpeed;
                        }
                        tr.outPitch += tr.pitchOffset;
                    }
                    if (tr.stream) {
                        // The stream offset is added to the current note and clamped to 0–127.
                        s.setNote(clamp(s.note + tr.bendIndex, 0, 127));
                    }
                    // Pitch position applied after enveloping.
                    s.bendPitch(s.tracker.outPitch);
                    byte[] sample = s.tracker.sample != null ? s.tracker.sample.data() : null;
                    if (sample != null) {
                        // A new sample replaces the data and the loop-end length, and the playback
                        // position is kept.
                        s.sampleData = sample;
                        s.dataLength = sample.length;
                    }
                    if (voices[ch].activeEffect == 14 && listener != null) {
                        listener.advance();
                        voices[ch].activeEffect = -1;
                    }
                }
                // Reaching 0 makes the next tick the first of a new row.
                tickCounter = (tickCounter + 1) % speed;
            }
            // Render the samples before the next tick.
            final int count = Math.min(samplesUntilTick, sampleLen);
            // Renders count samples for each channel, starting at pos in the output.
            for (int ch = 0; ch < song.channels; ch++) {
                final ChannelState st  = voices[ch];
                final int    outEnd = pos + count;
                // Read once, so every channel in this run uses the same interpolation.
                final boolean hermite = smooth;

                Synth s  = st.synth;
                // With volume 64 and script volume 64, amp below is 64 * 1024 * sample / 4096,
                // which is 16 times the interpolated sample.
                int   vol = st.volume * 16;
                if (s.source != null) {
                    // Loop bounds: while a script runs, its whole sample loops.
                    final int ls = (s.tracker.data != null ? 0 : s.source.loopStart),
                            ll = (s.tracker.data != null ? s.sampleData.length : s.source.loopLength);
                    int i = pos;
                    while (true) {
                        // Position is 16.16 fixed point. Past dataLength, a looping sample wraps
                        // to ls with its fraction kept, and the end moves to ls + ll. Example: ls
                        // 100 and ll 50 give an end of 150. With no loop, the channel goes silent
                        // for the rest of the run.
                        if (s.position >>> 16 >= s.dataLength) {
                            if (ll != 0) {
                                s.position = ((long) ls << 16) | (s.position & 0xFFFF);
                                s.dataLength = ls + ll;
                                continue;
                            }
                            break;
                        }
                        // The wrap check comes first, so the sample read below is inside the data
                        // or the loop.
                        if (i >= outEnd) break;
                        int index = (int) (s.position >>> 16);
                        int sample;
                        if (hermite) {
                            // Each endpoint mixes a sample with weighted neighbours (scaled by 4).
                            // The two ends are then blended by the 16-bit fraction and divided by
                            // 4.
                            int m1 = Synth.sampleAt(index,     s.sampleData, s.dataLength, ls, ll) * 4;
                            int s0 = Synth.sampleAt(index + 1, s.sampleData, s.dataLength, ls, ll) * 4;
                            int pm = Synth.sampleAt(index - 1, s.sampleData, s.dataLength, ls, ll) * 4 + (m1 * 2 + s0);
                            int p1 = Synth.sampleAt(index + 2, s.sampleData, s.dataLength, ls, ll) * 4 + (s0 * 2 + m1);
                            int ph = (int) (s.position & 0xFFFF);
                            sample = (p1 * ph + (0xFFFF - ph) * pm) / 0xFFFF / 4;
                        } else {
                            int m1 = Synth.sampleAt(index,     s.sampleData, s.dataLength, ls, ll) * 4;
                            int s0 = Synth.sampleAt(index + 1, s.sampleData, s.dataLength, ls, ll) * 4;
                            int ph = (int) (s.position & 0xFFFF);
                            // Linear blend. Example: ph 0x8000, m1 40, s0 80 gives (2621440 +
                            // 1310680) / 65535 = 60.
                            sample = (s0 * ph + (0xFFFF - ph) * m1) / 0xFFFF;
                        }
                        int amp = s.tracker.volume * vol * sample / 4096;
                        // The gains are out of 256.
                        outLeft [i] += s.leftGain * amp / 256;
                        outRight[i] += amp * s.rightGain / 256;
                        // stepRate is the 16.16 fixed-point step per output sample.
                        s.position += s.stepRate;
                        i++;
                    }
                }
            }
            // After this, the outer loop runs a tick only if samplesUntilTick has reached 0.
            samplesUntilTick -= count;
            pos += count;
            sampleLen -= count;
        }
    }

    /** Stop the audio track and playback. */
    public synchronized void stop() {
        // The track is stopped before playing is cleared.
        output.track.stop();
        playing = false;
    }

    /**
     * The first jump scheduled in a row wins, and later calls are ignored until the advance step
     * consumes it.
     */
    public final void scheduleJump(int order, int row) {
        if (jumpPending) return;
        jumpRow     = row;
        jumpOrder   = order;
        jumpPending = true;
    }

    /**
     * Setting samplesUntilTick to 0 makes the next render start with a tick at order 0, row 0.
     * Every ChannelState is rebuilt even when the array is reused, so no channel state survives a
     * reset.
     */
    public final void reset() {
        smooth         = song.smooth;
        speed          = song.defaultSpeed;
        ticksPerBeat   = song.rowsPerBeat > 0 ? speed * song.rowsPerBeat : song.ticksPerBeat;
        tempo          = song.defaultTempo;
        ticksPerSecond = ticksPerBeat * tempo / 60;
        tickCounter        = 0;
        order              = 0;
        row                = 0;
        jumpRow            = 0;
        jumpOrder          = 0;
        jumpPending        = false;
        loopRow            = 0;
        loopCount          = 0;
        frameDelay         = 0;
        samplesUntilTick   = 0;

        // Channels 0 and 3 of every four pan one way, 1 and 2 the other.
        if (voices == null || voices.length != song.channels) voices = new ChannelState[song.channels];
        for (int ch = 0; ch < song.channels; ch++) {
            // Example: channel 5 gives 5 % 4 = 1, so it gets 64 then 192, and channel 4 gets 192
            // then 64.
            final boolean pan = ch % 4 == 0 || ch % 4 == 3;
            voices[ch] = new ChannelState(stepFixed, pan ? 192 : 64, pan ? 64 : 192);
        }
    }
}
