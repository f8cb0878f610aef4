/*
 * Creates an AudioTrack for stereo 16-bit PCM at the rate passed in and keeps that rate beside it.
 * The track is only built here, so callers must start it and write samples to it themselves.
 */
package app.intro.scenes;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Holds a stereo 16 bit streaming AudioTrack for the given sample rate
 */
public final class AudioOutput {
	
	public final AudioTrack track;
	public final int sampleRate;
	
	public AudioOutput(int freq) {		
		this.sampleRate=freq;
		final int channelConfig= AudioFormat.CHANNEL_OUT_STEREO ;
		final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;		
		final int bufSize=AudioTrack.getMinBufferSize(freq, channelConfig, audioFormat);
		this.track= new AudioTrack(AudioManager.STREAM_MUSIC,freq,channelConfig,audioFormat,bufSize,AudioTrack.MODE_STREAM);
		
	}
	
	
}
