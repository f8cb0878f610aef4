/*
 * Stand-in for the program's hidden-string codec, which is not in this source. The program's own
 * strings stay hidden: this decodes nothing and gives the key back as text.
 */
package support.text.codec;

public final class StringCodec {
    public static String decode(long key) {
        return Long.toString(key);
    }
}
