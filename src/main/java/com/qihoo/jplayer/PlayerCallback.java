/*
 * Receives native player events, coded with the constants declared below.
 */
package com.qihoo.jplayer;

public interface PlayerCallback {
	/**
	 * Zero and positive codes mean normal progress; the negative codes from -987 to -1001 report
	 * query results, stream errors and failures.
	 */
	static public final int JPLAYER_MSG_NORMAL = 0;
	static public final int JPLAYER_MSG_OPEN_SUCCESS = 1;

	static public final int JPLAYER_MSG_QUERY_ERROR = -989;
	static public final int JPLAYER_MSG_QUERY_EMPTY = -988;
	static public final int JPLAYER_MSG_VIDEO_IS_READY = -987;


	static public final int JPLAYER_MSG_INVALID_ARG = -990;
	static public final int JPLAYER_MSG_STREAM_CLOSED = -991;
	static public final int JPLAYER_MSG_ENDSTREAM = -992;
	static public final int JPLAYER_MSG_SESSION_OVERDUE = -993;
	static public final int JPLAYER_MSG_PUBLISHER_OFFLINE = -994;
	static public final int JPLAYER_MSG_PUBLISHER_ONLINE = -995;
	static public final int JPLAYER_MSG_SUBSCRIBE_FAILED = -996;
	static public final int JPLAYER_MSG_CONNECT_FAILED = -997;
	static public final int JPLAYER_MSG_DISCONNECTION = -998;
	static public final int JPLAYER_MSG_OPEN_DECODER_FAIL = -999;
	static public final int JPLAYER_MSG_AUTH_FAIL = -1000;
	
	static public final int JPLAYER_MSG_NO_INIT_FAIL = -1001;

	/**
	 * msgid is one of the constants here; JPlayer.resume itself sends DISCONNECTION with playid 0
	 * and subid 0.
	 */
	public void onPlayerMsg(int playid, int msgid, int subid);

	/**
	 * Reports the frame rate, the picture size and two rate values for one play id.
	 */
	public void onUpdateStatus(int playid, int fps, int width, int height,
			int kpbs, int vpbs);
}
