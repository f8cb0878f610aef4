package app.intro.scenes.player;

/** Pitch tables. Pitch is in 1/100 of an Amiga period. */
public final class Tables {
    /** Descending, 8 entries a semitone, 128 notes: periods[48 * 8] is 42800 (C-2, period 428). */
    public static final int[] periods = new int[128 * 8];
    /** One entry a semitone. */
    public static final int[] semitones = new int[128];

    static {
        for (int i = 0; i < periods.length; i++) periods[i] = (int) Math.round(684800 * Math.pow(2, -i / 96.0));
        for (int n = 0; n < semitones.length; n++) semitones[n] = periods[n * 8];
    }

    /** Index of the semitones entry nearest to pitch. */
    public static int nearestIndex(int pitch) {
        int best = 0;
        for (int n = 1; n < semitones.length; n++) {
            if (Math.abs(semitones[n] - pitch) < Math.abs(semitones[best] - pitch)) best = n;
        }
        return best;
    }

    /**
     * c with c * 100 / pitch the 16.16 position step per output sample, from the Amiga PAL clock:
     * period 428 at 44100 Hz steps about 0.188.
     */
    public static long stepFixed(int sampleRate, boolean linearFreq) {
        return 3546895L * 65536 / sampleRate;
    }
}
