// Stand-in for the native video player behind JPlayer: sessions that open, go live and report status, with no real stream.
package standin.nat;

import com.qihoo.jplayer.PlayerCallback;
import com.qihoo.jplayer.RecordItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.qihoo.jplayer.JPlayer")
public class ShadowJPlayer {
	private static final AtomicInteger sNextId = new AtomicInteger(1);
	private static final Timer sTimer = new Timer("ShadowJPlayer", true);
	private static final long RECORD_SPAN = 3600000;

	private PlayerCallback mCallback;
	/** Open sessions, each with its status task once it plays. */
	private final Map<Integer, TimerTask> mSessions = new HashMap<Integer, TimerTask>();
	private boolean mMuted = true;
	private long mPlayBase, mPlayStartedAt, mTalkBytes;

	@Implementation
	protected static void __staticInitializer__() {
	}

	public boolean isMuted() {
		return mMuted;
	}

	/** Bytes of talkback audio the open sessions have sent towards the camera. */
	public synchronized long talkBytes() {
		return mTalkBytes;
	}

	@Implementation
	protected int init(PlayerCallback callback) {
		mCallback = callback;
		return 0;
	}

	@Implementation
	protected synchronized void open(String qid, String sid, String sn, String vip, int vport, String lip, int lport) {
		int id = sNextId.getAndIncrement();
		mSessions.put(id, null);
		mCallback.onPlayerMsg(id, PlayerCallback.JPLAYER_MSG_OPEN_SUCCESS, 0);
	}

	@Implementation
	protected synchronized void close(int playid) {
		TimerTask status = mSessions.remove(playid);
		if (status != null) {
			status.cancel();
		}
	}

	@Implementation
	protected void startLive(int playid) {
		play(playid, 0);
	}

	@Implementation
	protected void startRecord(int playid, long startTime) {
		play(playid, startTime);
	}

	/** Reports the stream ready, then about 1 s of status (bytes/s of video and audio, video and audio fps). */
	private synchronized void play(final int playid, long base) {
		if (!mSessions.containsKey(playid)) {
			return;
		}
		setPlayPos(playid, base);
		mCallback.onPlayerMsg(playid, PlayerCallback.JPLAYER_MSG_VIDEO_IS_READY, 0);
		TimerTask status = new TimerTask() {
			@Override
			public void run() {
				mCallback.onUpdateStatus(playid, 64 * 1024, 8 * 1024, 25, 25, 0);
			}
		};
		TimerTask old = mSessions.put(playid, status);
		if (old != null) {
			old.cancel();
		}
		sTimer.schedule(status, 1000, 1000);
	}

	@Implementation
	protected void setMute(int playid, boolean mute) {
		mMuted = mute;
	}

	@Implementation
	protected synchronized boolean snapshot(int playid, String path) {
		if (!mSessions.containsKey(playid)) {
			return false;
		}
		BufferedImage frame = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, 640, 360);
		g.dispose();
		try {
			return ImageIO.write(frame, "bmp", new File(path));
		} catch (IOException e) {
			return false;
		}
	}

	/** Takes one talkback packet (raw PCM) for the camera; the caller reuses buf, so only its length is kept. */
	@Implementation
	protected synchronized void sendStream(int playid, long streamType, int cameraid, boolean first, byte[] buf, int length, long time) {
		if (mSessions.containsKey(playid)) {
			mTalkBytes += length;
		}
	}

	/** One recording: the last hour. */
	@Implementation
	protected RecordItem[] queryRecord(int playid, int n, long time) {
		if (n < 1) {
			return new RecordItem[0];
		}
		RecordItem item = new RecordItem();
		item.mEndTime = System.currentTimeMillis();
		item.mBeginTime = item.mEndTime - RECORD_SPAN;
		item.mType = 2;
		return new RecordItem[] { item };
	}

	@Implementation
	protected synchronized long getPlayPos(int playid) {
		return mPlayBase > 0 ? mPlayBase + System.currentTimeMillis() - mPlayStartedAt : 0;
	}

	@Implementation
	protected synchronized int setPlayPos(int playid, long playPos) {
		mPlayBase = playPos;
		mPlayStartedAt = System.currentTimeMillis();
		return 0;
	}
}
