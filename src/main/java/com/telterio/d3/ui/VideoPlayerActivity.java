/*
 * Shows one camera's video: the camera and a public flag come from the launching intent, a JPlayer
 * is built, and after an optional firmware check the HTTP API is asked for a relay whose addresses
 * the player then opens. Player callbacks are forwarded as messages to mHandler, which alone moves
 * the connection state (mConnState), the player id and the buffering flag. updateUIState then maps
 * that state onto the loading, retry, error and offline views and the control buttons. One
 * Runnable serves as the connect timeout: it is posted after each open or start step and removed
 * by each callback handled while not OFFLINE, so TIME_OUT ms of silence becomes a connect-failed
 * event. Talkback, mute, snapshot and resolution changes act on mPlayerId, which is 0 until open
 * success and again after stopPlayer.
 */
package com.telterio.d3.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telterio.d3.CamApplication;
import com.telterio.d3.ForceFWUpdateCallBack;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Head;
import com.telterio.d3.data.Relay;
import com.telterio.d3.media.AudioTalkback;
import com.telterio.d3.net.TelterioHttpApi;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.ShowToastUtil;
import com.telterio.d3.utils.UpgradeDialogUtil;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.telterio.d3.widget.TimeLineView;
import com.qihoo.jia.R;
import com.qihoo.jplayer.GL2PlayerView;
import com.qihoo.jplayer.JPlayer;
import com.qihoo.jplayer.PlayerCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ForceFWUpdateCallBack so a cancelled forced firmware update finishes this screen. The
 * lint suppression covers the anonymous Handler subclass mHandler, which keeps a reference to the
 * activity.
 */
@SuppressLint("HandlerLeak")
public class VideoPlayerActivity extends AppBaseActivity implements
		ForceFWUpdateCallBack {
	private static final String TAG = "VideoPlayerActivity";

	/**
	 * Message codes for mHandler: talkback volume level, player state callback (arg1 is the
	 * callback code, arg2 the player id), and data-rate refresh.
	 */
	private static final int MSG_UPDATE_VOLUME = 0;
	private static final int MSG_PLAYER_STATE_CALLBACK = 1;
	private static final int MSG_PLAYER_DATA_STATUS = 2;

	private static final boolean USE_HTTP_SEND_MSG = true;
	private static final boolean ENABLE_RECORD = false;
	private static final boolean ENABLE_SCREENSHOT = true;
	
	/**
	 * Delay in milliseconds, 10 seconds, before mReconnectTimeoutTask reports
	 * JPLAYER_MSG_CONNECT_FAILED.
	 */
	private static final int TIME_OUT = 10000;

	private Camera mCamera;
	/**
	 * Public mode asks for the relay through doCommonPlay instead of doPlaySetup, skips the
	 * firmware check and hides the quality button and bottom bar.
	 */
	private boolean mIsPublic = false;

	private TextView mCameraNameText;
	private TextView mCameraDescText;
	private TextView mVideoErrorInfo;
	
	private TextView mPlayerDataStatusInfo;

	private JPlayer mVideoPlayer;
	private GL2PlayerView mVideoSurface;
	private AudioTalkback mAudioTalkback;

	private View mVideoFrame;
	private View mBottomBar; // bottom controll bar
	private TimeLineView mTimeLineView; // timeline view
	private View mMuteBtn;
	private View mQualityBtn;
	private View mOverlay;

	private View mFullscreenBtn;

	private View mSnapshotBtn;

	private View mVideoRetryView;
	private View mVideoRetryBtn;

	private View mVideoErrorView;
	private View mVideoCameraOfflineView;
	private View mVideoLoadingView;

	private AccUtil mAccUtil;

	/**
	 * Set by initVideoView from the screen size and mWHRatio; a 1080-pixel-wide portrait screen
	 * gives 1080 x 607, since 1080 / 1.777… = 607.5 truncates to 607.
	 */
	private int mVideoSurfaceWidth;
	private int mVideoSurfaceHeight;
	private float mWHRatio = 16.0f / 9.0f;

	private Button mTalkbackBtn;
	private TextView mPushTalkConnectingLabel;

	/**
	 * Starts muted. startTalking forces it to true and stopTalking forces it to false, so a mute
	 * choice made before a talk session is not kept after it.
	 */
	private boolean mMuted = true;
	/**
	 * True when the resolution is 0; ChangeResolutionTask sends 0 for high and 1 for low.
	 */
	private boolean mHighQuality = true;
	/**
	 * Sent as mode 0 (live) or 1 (record) in the relay request, and picks startPlayer or
	 * startRecord after open success.
	 */
	private boolean mVideoModeLive = true;
	/**
	 * Set by startPlayer and startRecord, cleared by JPLAYER_MSG_VIDEO_IS_READY; while CONNECTED
	 * and true, the loading view stays up and talkback is hidden.
	 */
	private boolean mBuffering = true;
	/**
	 * True only after JPLAYER_MSG_OPEN_SUCCESS; it also decides whether onBackPressed saves a
	 * thumbnail, and offline or failure callbacks clear it.
	 */
	private boolean mNeedResume = false;

	private PopupWindow mQualityPopup;
	
	// Error dialog
	private CamAlertDialog mErrorDialog;
	/**
	 * Once the user cancels the error dialog, later failures don't reopen it; connectToRelay
	 * clears the flag so a new attempt can show errors again.
	 */
	private boolean mErrorDialogCancelled = false;

	private View mSwitchModeBtn;
	private TextView mSwitchModeText;
	private TextView mVideoModeText;

	private RatingBar mVoiceIndicator;
	
	private CamApplication mCamApplication;
	
	/**
	 * Player id from JPLAYER_MSG_OPEN_SUCCESS (message arg2). stopPlayer only closes ids above 0
	 * and then resets it to 0.
	 */
	private int mPlayerId = 0;
	/**
	 * While true, updateControlBtnsState disables mute, snapshot and quality.
	 */
	private boolean mIsTalking = false;
	
	/**
	 * Relay reply from the last AuthTask; written in doInBackground and read afterwards on the
	 * main thread by onPostExecute, startPlayer and startRecord.
	 */
	private Relay mRelay = null;

	/**
	 * UNKNOWN is only the initial value and shows the same views as CONNECTING apart from the mode
	 * button. OFFLINE makes mHandler drop every player callback until a retry sets CONNECTING.
	 */
	private enum ConnState {
		UNKNOWN, CONNECTED, CONNECTING, DISCONNECT, OFFLINE
	}
	ConnState mConnState = ConnState.UNKNOWN;
	
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Written by onUpdateStatus and read by updatePlayerDataStatus through mHandler. mDataSpeed is
	 * (vbps + abps) / 1024 in integer math, e.g. 300000 + 32000 gives 324.
	 */
	private long mAfps = 0;
	private long mVfps = 0;
	private int mDataSpeed = 0;
	
	/**
	 * Asks the server for a relay for this camera and opens the player on it. onPreExecute shows
	 * CONNECTING, doInBackground returns 0 or an error code, and onPostExecute either shows the
	 * failure or opens the player and arms the timeout.
	 */
	class AuthTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Keeps the server's message when the relay reply has a nonzero code; getErrorMsg's
		 * default branch reads it.
		 */
		String msg = getString(R.string.error_unknown);

		@Override
		protected void onPreExecute() {
			mConnState = ConnState.CONNECTING;
			updateUIState();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Request body: camera serial, mode 0 or 1, and the camera's internal IP as a 32-bit
			// int under "Goto".
			JSONObject req = new JSONObject();
			int ret = 0;
			try {
				req.put("sn", mCamera.getSN());
				req.put("mode", mVideoModeLive ? 0 : 1);
				req.put("Goto", mCamera.getInt32InternalIp());
			} catch (JSONException e) {
				e.printStackTrace();
				// -2 means the request body could not be built.
				return -2;
			}
			if (mIsPublic) {
				mRelay = mHttpApi.doCommonPlay(req);
			} else {
				mRelay = mHttpApi.doPlaySetup(req);	
			}
			// Results: -4 for no reply, the server's own code when nonzero, -6 when the reply
			// lacks vip or lip, and 0 when both addresses are present.
			if (mRelay == null) {
				ret = -4;
			} else {
				ret = mRelay.getErrorCode();
				if (ret != 0) {
					msg = mRelay.getErrorMsg();
				} else if (mRelay.getVip() == null || mRelay.getLip() == null) {
					ret = -6;
				} else {
					Log.d(TAG, "----- vip:" + mRelay.getVip() + ", lip:" + mRelay.getLip());
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			if (result != 0) {
				// Server code 441 is routed through the handler as JPLAYER_MSG_PUBLISHER_OFFLINE, so it gets the same
				// offline dialog and state as a player-reported offline camera.
				if(result == 441){
					Message msg =  mHandler.obtainMessage(MSG_PLAYER_STATE_CALLBACK);
					msg.arg1 = PlayerCallback.JPLAYER_MSG_PUBLISHER_OFFLINE;
					msg.sendToTarget();
				}else{
					// Other failures only show the retry view; no dialog is raised from here.
					mConnState = ConnState.DISCONNECT;
					updateUIState();
				}
			} else {
				// Closes any earlier player before opening a new one, so a retry never leaves two
				// sessions open. The new player id arrives later with JPLAYER_MSG_OPEN_SUCCESS.
				stopPlayer();
				// A relay resolution of 0 counts as high quality.
				mHighQuality = mRelay.getResolution() == 0;
				// Passes account id, session id and serial with both address pairs from the reply,
				// vip/vport and lip/lport.
				mVideoPlayer.openPlayer(mAccUtil.getQID(), mAccUtil.getSessionId(), mCamera.getSN(), mRelay.getVip(), mRelay.getVport(), mRelay.getLip(), mRelay.getLport());
				// Report a connect failure if no player callback arrives in time
				mHandler.postDelayed(mReconnectTimeoutTask, TIME_OUT);
			}
		}

		/**
		 * Maps a doInBackground result to user text; server codes fall to the default branch,
		 * which uses the server's text or the unknown-error string when that is null or empty.
		 */
		private String getErrorMsg(int ret) {
			switch (ret) {
			case -2:
				return getString(R.string.error_unknown);
			case -4:
				return getString(R.string.error_server);
			case -6:
				return getString(R.string.error_unknown);
			default:
				return (msg == null || msg.length() == 0) ? getString(R.string.error_unknown) : msg;
			}
		}
	}

	private boolean isErrorDialogShowing() {
		return mErrorDialog != null && mErrorDialog.isShowing();
	}
	
	private void hideErrorDialog() {
		if (isErrorDialogShowing()) {
			mErrorDialog.dismiss();
		}
	}
	
	/**
	 * Shows at most one non-cancelable error dialog. It returns without showing when the video
	 * frame has no window token, when one is already up, or after the user cancelled until
	 * connectToRelay clears that flag. Retry reconnects; cancel records the choice and switches to
	 * DISCONNECT so the retry view appears.
	 */
	private void showErrorDialog(String msg) {
		if (mVideoFrame.getWindowToken() == null || isErrorDialogShowing() || mErrorDialogCancelled) {
			return;
		}
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(VideoPlayerActivity.this);
		builder.setIsError(true);
		builder.setCancelable(false);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.retry,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						connectToRelay();
					}
				});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mErrorDialogCancelled = true;
				mConnState = ConnState.DISCONNECT;
				updateUIState();
			}
		});
		mErrorDialog = builder.show();
	}
	
	/**
	 * Creates the talkback helper, then reaches connectToRelay directly in public mode or via the
	 * firmware check. There the relay connect runs when no upgrade dialog is shown, when the shown
	 * one is not forced, or when the user takes the negative button.
	 */
	private void connectToServer() {
		mAudioTalkback = new AudioTalkback(mVideoPlayer, mVolumeListener);
		if (mIsPublic) {
			connectToRelay();
		} else {
			UpgradeDialogUtil upgrade = new UpgradeDialogUtil(this, mCamera, false);
			upgrade.setFirmwareListener(new UpgradeDialogUtil.FirmwareListener() {
				
				@Override
				public void onResult(boolean isShowing, boolean isForce) {
					if (!isForce || !isShowing) {
						connectToRelay();
					}
				}
			});
			upgrade.setNegativeListener(new DialogActivity.NegativeListener() {
				
				@Override
				public void onNegativeClick() {
					connectToRelay();
				}
			});
			upgrade.checkFirmwareUpgrade();
		}
	}

	/**
	 * Without a camera extra the activity finishes at once and builds no view or player. The
	 * player is built before initView so initMuteBtn can pass the mute flag to it, and views exist
	 * before connectToServer, whose AuthTask.onPreExecute calls updateUIState.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mIsPublic  = getIntent().getBooleanExtra("public", false);
		mCamera = (Camera) getIntent().getSerializableExtra("camera");
		if (mCamera == null) {
			finish();
		} else {
			mCamApplication = (CamApplication) getApplication();
			
			// Hardware volume keys adjust STREAM_MUSIC while this activity is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mAccUtil = AccUtil.getInstance(this);

			mVideoPlayer = new JPlayer(mCamera, mPlayerCallback);

			initView();
			
			connectToServer();
		}
	}

	/**
	 * Reinflates the layout for the new orientation, replacing every view field and listener while
	 * keeping the connection fields, which the init methods and updateUIState reapply.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initView();
		updateQualityState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A screen-bright wake lock is held while the activity is resumed; onPause releases it.
		acquireWakeLock();
		// Only a player that reported open success (JPLAYER_MSG_OPEN_SUCCESS) gets resumed.
		if (mNeedResume) {
			mNeedResume = false;
			mVideoPlayer.resume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cancels the pending timeout so it can't fail the session while stopped, ends any talk
		// session and pauses the current player. mNeedResume is left set so onResume can resume
		// it.
		mHandler.removeCallbacks(mReconnectTimeoutTask);
		
		stopTalking();
		mVideoPlayer.pause(mPlayerId);
	}

	@Override
	protected void onDestroy() {
		// Closes the player session if one is open.
		stopPlayer();
		super.onDestroy();
	}
	
	/**
	 * Init layouts
	 */
	private void initView() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Landscape hides the status bar; portrait clears the fullscreen flag again.
		if (!isPortrait()) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setAttributes(attrs);
		setContentView(R.layout.activity_video);

		// Name and description views exist only in the portrait layout. Each text gets a tag
		// prefix in 0xFF787878, and the description goes through ellipsizeString with a limit of
		// 3.
		if (isPortrait()) {
			mCameraNameText = (TextView) findViewById(R.id.video_camera_name);
			mCameraDescText = (TextView) findViewById(R.id.video_camera_desc);

			String nameTag = getString(R.string.video_camera_name_tag);
			String descTag = getString(R.string.video_camera_desc_tag);
			mCameraNameText.setText(Utils.makeTextWithTag(nameTag, 0xFF787878, mCamera.getTitle()));
			SpannableStringBuilder camDesc = Utils.makeTextWithTag(descTag, 0xFF787878, mCamera.getDescription());
			mCameraDescText.setText(camDesc);
			Utils.ellipsizeString(camDesc, mCameraDescText, 3);
		}
		setTitle(mCamera.getTitle());
		
		mPlayerDataStatusInfo = ((TextView) findViewById(R.id.player_data_status));
		// Shows the "--KB/s" placeholder until the next status update.
		clearPlayerDataStatus();

		mBottomBar = findViewById(R.id.bottom_bar);
		initErrorInfoView();
		initTalkbackBtn();
		mVideoLoadingView = findViewById(R.id.video_loading_view);
		// Hidden here; updateUIState later in this method sets it for the current state.
		mVideoLoadingView.setVisibility(View.GONE);
		mTimeLineView = (TimeLineView) findViewById(R.id.timeLineView);
		initVideoView();

		initModeBtn();

		initMuteBtn();

		initSnapshotBtn();

		initQualityBtn();

		initFullscreenBtn();

		initQualityPopup();
		
		// Reapplies the current connection state to the fresh views, so a rotation mid-connection
		// shows the same status.
		updateUIState();

		setPublicView();

		mVideoFrame = findViewById(R.id.video_frame);
		mOverlay = findViewById(R.id.overlay_layout);
		mOverlay.setVisibility(View.VISIBLE);
		// In landscape a tap on the video fades the control overlay in or out; in portrait the
		// overlay stays visible and taps do nothing.
		if (!isPortrait()) {
		    mVideoFrame.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		            Animation anim;
		            if (mOverlay.getVisibility() == View.GONE ) {
		                mOverlay.setVisibility(View.VISIBLE);
		                anim = AnimationUtils.loadAnimation(VideoPlayerActivity.this, android.R.anim.fade_in);
		            } else {
		                mOverlay.setVisibility(View.GONE);
		                anim = AnimationUtils.loadAnimation(VideoPlayerActivity.this, android.R.anim.fade_out);
		            }
		            mOverlay.startAnimation(anim);
		        }
		    });
		} else {
		    mVideoFrame.setOnClickListener(null);
		}
	}
	
	/**
	 * Portrait writes the title into the common title bar; landscape writes it with a " - " prefix
	 * into camera_title_text and hides that view.
	 */
	private void setTitle(String title) {
		if (isPortrait()) {
			TextView tv = (TextView) findViewById(R.id.common_title_text);
			tv.setText(title);
		} else {
			TextView tv = (TextView) findViewById(R.id.camera_title_text);
			tv.setText(" - " +title);
			tv.setVisibility(View.GONE);
		}
	}

	private void initErrorInfoView() {
		mVideoRetryView = findViewById(R.id.video_retry_view);

		// Same path as the error dialog's retry: a fresh relay request through connectToRelay.
		mVideoRetryBtn = findViewById(R.id.video_retry_btn);
		mVideoRetryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectToRelay();
			}
		});

		mVideoErrorView = findViewById(R.id.video_error_view);
		mVideoErrorInfo = (TextView) findViewById(R.id.video_error_info);

		mVideoCameraOfflineView = findViewById(R.id.video_camera_offline_view);

	}

	private void initTalkbackBtn() {
		mTalkbackBtn = (Button) findViewById(R.id.push_talk_btn);
		mVoiceIndicator = (RatingBar) findViewById(R.id.voice_indicator);
		mPushTalkConnectingLabel = (TextView) findViewById(R.id.talk_connecting_label);
		
		// Push-to-talk: press starts a talk session and release ends it. Touches on a disabled
		// button are consumed; otherwise false is returned so the button keeps its normal press
		// handling.
		mTalkbackBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				if (!mTalkbackBtn.isEnabled()) {
					consumed = true;
				} else switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startTalking();
					break;
				case MotionEvent.ACTION_UP:
					stopTalking();
					break;
				}
				return consumed;
			}
		});
	}
	
	/**
	 * Mutes playback and disables the other controls for the session, then starts AudioTalkback
	 * with the HTTP API and the current player id; its levels come back through mVolumeListener.
	 */
	private void startTalking() {
		mVoiceIndicator.setVisibility(View.VISIBLE);
		mTalkbackBtn.setText(R.string.stop_talkback);
		mMuted = true;
		mIsTalking = true;
		updateMuteState();
		updateControlBtnsState(mConnState);
		mAudioTalkback.start(mHttpApi, mPlayerId);
	}
	
	/**
	 * Runs on button release, in onStop and in gameOver, even with no active talk;
	 * AudioTalkback.stop runs only if a session was started.
	 */
	private void stopTalking() {
		mVoiceIndicator.setVisibility(View.INVISIBLE);
		if (mIsTalking) {
			if (mAudioTalkback != null) {
				mAudioTalkback.stop(mHttpApi);
			}
			mIsTalking = false;
		}
		// Always unmutes on the way out, whatever the mute button showed before talking.
		mMuted = false;
		updateMuteState();
		updateControlBtnsState(mConnState);
		// The button stays disabled for 500 ms, so a new press in that window is consumed;
		// mEnableTalkbackTask then re-enables it and restores its label.
		mTalkbackBtn.setEnabled(false);
		mHandler.postDelayed(mEnableTalkbackTask, 500L);
	}
	
	private void initModeBtn() {
		mSwitchModeBtn = findViewById(R.id.switch_mode_btn);
		mSwitchModeText = (TextView) findViewById(R.id.switch_mode_text);
		mVideoModeText = (TextView) findViewById(R.id.mode_text);
		// A click toggles live and record, relabels the views through updateVideoMode and calls
		// startRecord. Setup then hides the button in public and private mode alike.
		mSwitchModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVideoModeLive = !mVideoModeLive;
				updateVideoMode();
				startRecord();
			}
		});
		updateVideoMode();
		mSwitchModeBtn.setVisibility(View.GONE);
		if (mIsPublic) {
			mSwitchModeBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * snapshot button
	 */
	private void initSnapshotBtn() {
		mSnapshotBtn = findViewById(R.id.snapshot_btn);
		// Writes a .bmp named by the current time in milliseconds into the application's snapshot
		// directory; only on success is the path handed to saveSnapshot and the saved toast shown.
		mSnapshotBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String snapPath =  mCamApplication.getSnapshot().getAbsolutePath() + "/" + System.currentTimeMillis() + ".bmp";
				boolean success = mVideoPlayer.snapshot(mPlayerId, snapPath);
				if (success) {
					mCamApplication.saveSnapshot(snapPath);
					ShowToastUtil.showToast(VideoPlayerActivity.this, R.string.notice_video_snapshot_saved);
				} else {
					ShowToastUtil.showToast(VideoPlayerActivity.this, R.string.notice_video_snapshot_failed);
				}
			}
		});
	}

	/**
	 * quality button
	 */
	private void initQualityBtn() {
		mQualityBtn = findViewById(R.id.quality_btn);
		updateQualityState();
		mQualityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleQualityBtn();
			}
		});
	}

	/**
	 * mute button
	 */
	private void initMuteBtn() {
		mMuteBtn = findViewById(R.id.mute_btn);
		mMuteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMute();
			}
		});
		updateMuteState();
	}

	/**
	 * Posts each level through mHandler so the rating bar is updated on the handler's thread,
	 * whatever thread AudioTalkback calls from.
	 */
	private AudioTalkback.VolumeListener mVolumeListener = new AudioTalkback.VolumeListener() {
		@Override
		public void onUpdateVolume(int volume) {
			Message msg = mHandler.obtainMessage(MSG_UPDATE_VOLUME);
			msg.arg1 = volume;
			msg.sendToTarget();
		}
	};

	/**
	 * fullscreen button
	 */
	private void initFullscreenBtn() {
		mFullscreenBtn = findViewById(R.id.fullscreen_btn);
		mFullscreenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed first so no popup from the old layout stays open after
				// initView replaces mQualityPopup.
				if (mQualityPopup.isShowing()) {
					mQualityPopup.dismiss();
				}
				if (isPortrait()) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
		    }
		});
	}

	/**
	 * video view
	 */
	private void initVideoView() {
		// Fits a 16:9 box to the screen: full width first, and if that is too tall, full height
		// with scaled width. A 2340 x 1080 landscape screen gives 2340 / 1.777 = 1316 > 1080, so
		// height becomes 1080 and width 1080 × 1.777 = 1920.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// resize video view
		mVideoSurfaceWidth = width;
		mVideoSurfaceHeight = (int) (width / mWHRatio);
		if (mVideoSurfaceHeight > height) {
			mVideoSurfaceHeight = height;
			mVideoSurfaceWidth = (int) (height * mWHRatio);
		}
		
		mVideoSurface = (GL2PlayerView) findViewById(R.id.video_view);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mVideoSurfaceWidth, mVideoSurfaceHeight);
		mVideoSurface.setLayoutParams(lp);
	}

	private void setPublicView() {
		if (mIsPublic) {
			mQualityBtn.setVisibility(View.GONE);
			mBottomBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Back button clicked
	 */
	@Override
	public void onBack(View view) {
		// The title bar's back button takes the same path as the system back key.
		onBackPressed();
	}

	/**
	 * In landscape, back only returns to portrait. In portrait, when a player had opened, the
	 * current frame is saved as the camera's thumbnail .bmp, with any old file deleted first and
	 * the file at that path deleted if snapshot reports failure, then the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		if (!isPortrait()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (mNeedResume) {
				String path = Utils.getThumbPath(mCamera.getSN(), this, ".bmp");
				if ((new File(path)).exists()) {
					new File(path).delete();
				}
				if (!mVideoPlayer.snapshot(mPlayerId, path)) {
					if ((new File(path)).exists()) {
						new File(path).delete();
					}
				}
			}
			finish();
		}
	}

	@Override
	protected void gameOver() {
		stopTalking();
		stopPlayer();
	}

	private void toggleMute() {
		mMuted = !mMuted;
		updateMuteState();
	}

	/**
	 * Both quality buttons share mQualityChangeListener. The popup is focusable and
	 * outside-touchable so a tap outside dismisses it, and a background is set because older
	 * PopupWindow versions need one before outside touches dismiss it.
	 */
	private void initQualityPopup() {
		View content = getLayoutInflater().inflate(
				R.layout.item_video_quality_popup, null);

		// init popup
		mQualityPopup = new PopupWindow(content, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
		mQualityPopup.setFocusable(true);
		mQualityPopup.setOutsideTouchable(true);
		mQualityPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

		View highQualityBtn = content.findViewById(R.id.high_quality_btn);
		highQualityBtn.setOnClickListener(mQualityChangeListener);

		View lowQualityBtn = content.findViewById(R.id.low_quality_btn);
		lowQualityBtn.setOnClickListener(mQualityChangeListener);
	}

	private void toggleQualityBtn() {
		if (!mQualityPopup.isShowing()) {
			View content = mQualityPopup.getContentView();
			int[] loc = new int[2];
			content.getLocationOnScreen(loc);
			// measure(0, 0) uses UNSPECIFIED specs, so the content has a measured size before it
			// is first shown.
			content.measure(0, 0);
			// Centers the popup on the button: a 120 px button and 200 px content give popupX =
			// (120 − 200) / 2 = −40.
			int popupX = (mQualityBtn.getWidth() - content.getMeasuredWidth()) / 2;
			if (isPortrait()) {
				// Show the popup above the quality button
				int popupHeight = mQualityPopup.getContentView().getMeasuredHeight();
				Log.d(TAG, "popup height = " + popupHeight);
				// A negative y offset of button height plus popup height places the popup above
				// the button; landscape leaves it below.
				mQualityPopup.showAsDropDown(mQualityBtn, popupX, -mQualityBtn.getHeight() - popupHeight);
			} else {
				mQualityPopup.showAsDropDown(mQualityBtn, popupX, 0);
			}
		} else {
			mQualityPopup.dismiss();
		}
	}

	private View.OnClickListener mQualityChangeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mQualityPopup.isShowing()) {
				mQualityPopup.dismiss();
			}
			// A choice equal to the current quality does nothing; otherwise 0 for high or 1 for
			// low goes to ChangeResolutionTask.
			if ((v.getId() == R.id.high_quality_btn && mHighQuality)
					|| (v.getId() == R.id.low_quality_btn && !mHighQuality)) {
				return;
			}
			new ChangeResolutionTask().execute((v.getId() == R.id.high_quality_btn) ? 0 : 1);
		}
	};

	private boolean isPortrait() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * Update mute button's state and enable or disable audio
	 */
	private void updateMuteState() {
		// The flag goes to the player for mPlayerId, which is 0 before open success.
		mMuteBtn.setSelected(mMuted);
		if (mVideoPlayer != null) {
			mVideoPlayer.setMute(mPlayerId, mMuted);
		}
	}

	/**
	 * set quality button state
	 */
	private void updateQualityState() {
		// Selected means low quality.
		mQualityBtn.setSelected(!mHighQuality);
	}

	private void updateVideoMode() {
		mSwitchModeBtn.setSelected(mVideoModeLive);
		mSwitchModeText.setText(mVideoModeLive ? R.string.switch_to_record : R.string.switch_to_live);
		mVideoModeText.setText(mVideoModeLive ? R.string.live_stream : R.string.record_stream);
		// In portrait, record mode shows the timeline and hides the bottom bar; live mode hides
		// the timeline and shows the bar unless public. Landscape leaves both as they are.
		if (isPortrait()) {
			if (!mVideoModeLive) {
				mTimeLineView.setVisibility(View.VISIBLE);
				mBottomBar.setVisibility(View.GONE);
			} else {
				mTimeLineView.setVisibility(View.GONE);
				if (!mIsPublic) {
					mBottomBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void updateControlBtnsState(ConnState connState) {
		// Mute, snapshot and quality work only while CONNECTED and not talking; updateUIState
		// handles the talk button itself.
		boolean enableControlBtns = (connState == ConnState.CONNECTED) && !mIsTalking;
		mMuteBtn.setEnabled(enableControlBtns);
		mSnapshotBtn.setEnabled(enableControlBtns);
		mQualityBtn.setEnabled(enableControlBtns);
	}
	
	private void updatePlayerDataStatus() {
		mPlayerDataStatusInfo.setText(mDataSpeed + "KB/s");
		// The text colour follows the video frame rate through getDataStatusColor.
		mPlayerDataStatusInfo.setTextColor(getDataStatusColor(mVfps));
	}
	
	private void updateUIState() {
		// Builds the status views from mConnState, and from mBuffering when connected; call it
		// after changing either so the screen matches.
		Log.d(TAG, "----- Current state: " + mConnState);
		
		if (mConnState != ConnState.CONNECTED) {
			mVoiceIndicator.setVisibility(View.INVISIBLE);
		}
		
		updateControlBtnsState(mConnState);
		if (mConnState == ConnState.CONNECTED) {
			// Connected but still buffering keeps the loading view and hides talkback. Callback
			// JPLAYER_MSG_VIDEO_IS_READY clears buffering.
			mTalkbackBtn.setVisibility(mBuffering ? View.INVISIBLE : View.VISIBLE);
			mPushTalkConnectingLabel.setVisibility(mBuffering ? View.VISIBLE : View.INVISIBLE);
			mVideoLoadingView.setVisibility(mBuffering ? View.VISIBLE : View.GONE);
			mVideoRetryView.setVisibility(View.GONE);
			mVideoErrorView.setVisibility(View.GONE);
			mVideoCameraOfflineView.setVisibility(View.GONE);
		} else if (mConnState == ConnState.CONNECTING) {
			mSwitchModeBtn.setVisibility(View.GONE);
			mTalkbackBtn.setVisibility(View.INVISIBLE);
			mPushTalkConnectingLabel.setVisibility(View.VISIBLE);
			mPushTalkConnectingLabel.setText(R.string.relay_connecting);
			mVideoLoadingView.setVisibility(View.VISIBLE);
			mVideoRetryView.setVisibility(View.GONE);
			mVideoErrorView.setVisibility(View.GONE);
			mVideoCameraOfflineView.setVisibility(View.GONE);
			clearPlayerDataStatus();
		} else if (mConnState == ConnState.DISCONNECT) {
			mTalkbackBtn.setVisibility(View.INVISIBLE);
			mPushTalkConnectingLabel.setVisibility(View.VISIBLE);
			mPushTalkConnectingLabel.setText(R.string.relay_disconnect);
			mVideoLoadingView.setVisibility(View.GONE);
			mVideoRetryView.setVisibility(View.VISIBLE);
			mVideoCameraOfflineView.setVisibility(View.GONE);
			clearPlayerDataStatus();
		} else if (mConnState == ConnState.OFFLINE) {
			mTalkbackBtn.setVisibility(View.INVISIBLE);
			mPushTalkConnectingLabel.setVisibility(View.VISIBLE);
			mPushTalkConnectingLabel.setText(R.string.relay_disconnect);
			mVideoLoadingView.setVisibility(View.GONE);
			mVideoRetryView.setVisibility(View.GONE);
			mVideoErrorView.setVisibility(View.GONE);
			mVideoCameraOfflineView.setVisibility(View.VISIBLE);
			clearPlayerDataStatus();
		} else {
			mTalkbackBtn.setVisibility(View.INVISIBLE);
			mPushTalkConnectingLabel.setVisibility(View.VISIBLE);
			mPushTalkConnectingLabel.setText(R.string.relay_connecting);
			mVideoLoadingView.setVisibility(View.VISIBLE);
			mVideoRetryView.setVisibility(View.GONE);
			mVideoErrorView.setVisibility(View.GONE);
			mVideoCameraOfflineView.setVisibility(View.GONE);
			clearPlayerDataStatus();
		}
	}
	
	private void clearPlayerDataStatus() {
		mPlayerDataStatusInfo.setText("--KB/s");
	}

	/**
	 * Created on the activity's thread, so messages run there; it is the only place player
	 * callbacks change connection state.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAYER_STATE_CALLBACK:
				if (mConnState == ConnState.OFFLINE) {
					// DON'T handle any events if peer is off line 
					break;
				}
				int callback = msg.arg1;
				dumpCallback(callback);
				mHandler.removeCallbacks(mReconnectTimeoutTask); // no matter what callback it is
				// Every player callback cancels the pending connect timeout first. Branches that
				// still expect a follow-up, such as JPLAYER_MSG_DISCONNECTION, post a new one below.
				switch (callback) {
				// Normal and publisher-online both count as connected and close any error dialog.
				case PlayerCallback.JPLAYER_MSG_NORMAL:
				case PlayerCallback.JPLAYER_MSG_PUBLISHER_ONLINE:
					mConnState = ConnState.CONNECTED;
					hideErrorDialog();
					break;
				case PlayerCallback.JPLAYER_MSG_DISCONNECTION:
					mConnState = ConnState.CONNECTING;
					// Report a connect failure if reconnecting takes too long
					mHandler.postDelayed(mReconnectTimeoutTask, TIME_OUT);

					// In record mode the timeline stops advancing until the video is ready again.
					if (!mVideoModeLive) {
						mTimeLineView.stopUpdateTime();
					}
					break;
				case PlayerCallback.JPLAYER_MSG_VIDEO_IS_READY:
					mConnState = ConnState.CONNECTED;
					// Clearing buffering makes updateUIState hide the loading view and show the
					// talk button.
					mBuffering = false;
					
					if (!mVideoModeLive) {
						mTimeLineView.startUpdateTime();
					} 
					break;
					
				case PlayerCallback.JPLAYER_MSG_OPEN_SUCCESS:
					// arg2 carries the new player id; playback starts in the current mode, and
					// startPlayer re-arms the timeout.
					mNeedResume = true;
					mPlayerId = msg.arg2;
					updateQualityState();
					if (mVideoModeLive) {
						startPlayer();
					} else {
						startRecord();
					}
					break;
					
				case PlayerCallback.JPLAYER_MSG_PUBLISHER_OFFLINE:
					mNeedResume = false;
					mConnState = ConnState.OFFLINE;
					
					// The player is closed, and OFFLINE drops further callbacks until the dialog's
					// retry starts a new relay request; cancel leaves the offline view up.
					stopPlayer();
					
					CamAlertDialog.Builder builder = new CamAlertDialog.Builder(VideoPlayerActivity.this);
					builder.setIsError(true);
					builder.setCancelable(false);
					builder.setMessage(getString(R.string.notice_video_camera_offline_retry));
					builder.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									connectToRelay();
									mConnState = ConnState.CONNECTING;
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					builder.show();
					break;
				// Any other code, including the timeout's JPLAYER_MSG_CONNECT_FAILED, ends the session. mNeedResume is
				// cleared so onResume won't resume a closed player.
				default:
					// DON'T continue play when warning happens
					mNeedResume = false;
					mConnState = ConnState.DISCONNECT;
					showErrorDialog(getSubscribeMsg(callback));
					stopPlayer();
					break;
				}
				// After each callback the mute flag is reapplied for the possibly new player id
				// and the views are refreshed.
				updateMuteState();
				updateUIState();
				break;
				
			case MSG_PLAYER_DATA_STATUS:
				updatePlayerDataStatus();
				break;
			case MSG_UPDATE_VOLUME:
				// The level from onUpdateVolume is used directly as the rating.
				mVoiceIndicator.setRating(msg.arg1);
				break;
			}
		}
	};
	
	@Override
	protected void doMessage(Message msg) {
	}

	/**
	 * Any code not listed, including the timeout's JPLAYER_MSG_CONNECT_FAILED, gets the generic
	 * connect-failed text.
	 */
	private String getSubscribeMsg(int arg1) {
		String msg = "";
		switch (arg1) {
		case PlayerCallback.JPLAYER_MSG_AUTH_FAIL:
			msg = getString(R.string.notice_video_auth_failed);
			break;
		case PlayerCallback.JPLAYER_MSG_PUBLISHER_OFFLINE:
			msg = getString(R.string.notice_video_camera_disconnect);
			break;
		case PlayerCallback.JPLAYER_MSG_SUBSCRIBE_FAILED:
			msg = getString(R.string.notice_video_subscribe_failed);
			break;
		default:
			msg = getString(R.string.notice_video_connect_failed);
			break;
		}
		return msg;
	}

	/**
	 * Both methods only store values or post messages, so all UI work happens in mHandler.
	 */
	private PlayerCallback mPlayerCallback = new PlayerCallback() {
		@Override
		public void onPlayerMsg(int playerId, int command, int error) {
			// send message to update ui
			Message message = mHandler.obtainMessage(MSG_PLAYER_STATE_CALLBACK);
			// arg1 is the callback code and arg2 the player id; the error argument is not
			// forwarded.
			message.arg1 = command;
			message.arg2 = playerId;
			message.sendToTarget();
		}
		
		@Override
		public void onUpdateStatus(int playerId, int vbps, int abps,
				int vfps, int afps, int error) {
			mDataSpeed = (vbps + abps) / 1024;
			mVfps = vfps;
			mAfps = afps;
			mHandler.obtainMessage(MSG_PLAYER_DATA_STATUS).sendToTarget();
		}

	};
	
	private Runnable mEnableTalkbackTask = new Runnable() {
		@Override
		public void run() {
			mTalkbackBtn.setEnabled(true);
			mTalkbackBtn.setText(R.string.talkback);
		}
	};
	
	/**
	 * Fires TIME_OUT ms after being posted unless a player callback cancels it first. The injected
	 * JPLAYER_MSG_CONNECT_FAILED falls into the handler's default branch, which sets DISCONNECT, stops the player and
	 * shows the connect-failed error dialog.
	 */
	private Runnable mReconnectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "Reconnect time out!");
			Message msg = mHandler.obtainMessage(MSG_PLAYER_STATE_CALLBACK);
			msg.arg1 = PlayerCallback.JPLAYER_MSG_CONNECT_FAILED;
			msg.sendToTarget();
		}
	};
	
	private void startPlayer() {
		try {
			// Buffering is set so the loading view shows until the video is ready (JPLAYER_MSG_VIDEO_IS_READY). The
			// resource string is built only for the log.
			mBuffering = true;
			// live:accId:sessionId:sn:ip:port:lip:lport (session id masked in the log)
			String resource = ((mVideoModeLive ? "live" : "vod") + ":"
					+ mAccUtil.getQID() + ":"
					+ "***" + ":"
					+ mCamera.getSN() + ":"
					+ Utils.ipToLongR(mRelay.getVip()) + ":" + mRelay.getVport() + ":" 
					+ Utils.ipToLongR(mRelay.getLip()) + ":" + mRelay.getLport())
					;
			Log.d(TAG, "---- rtsp url:" + resource);
			// Starts live playback on the id from JPLAYER_MSG_OPEN_SUCCESS.
			mVideoPlayer.startLive(mPlayerId);
			// Report a connect failure if the video doesn't get ready in time
			mHandler.postDelayed(mReconnectTimeoutTask, TIME_OUT);
		} catch(Exception e) {
			// Any exception is printed and dropped; if it occurs before postDelayed, no timeout is
			// armed for this start.
			e.printStackTrace();
		}
	}

	/**
	 * stop player
	 */
	private void stopPlayer() {
		// Closing is skipped while no id is assigned; the reset makes later calls do nothing until
		// the next open success.
		if (mVideoPlayer != null && mPlayerId > 0) {
			mVideoPlayer.closePlayer(mPlayerId);
		}
		mPlayerId = 0;
	}
	
	private void startRecord() {
		// Record counterpart of startPlayer: sets buffering and logs the same resource string,
		// then in portrait gives the timeline view the player and its id. No timeout is posted
		// here.
		try {
			mBuffering = true;
			// live:accId:sessionId:sn:ip:port:lip:lport (session id masked in the log)
			String resource = ((mVideoModeLive ? "live" : "vod") + ":"
					+ mAccUtil.getQID() + ":"
					+ "***" + ":"
					+ mCamera.getSN() + ":"
					+ Utils.ipToLongR(mRelay.getVip()) + ":" + mRelay.getVport() + ":" 
					+ Utils.ipToLongR(mRelay.getLip()) + ":" + mRelay.getLport())
					;
			Log.d(TAG, "---- rtsp url:" + resource);
			if (isPortrait()) {
				mTimeLineView.setVideoPlayer(mVideoPlayer, mPlayerId);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showDataUsageDialog() {
		// On a mobile network the user confirms before the relay request; continue starts AuthTask
		// and exit finishes the activity.
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setIsError(true);
		builder.setCancelable(false);
		builder.setTitle(R.string.data_usage_notice);
		builder.setMessage(getString(R.string.data_usage_message));
		builder.setPositiveButton(R.string.data_usage_continue,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AuthTask().execute();
					}
				});
		builder.setNegativeButton(R.string.exit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}
	
	private void connectToRelay() {
		// Every connect goes through here: the first start, the retry button and both dialogs'
		// retry. It lets the error dialog show again, then adds the data-usage prompt on mobile
		// data.
		mErrorDialogCancelled = false;
		if (Utils.isMoblieNetwork(this)) {
			showDataUsageDialog();
		} else {
			new AuthTask().execute();
		}
	}

	@Override
	public void onCancelForceFWUpdate() {
		// Finishes the activity when called through ForceFWUpdateCallBack.
		finish();
	}
	
	private void acquireWakeLock() {
		// Creates and acquires a lock only when the field is null; releaseWakeLock nulls it, so
		// each resume gets a new lock. ON_AFTER_RELEASE keeps the screen on a little longer once
		// released.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE
										 | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
										   VideoPlayerActivity.class.getName());
			mWakeLock.acquire();
		}
	}
	
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	/**
	 * Pauses playback behind a progress dialog, sends the resolution setting to the camera, then
	 * resumes and changes mHighQuality only when the device reply has error code 0.
	 */
	class ChangeResolutionTask extends AsyncTask<Integer, Void, Integer> {
		ProgressDialog mProgressBar = null;
		/**
		 * Kept so onPostExecute can show the server's status, code and message after a rejected
		 * change.
		 */
		Head mResponse = null;
		public ChangeResolutionTask() {
			mProgressBar = new ProgressDialog(VideoPlayerActivity.this);
			mProgressBar.setMessage(getString(R.string.waiting));
			mProgressBar.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.show();
			mVideoPlayer.pause(mPlayerId);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int resolution = params[0];
			try {
				JSONObject json = new JSONObject();
				// Setting body: the resolution command key, the value 0 or 1, the serial and the
				// internal IP as "Goto".
				json.put("key", TelterioHttpApi.COMMAND[TelterioHttpApi.CMD_SETTING_RESOLUTION]);
				json.put("value", resolution);
				json.put("sn", mCamera.getSN());
				json.put("Goto", mCamera.getInt32InternalIp());
				mResponse = mHttpApi.doSetDevice(json);
				// -1 marks a missing reply or one that carries a nonzero error code.
				if (mResponse == null || mResponse.getErrorCode() != 0) {
					return -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return resolution;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mProgressBar.dismiss();
			// Resume runs whatever the outcome, matching the pause in onPreExecute.
			mVideoPlayer.resume();
			if (result != -1) {
				mHighQuality = (result == 0);
			} else {
				// With no reply at all, nothing is shown besides the unchanged quality button.
				if (mResponse != null) {
					showErrorToast(mResponse.getStatusCode(), mResponse.getErrorCode(), mResponse.getErrorMsg());
				}
			}
			updateQualityState();
		}

	}
	
	private int getDataStatusColor(long vfps) {
		// 12 fps or more gives 0xFF5BAA00, 6 to 11 gives 0xFFF0CD0A, below 6 gives 0xFFFF2200; 8
		// fps gives 0xFFF0CD0A.
		return vfps >= 12 ? 0xFF5BAA00 : vfps >= 6 ? 0xFFF0CD0A : 0xFFFF2200;
	}
	

	/**
	 * Dump and debug callbacks
	 */
	private void dumpCallback(int callback) {
		// Logs the callback's constant name, or its bare number for codes not listed below.
		String dump = "" + callback;
		switch (callback) {
		// common msg
		case PlayerCallback.JPLAYER_MSG_NORMAL: {
			dump = "JPLAYER_MSG_NORMAL";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_OPEN_SUCCESS: {
			dump = "JPLAYER_MSG_OPEN_SUCCESS";
			break;
		}

		// video status msg
		case PlayerCallback.JPLAYER_MSG_DISCONNECTION: {
			dump = "JPLAYER_MSG_DISCONNECTION";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_PUBLISHER_ONLINE: {
			dump = "JPLAYER_MSG_PUBLISHER_ONLINE";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_SESSION_OVERDUE: {
			dump = "JPLAYER_MSG_SESSION_OVERDUE";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_VIDEO_IS_READY: {
			dump = "JPLAYER_MSG_VIDEO_IS_READY";
			break;
		}

		// warning msg 
		case PlayerCallback.JPLAYER_MSG_AUTH_FAIL: {
			dump = "JPLAYER_MSG_AUTH_FAIL";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_CONNECT_FAILED: {
			dump = "JPLAYER_MSG_CONNECT_FAILED";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_ENDSTREAM: {
			dump = "JPLAYER_MSG_ENDSTREAM";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_INVALID_ARG: {
			dump = "JPLAYER_MSG_INVALID_ARG";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_NO_INIT_FAIL: {
			dump = "JPLAYER_MSG_NO_INIT_FAIL";
			break;
		}	
		case PlayerCallback.JPLAYER_MSG_OPEN_DECODER_FAIL: {
			dump = "JPLAYER_MSG_OPEN_DECODER_FAIL";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_PUBLISHER_OFFLINE: {
			dump = "JPLAYER_MSG_PUBLISHER_OFFLINE";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_QUERY_EMPTY: {
			dump = "JPLAYER_MSG_QUERY_EMPTY";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_QUERY_ERROR: {
			dump = "JPLAYER_MSG_QUERY_ERROR";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_STREAM_CLOSED: {
			dump = "JPLAYER_MSG_STREAM_CLOSED";
			break;
		}
		case PlayerCallback.JPLAYER_MSG_SUBSCRIBE_FAILED: {
			dump = "JPLAYER_MSG_SUBSCRIBE_FAILED";
			break;
		}
		}

		Log.d(TAG, "Player callback received: " + dump);
	}
	
}
