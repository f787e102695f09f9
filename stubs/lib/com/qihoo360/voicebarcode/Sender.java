// Stand-in for the sound-wave setup library: writes the payload as a WAV of tones, one per 4-bit nibble between start and stop tones.
package com.qihoo360.voicebarcode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Sender {
	public static final int ERROR_TOO_LONG = 1;
	public static final int ERROR_WRITE = 2;
	/** Longest payload in bytes that the camera takes. */
	public static final int MAX_PAYLOAD = 256;
	public static final int RATE = 16000;
	/** Samples per tone and per silence between tones (40 ms and 10 ms). */
	public static final int TONE = RATE / 25, GAP = RATE / 100;
	/** Nibble n sounds at BASE_HZ + n * STEP_HZ; the start and stop tones lie above all nibbles. */
	public static final int BASE_HZ = 1500, STEP_HZ = 250, START_HZ = 5750, STOP_HZ = 6250;

	private static int sErrorCode;

	public static boolean createWav(String payload, String path) {
		byte[] data = payload.getBytes(StandardCharsets.UTF_8);
		if (data.length > MAX_PAYLOAD) {
			sErrorCode = ERROR_TOO_LONG;
			return false;
		}
		int tones = data.length * 2 + 2;
		ByteBuffer pcm = ByteBuffer.allocate(tones * (TONE + GAP) * 2).order(ByteOrder.LITTLE_ENDIAN);
		tone(pcm, START_HZ);
		for (byte b : data) {
			tone(pcm, BASE_HZ + ((b >> 4) & 0xF) * STEP_HZ);
			tone(pcm, BASE_HZ + (b & 0xF) * STEP_HZ);
		}
		tone(pcm, STOP_HZ);
		ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		head.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.capacity())
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.capacity());
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(head.array());
			out.write(pcm.array());
		} catch (IOException e) {
			sErrorCode = ERROR_WRITE;
			return false;
		}
		sErrorCode = 0;
		return true;
	}

	private static void tone(ByteBuffer pcm, int hz) {
		for (int i = 0; i < TONE; i++) {
			pcm.putShort((short) (Math.sin(2 * Math.PI * hz * i / RATE) * 16000));
		}
		for (int i = 0; i < GAP; i++) {
			pcm.putShort((short) 0);
		}
	}

	public static int getErrorCode() {
		return sErrorCode;
	}
}
