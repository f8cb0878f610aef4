/*
 * Writes a debug line under the main activity's log tag, holding the text that StringCodec decodes
 * from id.
 */
package app.support.debug;

import android.util.Log;

import com.fenletor.baseopengl2.MainActivity;

import support.text.codec.StringCodec;

public final class DebugLog {
    public static void log(long id) {
        Log.d(MainActivity.logTag, StringCodec.decode(id));
    }
}
