/*
 * Declares native methods that open an audio file at a given sample rate, report the rate, fill
 * short sample buffers and close the file.
 */
package com.zenlalix.varyofsoundcut.net;

public class NativeMP3Decoder {

	private int ret;

	public native int initAudioPlayer(String filename, int samplerate);

	public native int getAudioSamplerate();

	public native int getAudioBuf(short[] buffer, int numsamples);

	public native void closeAduioFile();

}
