/*
 * Shows a two-minute wait while a camera joins Wi-Fi, polling the server to bind it and reporting
 * the outcome. onResume starts two things that share isRun. PollClaimTask runs on a TaskExecutor
 * thread and sends a bind request built from the Wifi timestamp every 10 seconds. A Timer ticks
 * every 200 ms to drive the countdown. Both post messages by their what codes to doMessage, where
 * responses decide success, conflict, not found or repeated failure, and ticks run progress down
 * from Max to zero, where the send-failure dialog appears. Help and reset screens are added
 * straight to the WindowManager as overlay windows, which onDestroy removes.
 */
package com.telterio.d3.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telterio.d3.Const;
import com.telterio.d3.data.Head;
import com.telterio.d3.data.TelterioType;
import com.telterio.d3.data.Wifi;
import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.CamAlertDialog;
import com.qihoo.jia.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 等待相机 联网成功的等待界面<br>
 * 等待两分钟，每隔10秒钟 http 向服务器请求一次
 * <p>
 * isRun == false 停止请注意改变它 <br>
 * mTimer.cancel 停止定时器
 * 
 */
public class AddCameraWaitActivity extends AppBaseActivity implements
		View.OnClickListener {
	/**
	 * Holds the last network-setting dialog. The failure, success and conflict dialogs only
	 * dismiss it if it is showing, because their local builders named dialog shadow this field.
	 */
	private Dialog dialog;
	private Button btn_commit;
	private TextView mTitleText;
	private TextView tvcountDown;
	private RatingBar mratingBar;
	private ProgressBar mProgressBar;

	/**
	 * Number of 200 ms timer ticks in the wait: 600 ticks give 120 seconds, and Max / 5 is the
	 * number of seconds the countdown shows.
	 */
	public int Max = 600;
	/**
	 * Counts responses whose status code is not 200. Reaching 3 opens the network-setting dialog
	 * and resets the count to zero.
	 */
	private int mFailCount = 0;
	/**
	 * True while polling and the countdown should run. PollClaimTask checks it before each
	 * request, and every path that ends the wait sets it false together with mTimer.cancel().
	 */
	private boolean isRun = false;
	/**
	 * Ticks left, counting down from Max; zero or below means the wait timed out.
	 */
	private int progress = Max;
	private Wifi wifi;
	private Timer mTimer;
	/**
	 * The current poll loop; a loop whose task is no longer this field ends at its next check.
	 */
	private PollClaimTask mPollClaimTask;
	/**
	 * Overlay windows added through wm. Each stays null until first shown and is removed by the
	 * close buttons, back handling or onDestroy.
	 */
	private View mNoRedLightHelp, mFailureHelp, mResetView;
	private WindowManager wm;
	private SoundPool soundPool;
	/**
	 * How the Wi-Fi details reached the camera. It is read from the intent, toggled by the
	 * send-failure dialog and passed on when the reset overlay closes.
	 */
	private int sendWifiMode;
	public static final int SEND_WIFI_SOUND_MODE = 0;
	public static final int SEND_WIFI_QR_MODE = 1;
	/**
	 * Maps the key given to playSound to the id SoundPool returned for the loaded clip; only key 1
	 * is filled.
	 */
	private HashMap<Integer, Integer> soundPoolMap;
	/**
	 * The send-failure dialog, kept so that its exit button can dismiss it.
	 */
	private CamAlertDialog mSendFailDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 保持屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_add_progressbar_new);
		mTitleText = (TextView) findViewById(R.id.common_title_text);
		mTitleText.setText(getString(R.string.add_camera_wait));
		findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
		// 初始化声音池
		initSounds();
		wm = this.getWindowManager();
		btn_commit = (Button) findViewById(R.id.btn_right);
		btn_commit.setText(getString(R.string.exit));
		btn_commit.setVisibility(View.VISIBLE);

		mratingBar = (RatingBar) this.findViewById(R.id.ratingBar);
		mProgressBar = (ProgressBar) findViewById(R.id.pb_add);
		// The bar starts full and empties as progress falls, while the countdown first shows 600 /
		// 5 = 120 seconds.
		mProgressBar.setMax(Max);
		mProgressBar.setProgress(Max);
		tvcountDown = (TextView) findViewById(R.id.tv_count_down);
		tvcountDown.setText(String.valueOf(Max / 5));
		// The Wifi extra supplies the timestamp that getClaim sends, so it must be present before
		// polling starts.
		wifi = (Wifi) this.getIntent().getSerializableExtra("Wifi");
		// A missing mode extra defaults to the sound mode.
		sendWifiMode = getIntent().getIntExtra("mode", SEND_WIFI_SOUND_MODE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 检查网络状体
		if (Utils.isNetworkAvailable(this)) {
			// 检查是第一次启动
			if (mPollClaimTask == null) {
				// 启动任务
				isRun = true;
				mPollClaimTask = new PollClaimTask();
				TaskExecutor.Execute(mPollClaimTask);
				// The first tick fires at once, then every 200 ms, so 600 ticks last about two
				// minutes.
				mTimer = new Timer();// 创建定时器
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(3);
					}
				}, 0, 200);// 委托
			} else if (!isRun && progress > 0 && progress < Max) {
				// 继续任务
				isRun = true;
				// Reached only when polling was stopped with time left, such as after the
				// network-settings dialog sent the user to settings; polling and the countdown
				// continue from the current progress instead of restarting at Max. A new task lets
				// the old loop, still asleep, end instead of polling alongside.
				mPollClaimTask = new PollClaimTask();
				TaskExecutor.Execute(mPollClaimTask);
				mTimer = new Timer();// 创建定时器
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(3);
					}
				}, 0, 200);// 委托
			}
		} else {
			// Nothing starts without a network. A later resume that has a network takes the first
			// branch, because mPollClaimTask is still null.
			Utils.showNetworkSettingDialog(this, null);
		}
	}

	/**
	 * Builds the bind-failure dialog. An underlined link opens the failure help overlay, retry
	 * opens the reset overlay, and exit returns to TabMainActivity over a cleared stack.
	 */
	private void showAddFailureDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// All lights off to mark failure.
		mratingBar.setRating(0);
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);

		View failure = LayoutInflater.from(this).inflate(
				R.layout.dialog_add_cam_failure, null);
		TextView tv_failure = (TextView) failure.findViewById(R.id.tv_failure);
		tv_failure.setOnClickListener(this);
		tv_failure.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		dialog.setCancelable(true);
		dialog.setView(failure);
		dialog.setIsError(true);

		dialog.setPositiveButton(
				getString(R.string.kc_add_camera_repeat),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showResetDialog();// 重新输入 wifi 显示重置Dialog
					}
				});

		dialog.setNegativeButton(getString(R.string.exit),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 退出
						dialog.dismiss();
						Intent intent = new Intent(
								AddCameraWaitActivity.this,
								com.telterio.d3.ui.TabMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();

					}
				});
		// Only showSoundFailDialog stores its dialog in a field.
		CamAlertDialog d = dialog.show();
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					// The help overlay is not focusable, so the back key reaches this dialog. The
					// first release closes the overlay and is consumed; the next one leaves the
					// screen.
					if (mFailureHelp != null && mFailureHelp.isShown()) {
						wm.removeView(mFailureHelp);
						return true;
					} else {
						dialog.dismiss();
						Intent intent = new Intent(AddCameraWaitActivity.this,
								com.telterio.d3.ui.TabMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
				return false;
			}
		});
	}

	/**
	 * Adds the failure help as its own phone-type window over the app rather than inside a dialog.
	 * The flags let outside touches reach the windows below and keep key input away from it, so
	 * back presses go to the dialog or activity underneath. Each call inflates a new view and
	 * replaces mFailureHelp.
	 */
	public void showFailureHelp() {

		android.view.WindowManager.LayoutParams wmParams = new android.view.WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE; // 设置window type
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // 数值为8+32
		mFailureHelp = LayoutInflater.from(this).inflate(
				R.layout.dialog_add_cam_failure_help, null);
		wm.addView(mFailureHelp, wmParams);
		mFailureHelp.findViewById(R.id.btn_closed).setOnClickListener(this);

	}

	// 显示重置Dialog
	public void showResetDialog() {
		android.view.WindowManager.LayoutParams wmParams = new android.view.WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE; // 设置window type
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // 数值为8+32
		mResetView = LayoutInflater.from(this).inflate(
				R.layout.dialog_add_camera_reset, null);
		mResetView.findViewById(R.id.btn_closed).setOnClickListener(this);
		mResetView.findViewById(R.id.btn_closed1).setOnClickListener(this);

		TextView tv_abnormal2 = (TextView) mResetView
				.findViewById(R.id.tv_abnormal2);
		tv_abnormal2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		tv_abnormal2.setOnClickListener(this);
		wm.addView(mResetView, wmParams);
		// Message 4 plays the reset clip once, half a second after the overlay appears.
		handler.sendEmptyMessageDelayed(4, 500);
	}

	// 显示对话框 无法直接退出
	protected void showCamDialog(final String title, final String msg,
			String ok, boolean isError) {

		// The body is msg in 20 sp text. Its single exit button and a released back key both
		// return to TabMainActivity over a cleared stack.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		TextView tv = new TextView(this);
		tv.setText(msg);
		tv.setTextSize(20);
		dialog.setView(tv);
		dialog.setIsError(isError);
		dialog.setPositiveButton(getString(R.string.exit),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(AddCameraWaitActivity.this,
								com.telterio.d3.ui.TabMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();

					}
				});

		CamAlertDialog d = dialog.show();
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					dialog.dismiss();
					Intent intent = new Intent(AddCameraWaitActivity.this,
							com.telterio.d3.ui.TabMainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}

				return false;
			}
		});
	}

	private void showAddSucceedDialog() {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// All five lights on for success.
		mratingBar.setRating(5);
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		TextView tv = new TextView(this);
		tv.setText(getString(R.string.kc_add_camera_success));
		tv.setTextSize(20);
		dialog.setView(tv);
		dialog.setCancelable(true);
		dialog.setPositiveButton(getString(R.string.ok),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AddCameraWaitActivity.this,
								com.telterio.d3.ui.TabMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Refresh is set on both the OK path and the cancel path, so the main
						// screen receives it either way.
						intent.putExtra("Refresh", true);
						startActivity(intent);
						finish();
					}
				});
		CamAlertDialog d = dialog.show();
		// The dialog is cancelable, so a back press lands here and leaves the same way as OK.
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				Intent intent = new Intent(AddCameraWaitActivity.this,
						com.telterio.d3.ui.TabMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("Refresh", true);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Runs on the poll thread and performs the bind request, whose JSON body holds only ts, the
	 * Wifi timestamp as a string. If building the JSON fails, an empty Head is returned, so the
	 * caller still posts a result.
	 */
	public TelterioType getClaim() {

		Head head;
		try {
			JSONObject Claim = new JSONObject();
			Claim.put("ts", "" + wifi.getTIMESTAMP());
			head = mHttpApi.doBindDevice(Claim);
		} catch (JSONException e) {
			e.printStackTrace();
			head = new Head();
		}
		return head;

	}

	/**
	 * Each cycle sends one bind request, posts the result as message 0x1111 and sleeps 10 seconds,
	 * so a full two-minute wait makes about 12 requests. The loop stops once isRun is false or
	 * another task has replaced it. That check runs once per cycle, so a request already under way
	 * when polling stops still posts its result. An interrupted sleep is only logged, and the loop
	 * goes on.
	 */
	class PollClaimTask implements Runnable {

		@Override
		public void run() {
			while (isRun && mPollClaimTask == this) {
				// 发送请求
				try {
					// 每隔10秒钟 发送请求
					Message message = handler.obtainMessage();
					message.what = 0x1111;
					// getClaim blocks on the network here, off the main thread.
					message.obj = getClaim();
					handler.sendMessage(message);
					Thread.sleep(1000 * 10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Both close buttons of the reset overlay share this branch. Overlays close in the order
		// mNoRedLightHelp, mFailureHelp, mResetView, so closing a help opened from the reset
		// overlay returns to it; only closing mResetView leaves for the Wi-Fi setup screen.
		if (v.getId() == R.id.btn_closed || v.getId() == R.id.btn_closed1) {
			if (mNoRedLightHelp != null && mNoRedLightHelp.isShown()) {
				wm.removeView(mNoRedLightHelp);
			} else if (mFailureHelp != null && mFailureHelp.isShown()) {
				wm.removeView(mFailureHelp);
			} else if (mResetView != null && mResetView.isShown()) {
				wm.removeView(mResetView);
				// 关闭重置Dialog后 重新设置wifi
				Intent intent = new Intent(AddCameraWaitActivity.this,
						CameraSettingsWifiActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("mode", sendWifiMode);
				startActivity(intent);
				finish();
			}
		} else if (v.getId() == R.id.tv_failure) {
			showFailureHelp();
		} else if (v.getId() == R.id.tv_abnormal2) {
			showHelp();
		}
	}

	@Override
	public void OnCommit(View v) {
		// The exit button asks for confirmation only while waiting; once the wait has ended it
		// just closes.
		if (isRun) {
			showCancelAddDialog();
		} else {
			onBack(null);
		}
	}

	@Override
	public void onBack(View view) {
		finish();
	}

	private void showCancelAddDialog() {
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);
		TextView tv = new TextView(this);
		tv.setText(getString(R.string.add_camera_cancel));
		tv.setTextSize(20);
		dialog.setView(tv);

		dialog.setNegativeButton(getString(R.string.exit),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stops both the ticks and the poll loop before leaving, so no further
						// ticks or requests start.
						mTimer.cancel();
						isRun = false;
						Intent intent = new Intent(AddCameraWaitActivity.this,
								com.telterio.d3.ui.TabMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();

					}
				});
		// Continue waiting has no listener: the dialog just closes and polling goes on untouched.
		dialog.setPositiveButton(getString(R.string.continue_wait), null);
		dialog.show();
	}

	public void showHelp() {

		android.view.WindowManager.LayoutParams wmParams = new android.view.WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE; // 设置window type
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // 数值为8+32
		// Each call replaces mNoRedLightHelp with a new view. onClick, onBackPressed and onDestroy
		// remove it through this field.
		mNoRedLightHelp = LayoutInflater.from(this).inflate(R.layout.dialog_no_red, null);
		mNoRedLightHelp.findViewById(R.id.btn_closed).setOnClickListener(this);
		wm.addView(mNoRedLightHelp, wmParams);
	}

	@Override
	protected void onDestroy() {
		// Overlay windows belong to the WindowManager, not to this activity's layout, so any that
		// are still shown must be removed before the activity goes.
		for (View overlay : new View[] {mNoRedLightHelp, mFailureHelp, mResetView}) {
			if (overlay != null && overlay.isShown()) {
				wm.removeView(overlay);
			}
		}
		// Frees the loaded clip.
		soundPool.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (isRun) {
			showCancelAddDialog();
		} else {
			// Only the no-red-light help is closed here. The other overlays close through their
			// buttons or the dialogs' key listeners.
			if (mNoRedLightHelp != null && mNoRedLightHelp.isShown()) {
				wm.removeView(mNoRedLightHelp);
			} else {
				onBack(null);
			}
		}

	}

	/**
	 * 信息处理
	 * 
	 * @param msg
	 */
	@Override
	protected void doMessage(Message msg) {
		// 0x1111 carries a Head from PollClaimTask, 3 is a timer tick, and 4 comes from
		// showResetDialog.
		if (msg.what == 0x1111) {
			if (msg.obj != null) {
				Head head = (Head) msg.obj;
				if (head.getStatusCode() != 200) {
					// mFailCount is not cleared on a good response, so the dialog follows any three
					// failed requests, not only three in a row, and the count then restarts at
					// zero.
					mFailCount++;
					if (Const.DEBUG) {
						Log.d("Claim", "HTTP请求失败！");
					}
					if (mFailCount >= 3) {
						mFailCount = 0;
						// Skips a new dialog while the stored one is still showing, so repeated
						// failures don't stack copies.
						if (dialog == null) {
							showNetworkSettingDialog(
									this,
									getString(R.string.add_open_network));
						} else if (!dialog.isShowing()) {
							showNetworkSettingDialog(
									this,
									getString(R.string.add_open_network));
						}
					}
				}
				// The error code is checked even after a non-200 status, so one response can both
				// count as a failure and end the wait.
				switch (head.getErrorCode()) {
				case 0:
					// 用户绑定成功
					mTimer.cancel();
					isRun = false;
					showAddSucceedDialog();
					if (Const.DEBUG) {
						Log.d("Claim", "200 :" + head.toString());
					}
					break;
				// 412 only logs and keeps polling until another answer or the timeout.
				case 412:
					if (Const.DEBUG) {
						Log.d("Claim", "412 :" + head.toString());
					}
					break;
				case 409:
					mTimer.cancel();
					isRun = false;
					// Builds the owner hint from email and phone. For example, email x and phone
					// 123 give "x(123)", either one alone gives just that part, and both empty
					// leave an empty string.
					String str = "";
					if (head.getEmail() != null
							&& !head.getEmail().equals("")) {
						str += head.getEmail();
					}
					if (head.getPhone() != null
							&& !head.getPhone().equals("")) {
						str += "(" + head.getPhone() + ")";
					}
					showCamDialog(
							getString(R.string.kc_add_camera_fail),
							getString(R.string.error_response_Conflict_claim, str),
							getString(R.string.kc_add_camera_repeat), true);
					if (Const.DEBUG) {
						Log.d("Claim", "409 :" + head.toString());
					}
					break;
				// 404 stops the wait like 409 does, but with the not-found text.
				case 404:
					mTimer.cancel();
					isRun = false;
					showCamDialog(
							getString(R.string.kc_add_camera_fail),
							getString(R.string.error_response_not_found),
							getString(R.string.kc_add_camera_repeat), true);
					if (Const.DEBUG) {
						Log.d("Claim", "404 :" + head.toString());
					}

					break;
				default:
					// 失败
					if (Const.DEBUG) {
						Log.d("Claim", head.toString());
					}
					break;
				}
			}
		} else if (msg.what == 3) {
			// At progress 0 the wait has timed out. The timer stops, and the send-failure dialog
			// shows only while isRun is still true. The lines below still run for this tick,
			// drawing 0 and leaving progress at -1.
			if (progress <= 0) {
				mTimer.cancel();
				if (isRun) {
					showSoundFailDialog();
				}
				if (Const.DEBUG) {
					Log.d("Claim", "请求超时！");
				}
				isRun = false;
			}
			// 更新进度条和倒计时
			if (progress % 5 == 0) {
				tvcountDown.setText(String.valueOf(progress / 5));
			}
			// 让5个进度灯，轮流亮
			mratingBar.setRating((Max - progress) % 6);
			mProgressBar.setProgress(progress);
			progress--;
		} else if (msg.what == 4) {
			// Plays clip 1 once, with no loop.
			playSound(1, 0);
		}
	}

	// 初始化声音数组
	@SuppressLint("UseSparseArrays")
	public void initSounds() {

		// Plays one stream at a time on the music stream; load returns the id that playSound later
		// plays.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(1, soundPool.load(this, R.raw.reset, 1));

	}

	// 播放声音
	public void playSound(int sound, int loop) {

		AudioManager mgr = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);

		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Scales by the music stream's own volume setting, so 7 of 15 gives about 0.47 for both
		// channels.
		float volume = streamVolumeCurrent / streamVolumeMax;

		// Only key 1 exists in soundPoolMap; any other key yields null, which fails when unboxed.
		soundPool.play(soundPoolMap.get(sound), volume, volume, 1, loop, 1f);

	}
	/*
	 * 消息提示 提示用户打开网络
	 */
	public void showNetworkSettingDialog(final Context context, String message) {
		// Without a SIM, only Wi-Fi settings are offered. With one, a radio group picks Wi-Fi or
		// mobile settings.
		TelephonyManager sm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (TelephonyManager.SIM_STATE_ABSENT == sm.getSimState()) {
			CamAlertDialog.Builder builder = new CamAlertDialog.Builder(context);
			builder.setTitle(R.string.no_network_title);
			// The no-SIM branch falls back to the open_network text when message is null.
			if(message == null){
				builder.setMessage(context.getString(R.string.open_network));
			} else {
				builder.setMessage(message);
			}
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent();
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setAction(Settings.ACTION_WIFI_SETTINGS);
							context.startActivity(i);
							// Going to settings stops the timer and polling. onResume restarts
							// both from the current progress when the user comes back with time
							// left.
							mTimer.cancel();
							isRun = false;
						}
					});

			builder.setNegativeButton(R.string.cancel, null);
			// Stored in the field so that doMessage can tell whether it is still showing.
			dialog = builder.show();
		} else {
			CamAlertDialog.Builder builder = new CamAlertDialog.Builder(context);
			View optionsView = LayoutInflater.from(context).inflate(R.layout.item_network_setting_options, null);
			final RadioGroup rg = (RadioGroup) optionsView.findViewById(R.id.network_setting_group);
			builder.setView(optionsView);
			builder.setTitle(R.string.no_network_title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent();
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							int id = rg.getCheckedRadioButtonId();
							if (id == R.id.set_wifi_entry) {
								i.setAction(Settings.ACTION_WIFI_SETTINGS);
							} else if (id == R.id.set_mobile_entry) {
								i.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
							}
							context.startActivity(i);
							mTimer.cancel();
							isRun = false;
						}
					});
			
			// Cancel leaves polling and the countdown running.
			builder.setNegativeButton(R.string.cancel, null);
			
			dialog = builder.show();
		}
	}

	/**
	 * Shown when the countdown ends while the wait is still running, replacing any network dialog
	 * that is showing.
	 */
	private void showSoundFailDialog() {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		mratingBar.setRating(0);
		CamAlertDialog.Builder dialog = new CamAlertDialog.Builder(this);

		View failure = LayoutInflater.from(this).inflate(
				R.layout.dailog_send_wifi_fail, null);
		TextView tv_fail_hint = (TextView) failure.findViewById(R.id.tv_fail_hint);
		TextView tv_failure = (TextView) failure.findViewById(R.id.tv_failure);
		tv_failure.setOnClickListener(this);
		tv_failure.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		Button bt_send_1 = (Button) failure.findViewById(R.id.send_mode_1);
		Button bt_send_2 = (Button) failure.findViewById(R.id.send_mode_2);
		// The hint and button labels follow the current send mode.
		if(sendWifiMode == SEND_WIFI_QR_MODE){
			tv_fail_hint.setText(R.string.qr_fila);
			bt_send_1.setText(R.string.qr_button_1);
			bt_send_2.setText(R.string.qr_button_2);
		} else {
			tv_fail_hint.setText(R.string.sound_fila);
			bt_send_1.setText(R.string.sound_button_1);
			bt_send_2.setText(R.string.sound_button_2);
		}
		bt_send_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries with the same mode through the reset overlay.
				showResetDialog();// 重新输入 wifi 显示重置Dialog
			}
		});
		bt_send_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between sound and QR before the reset overlay, so closing that overlay
				// sends the new mode on to CameraSettingsWifiActivity.
				if(sendWifiMode == SEND_WIFI_SOUND_MODE){
					sendWifiMode = SEND_WIFI_QR_MODE;
				} else {
					sendWifiMode = SEND_WIFI_SOUND_MODE;
				}
				showResetDialog();// 重新输入 wifi 显示重置Dialog
			}
		});
		failure.findViewById(R.id.fial_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSendFailDialog != null && mSendFailDialog.isShowing()){
					mSendFailDialog.dismiss();
				}
				Intent intent = new Intent(
						AddCameraWaitActivity.this,
						com.telterio.d3.ui.TabMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		dialog.setView(failure);
		// Hides the builder's own buttons, since this layout supplies its own.
		dialog.setShowButtons(false);
		mSendFailDialog = dialog.show();

		mSendFailDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					// As in the failure dialog, a help overlay that is showing is closed first and
					// the back press is consumed.
					if (mFailureHelp != null && mFailureHelp.isShown()) {
						wm.removeView(mFailureHelp);
						return true;
					} else {
						dialog.dismiss();
						Intent intent = new Intent(AddCameraWaitActivity.this,
								com.telterio.d3.ui.TabMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
				return false;
			}
		});
	}
}
