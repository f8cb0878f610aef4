/*
 * Stand-in for the audio device under Robolectric: on a device AudioTrack.write blocks until the
 * stream has room, which paces the render thread to real time. This write of 16-bit PCM sleeps
 * for the block's length and reports it written.
 */
package app.intro.scenes;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    AudioTrack track;

    @Implementation
    protected int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        long frames = sizeInShorts / track.getChannelCount();
        try {
            Thread.sleep(frames * 1000 / track.getSampleRate());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        return sizeInShorts;
    }
}
