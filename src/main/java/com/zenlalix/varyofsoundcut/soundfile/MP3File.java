package com.zenlalix.varyofsoundcut.soundfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An MP3 file read as a list of MPEG audio frames, so that a part of it can be copied frame by
 * frame without decoding.
 */
public class MP3File {

	/** kbit/s by bitrate index 1..14: MPEG1 layer I, II, III, then MPEG2/2.5 layer I, II and III. */
	private static final int[][] BITRATES = {
			{ 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

	/** By sample rate index, for MPEG1; MPEG2 halves it and MPEG2.5 quarters it. */
	private static final int[] RATES = { 44100, 48000, 32000 };

	private byte[] data;
	private List<int[]> frames = new ArrayList<int[]>();
	private int sampleRate;
	private int samplesPerFrame;

	/**
	 * Reads the file; null when it holds no MPEG audio frame.
	 */
	public static MP3File open(File file) throws IOException {
		MP3File mp3 = new MP3File();
		mp3.data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(mp3.data);
		} finally {
			in.close();
		}
		mp3.parse();
		return mp3.frames.isEmpty() ? null : mp3;
	}

	private void parse() {
		int pos = 0;
		// ID3v2: "ID3", version, flags, then a syncsafe size; a footer adds 10 more bytes.
		if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
			if ((data[5] & 0x10) != 0)
				pos += 10;
		}
		while (pos + 4 <= data.length) {
			int[] h = header(pos);
			// The first frame counts only when the next one follows right after it, or the file
			// ends there, so that stray sync bits before the sound are passed over.
			if (h == null || pos + h[0] > data.length || (frames.isEmpty() && pos + h[0] + 4 <= data.length
					&& header(pos + h[0]) == null)) {
				pos++;
				continue;
			}
			if (frames.isEmpty()) {
				sampleRate = h[1];
				samplesPerFrame = h[2];
				if (isInfoFrame(pos)) {
					pos += h[0];
					continue;
				}
			}
			frames.add(new int[] { pos, h[0] });
			pos += h[0];
		}
	}

	/**
	 * The frame header at pos as { length in bytes, sample rate, samples }, or null when there is
	 * none.
	 */
	private int[] header(int pos) {
		if (pos + 4 > data.length || (data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xe0) != 0xe0)
			return null;
		int version = (data[pos + 1] >> 3) & 3; // 0 MPEG2.5, 2 MPEG2, 3 MPEG1
		int layer = 4 - ((data[pos + 1] >> 1) & 3); // 1, 2, 3; 4 is reserved
		int bitrateIndex = (data[pos + 2] >> 4) & 15;
		int rateIndex = (data[pos + 2] >> 2) & 3;
		int padding = (data[pos + 2] >> 1) & 1;
		if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
			return null;
		boolean mpeg1 = version == 3;
		int bitrate = 1000 * BITRATES[mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4)][bitrateIndex - 1];
		int rate = RATES[rateIndex] >> (mpeg1 ? 0 : (version == 2 ? 1 : 2));
		if (layer == 1)
			return new int[] { (12 * bitrate / rate + padding) * 4, rate, 384 };
		int samples = (layer == 3 && !mpeg1) ? 576 : 1152;
		return new int[] { samples / 8 * bitrate / rate + padding, rate, samples };
	}

	/**
	 * Whether the frame at pos is an encoder's Xing/Info frame (tag after the side information),
	 * which holds no sound.
	 */
	private boolean isInfoFrame(int pos) {
		boolean mono = ((data[pos + 3] >> 6) & 3) == 3;
		int at = pos + 4 + (((data[pos + 1] >> 3) & 3) == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
		if (at + 4 > data.length)
			return false;
		String tag = new String(data, at, 4);
		return tag.equals("Xing") || tag.equals("Info");
	}

	public double getSeconds() {
		return (double) frames.size() * samplesPerFrame / sampleRate;
	}

	/**
	 * Writes the frames from startSec to endSec into out.
	 */
	public void write(File out, double startSec, double endSec) throws IOException {
		int first = Math.max(0, (int) Math.round(startSec * sampleRate / samplesPerFrame));
		int last = Math.min(frames.size(), (int) Math.round(endSec * sampleRate / samplesPerFrame));
		OutputStream os = new FileOutputStream(out);
		try {
			for (int i = first; i < last; i++) {
				os.write(data, frames.get(i)[0], frames.get(i)[1]);
			}
		} finally {
			os.close();
		}
	}
}
