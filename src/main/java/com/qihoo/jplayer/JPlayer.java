/*
 * Wraps the native player libraries behind a Java object bound to one camera and one callback. The
 * constructor hands the callback to native init, so native events can reach it from the start.
 * openPlayer saves its connection arguments before the native open, and resume replays them after
 * pause has closed the stream. Each open, close, pause and resume also notifies the optional state
 * listener after the native call. Push-to-talk can be toggled either through the native message
 * channel or through the HTTP service on a new thread.
 */
package com.qihoo.jplayer;

import com.telterio.d3.data.Camera;
import com.telterio.d3.net.TelterioHttpApi;

import org.json.JSONException;
import org.json.JSONObject;

public class JPlayer {
	
	static {
		// The static block runs once when the class loads, so the native methods are bound before
		// the constructor calls init.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("jplayer");
		System.loadLibrary("playerjni");
	}

	private Camera mCamera;
	
	private PlayerCallback mCallback;

	private String mQid;
	private String mSid;
	private String mSn;
	private String mVip;
	private int mVport;
	private String mLip;
	private int mLport;
	
	
	private JPlayerStateChangeListener listener;
	/**
	 * Only pause sets this and only resume clears it, so a resume without an earlier pause does
	 * nothing.
	 */
	private boolean mPaused = false;
	
	public JPlayer(Camera camera,PlayerCallback callback) {
		mCamera = camera;
		mCallback = callback;
		init(mCallback);
	}
	
	public JPlayerStateChangeListener getJPlayerStateChangeListening() {
        return listener;
    }
	
	public void setJPlayerStateChangeListening(JPlayerStateChangeListener listener){
		this.listener = listener;
	}
	
	/**
	 * Closes only the given stream id; resume later reopens from the saved openPlayer arguments,
	 * not from this id.
	 */
	public void pause(int playid) {
		mPaused = true;
		closePlayer(playid);
		if(listener != null){
    		listener.onPause();
    	}
	}

	public void resume() {
		if (mPaused) {
			// Reports a disconnection to the callback with play id 0 before reopening; the flag is
			// cleared first, so a second resume call is a no-op.
			mCallback.onPlayerMsg(0,
							PlayerCallback.JPLAYER_MSG_DISCONNECTION, 0);
			mPaused = false;
			// If openPlayer was never called, these fields are still null and 0 when passed to
			// native open.
			openPlayer(mQid, mSid, mSn, mVip, mVport, mLip,
					mLport);
			if(listener != null){
	    		listener.onResume();
	    	}
		}
	}
	
	
	public void openPlayer(String qid, String sid, String sn, String vip, int vport, String lip, int lport){
		// The fields are stored before the native open so that resume can repeat the same open
		// after a pause.
		this.mQid = qid;
		this.mSid = sid;
		this.mSn = sn;
		this.mVip = vip;
		this.mVport = vport;
		this.mLip = lip;
		this.mLport = lport;
		open(qid, sid, sn, vip, vport, lip, lport);
		if(listener != null){
    		listener.onOpenPlayer();
    	}
	}
	
	public void closePlayer(int streamId){
		close(streamId);
		if(listener != null){
    		listener.onClosePlayer();
    	}
	}
	
	public void talkBack(final int playerId, final long streamType, final int cameraid, final boolean first, final byte[] data, final int length, final long timesp){
		// Sent on the caller's thread, in order, before the caller reuses data.
		sendStream(playerId, streamType, cameraid, first, data, length, timesp);
	}
	
	/**
	 * Builds a setDevice command carrying the push-talk key, a 1 or 0 value and the camera SN, and
	 * sends it as a JSON string over the native channel of playerid; a JSON error is only printed.
	 */
	public void setTalk(int playerid, boolean isOn) {
		JSONObject msg = new JSONObject();
		try {
			msg.put("command", "setDevice");
			msg.put("key", TelterioHttpApi.COMMAND[TelterioHttpApi.CMD_SETTING_PUSHTALK]);
			msg.put("value", isOn ? 1 : 0);
			msg.put("sn", mCamera.getSN());
			
			String message = msg.toString();
			sendMessage(playerid, message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same push-talk setting through the HTTP service, adding the camera's internal IP
	 * under "Goto". The request runs on a new thread, so this returns at once, and errors inside
	 * that thread are not caught here.
	 */
	public void setTalk(TelterioHttpApi service, boolean isOn) {
		try {
			final JSONObject json = new JSONObject();
			json.put("key", TelterioHttpApi.COMMAND[TelterioHttpApi.CMD_SETTING_PUSHTALK]);
			json.put("value", isOn ? 1 : 0);
			json.put("sn", mCamera.getSN());
			json.put("Goto", mCamera.getInt32InternalIp());
			new Thread() {
				public void run() {
					service.doSetDevice(json);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setAudioEncoder(int playerid, int samplerate, int bitrate) {
		// The channel count is fixed at 1, and the bitrate goes into the native parameter named
		// cache.
		int channelconfig = 1;
		setAudioEncode(playerid, samplerate, channelconfig, bitrate);
	}

	private native int init(PlayerCallback callback);

	private native void open(String qid, String sid, String sn, String vip,
			int vport, String lip, int lport);

	private native void close(int playid);

	public native void startLive(int playid);
	
	public native void setMute(int playid, boolean mute);

	public native void startRecord(int playid, long startTime);
	
	public native boolean snapshot(int playid, String sPictureFile);
	
	public native RecordItem[] queryRecord(int playid, int n, long time);

	public native long getPlayPos(int playid);

	public native int setPlayPos(int playid, long playPos);

	private native void setAudioEncode(int playid, int samplerate, int channels,
			int cache);

	private native void setAudioDecode(int playid, int samplerate, int channels);

	private native void sendMessage(int playid, String msg);

	private native void sendStream(int playid,long streamType,int cameraid,boolean first,byte[] buf,int length,long time);


}
