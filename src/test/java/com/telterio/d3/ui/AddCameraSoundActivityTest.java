/*
 * Checks the sound pairing screen, which writes a camera's Wi-Fi settings as a WAV file in the
 * app's cache and plays it when the button is pressed. A media info provider lets Robolectric's
 * player open only that file, and only when the JDK reads it as 16-bit PCM, so a test that plays
 * it also shows the file is valid. decode reads the WAV back: in each slot it finds the strongest
 * of 16 tones, then rebuilds bytes from pairs of nibbles, so the payload can be compared with the
 * Wi-Fi QR code text. Other tests cover a payload that is too long, replay after leaving and
 * returning, and a failed player.
 */
package com.telterio.d3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.qihoo360.voicebarcode.Sender;
import com.telterio.d3.CamApplication;
import com.telterio.d3.data.Wifi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AddCameraSoundActivityTest {

	/**
	 * Where the screen writes its sound; both the provider and decode read this path.
	 */
	private File wav;

	/** The media player loads the sound file only if the JDK reads it as 16-bit PCM WAV. */
	@Before
	public void playWavOnly() {
		wav = new File(((CamApplication) RuntimeEnvironment.getApplication()).getSDcacheDir(), "home.wav");
		// ShadowMediaPlayer calls this for any source that has no media info registered. Duration
		// is frames times 1000 over the frame rate, for example 88200 frames at 44100 Hz gives
		// 2000 ms.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
				AudioFormat format = in.getFormat();
				return source.equals(DataSource.toDataSource(wav.getPath()))
						&& format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED && format.getSampleSizeInBits() == 16
						? new ShadowMediaPlayer.MediaInfo((int) (in.getFrameLength() * 1000 / format.getFrameRate()), 0)
						: null;
			} catch (Exception e) {
				// A missing or unreadable file counts as no media, so the player cannot prepare
				// it.
				return null;
			}
		});
	}

	/**
	 * The network CloudAccount gives for "1001", with only the password replaced, since that is
	 * the one field the tests vary.
	 */
	private static Wifi wifi(String password) {
		Wifi wifi = CloudAccount.wifi("1001");
		wifi.setPASSWORD(password);
		return wifi;
	}

	/**
	 * The Wifi object travels as the "Wifi" extra; setup runs create through resume, which writes
	 * the sound file before the test reads it.
	 */
	private ActivityController<AddCameraSoundActivity> open(Wifi wifi) {
		return Robolectric.buildActivity(AddCameraSoundActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AddCameraSoundActivity.class).putExtra("Wifi", wifi)).setup();
	}

	@Test
	public void soundCarriesTheWifiSettings() throws Exception {
		Wifi wifi = wifi("secret pass");
		open(wifi);
		// The decoded text must equal the QR code text, and the absence of a toast shows that
		// encoding reported no failure.
		assertEquals(wifi.getQRcode(), decode(wav));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void tooLongSettingsAreRefused() {
		// A password of Sender.MAX_PAYLOAD 'p' characters, so the settings text built around it is
		// longer still. The failure toast takes 1 as its format argument.
		open(wifi(new String(new char[Sender.MAX_PAYLOAD]).replace('\0', 'p')));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sound_code_fail, 1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSoundStoppedByLeavingPlaysAgainOnReturn() {
		ActivityController<AddCameraSoundActivity> screen = open(wifi("secret pass"));
		View sound = screen.get().findViewById(R.id.btn_sound);
		play(sound);
		// Leaving stops the playback, so the second press after returning must start it again.
		screen.pause().stop().restart().start().resume();
		play(sound);
		// Advancing a minute of main-looper time lets the sound finish, after which the completion
		// button must be enabled.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertTrue(screen.get().findViewById(R.id.btn_QRscan_complete).isEnabled());
	}

	@Test
	public void aPlayerThatFailedIsNotStartedAgain() {
		// A 3-second clip that reports an unknown error 500 ms in. Registering it for this file
		// takes precedence over the provider.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
		failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), failing);
		AddCameraSoundActivity screen = open(wifi("secret pass")).get();
		View sound = screen.findViewById(R.id.btn_sound);
		play(sound);
		// One second is past the error, so the player is already failed when the second press
		// comes.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		play(sound);
		// The state label still shows the "click to send" text, so the second press did not start
		// the failed player.
		assertEquals(screen.getString(R.string.sound_click_send), ((TextView) screen.findViewById(R.id.tv_sound_state)).getText().toString());
	}

	/** A finger on the sound button once the player is ready. */
	private static void play(View sound) {
		// Runs pending main-thread work first so the player has prepared before the touch arrives.
		ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		// Only a down event is sent, so the screen must react to the press itself rather than to a
		// full click.
		sound.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** Each slot of TONE + GAP samples after the start tone holds one nibble, high nibble first. */
	private static String decode(File wav) throws Exception {
		short[] pcm;
		try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
			// Samples are 16-bit little-endian as WAV stores them; half the byte count gives the
			// sample count.
			ByteBuffer bytes = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
			pcm = new short[bytes.remaining() / 2];
			bytes.asShortBuffer().get(pcm);
		}
		int slot = Sender.TONE + Sender.GAP;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Slot 0 holds the start tone and is skipped; slots 1 and 2 make the first byte, 3 and 4
		// the next. With 10 slots, k takes the values 1, 3, 5 and 7, reading slots 1 to 8 into
		// four bytes and leaving slot 9 unread.
		for (int k = 1; k + 2 < pcm.length / slot; k += 2) {
			out.write(nibble(pcm, k * slot) << 4 | nibble(pcm, (k + 1) * slot));
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int nibble(short[] pcm, int from) {
		// Correlates the first TONE samples of the slot with each frequency BASE_HZ + n * STEP_HZ
		// and returns the n with the largest power; GAP samples are never read. The comparison is
		// strict, so ties keep the lower n and a silent slot gives 0.
		int best = 0;
		double bestPower = 0;
		for (int n = 0; n < 16; n++) {
			double w = 2 * Math.PI * (Sender.BASE_HZ + n * Sender.STEP_HZ) / Sender.RATE, re = 0, im = 0;
			for (int i = 0; i < Sender.TONE; i++) {
				re += pcm[from + i] * Math.cos(w * i);
				im += pcm[from + i] * Math.sin(w * i);
			}
			if (re * re + im * im > bestPower) {
				bestPower = re * re + im * im;
				best = n;
			}
		}
		return best;
	}
}
