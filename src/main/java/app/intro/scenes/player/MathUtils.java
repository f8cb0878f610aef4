package app.intro.scenes.player;

public final class MathUtils {
    /** Keeps value between min and max: clamp(80, 0, 64) gives 64. */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
