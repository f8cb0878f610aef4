package app.intro.scenes.player;

/** A sampled instrument: plays its bytes as they are. */
public final class Sample extends Instrument {
    public final byte[] bytes;

    public Sample(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] data() {
        return bytes;
    }
}
