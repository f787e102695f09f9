/*
 * Android service that keeps a push connection open for the signed-in session. It turns incoming
 * JSON push messages into notifications, stored camera state and broadcasts. onStartCommand
 * launches a ConnectTask on a new thread when a session id exists and no working client is held.
 * That task builds the static QHPushClient, connects, and posts MSG_CONNECTED so the handler
 * starts the receive loop. messageArrived parses each message and hands it to
 * distributePushMessage, which branches on the push type. A lost connection schedules another
 * ConnectTask when a network is active and otherwise stops the service.
 */
package com.telterio.d3.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telterio.d3.CamApplication;
import com.telterio.d3.Const;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.Push;
import com.telterio.d3.exception.telterioCredentialsException;
import com.telterio.d3.parser.json.PushParser;
import com.telterio.d3.preferences.Preferences;
import com.telterio.d3.ui.CameraHistoryActivity;
import com.telterio.d3.ui.TabMainActivity;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.FileUtil;
import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;
import com.qihoo.miop.QHPushCallback;
import com.qihoo.miop.QHPushClient;
import com.qihoo.miop.message.MessageData;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service {
    private static final String TAG = MessageService.class.getSimpleName();
    /**
     * Delay in ms before a reconnect attempt after a lost connection.
     */
    private static final long RETRY_INTERVAL = 10000;
    private static final int MSG_NOTIFY = 0;
    private static final int MSG_CONNECTED = 1;

    /**
     * True from onCreate until a start launches a connection, and again after onDestroy.
     * onStartCommand connects only while it is true, and retryTask reconnects only while it is
     * false.
     */
    private boolean isDestory = false;
    /**
     * Set by a connecting start and cleared by retryTask. When set, a successful connect posts
     * reTryPushService 30000 ms later.
     */
    private boolean mRetryPushMessage = false;

    private String mUID = "";
    private AccUtil mAccUtil;

    /**
     * Static, so it outlives a single service instance. It is cleared when a rate-limited sound
     * plays and set again by initTimer's task after 300000 ms, i.e. 5 minutes.
     */
    private static boolean isSound = true;
    /**
     * Static flag read and written only under the MessageService.class lock in ConnectTask.
     */
    private static boolean isConnecting = false;

    ConnectivityManager mCm;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mNBuilder;
    private Timer mTimer;
    /**
     * Static, so a client left working by an earlier instance is seen by onStartCommand.
     */
    private static QHPushClient mPushClient = null;

    QHPushCallback mPushCallback = new QHPushCallback() {

        @Override
        public void messageArrived(String topic, List<MessageData> data) {
            for (int i = 0; i < data.size(); i++) {
                MessageData messageData = data.get(i);
                // Bytes are decoded with the platform default charset.
                String message = new String((messageData.getBodyBytes()));
                Log.d(TAG, "Push Message: " + message);
                try {
                    JSONObject json = new JSONObject(message);
                    PushParser pushParser = new PushParser();
                    Push push = pushParser.parse(json);
                    UserTokenInfo token = mAccUtil.getUserToken();
                    // A null token breaks out of the loop, so the rest of this batch is dropped
                    // too, not just this message.
                    if (token == null) {
                        Log.d(TAG, "用户已经退出");
                        break;
                    } else {
                        Log.d(TAG, push.getMessageId() + "");
                    }
                    // Messages FileUtil reports as already shown are skipped, and the loop goes on
                    // to the next.
                    if (!FileUtil.isShowPushMessage(getApplicationContext(), push)) {
                        Log.i(TAG, "此push，是重复psuh");
                        continue;
                    }
                    distributePushMessage(push);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (telterioCredentialsException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            Log.e(TAG, "Connection lost", cause);
            // With an active, connected network a reconnect is scheduled; with none the service
            // stops itself.
            NetworkInfo nInfo = mCm.getActiveNetworkInfo();
            if (nInfo != null && nInfo.isConnected()) {
                retryTask();
            } else {
                stopSelf();
            }
        }
    };

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY:
                    // Uses the field builder made in onCreate, not the per-call builder in
                    // notification.
                    mNotificationManager.notify(8738, mNBuilder.build());
                    break;
                case MSG_CONNECTED:
                    // Runs on the handler's thread once ConnectTask has connected, starting the
                    // client's receive loop with mPushCallback.
                    mPushClient.asynStartLoop(mPushCallback);
                    // connected
                    if (mRetryPushMessage) {
                        // 30000 ms later, reTryPushService calls stopPushService on the client.
                        mHandler.postDelayed(reTryPushService, 30000);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Type 8 always notifies with sound. Types 1 and 2 need a non-empty QID and FileUtil.isFit,
     * and types 10 and 3 need a non-empty QID. Types 7 and 6 go to the login handlers, and any
     * other type is ignored.
     */
    private void distributePushMessage(Push push) {
        if (push.getType() == 8) { // 30天过期
            String title = getString(R.string.session_about_of_limit);
            String text = getString(R.string.login_30day_again_login);
            notification(title, text, null, 8738, true, push.getType());
        } else if (push.getType() == 2 || push.getType() == 1) { // camera
            if (mAccUtil.getQID() != null && !mAccUtil.getQID().equals("")) {
                if (FileUtil.isFit(getApplicationContext(), push)) {
                    showOnOffLineNotify(push);
                }
            }
        } else if (push.getType() == 10) {// 固件升级
            if (mAccUtil.getQID() != null && !mAccUtil.getQID().equals("")) {
                showFrimWareNotify(push);
            }
        } else if (push.getType() == 3) { // 移动报警
            if (mAccUtil.getQID() != null && !mAccUtil.getQID().equals("")) {
                showEventNotify(push);
            }
        } else if (push.getType() == 7) { // app被踢
            appAgainLogin(push);
        } else if (push.getType() == 6) { // web被踢
            webAgainLogin(push);
        }
    }

    /**
     * Sends a sticky broadcast with the phone brand, model and message id, then stops the service.
     */
    public void appAgainLogin(Push push) {
        Intent broadIntent = new Intent();
        broadIntent.putExtra("againLoginPhoneBrand", push.getBrand());
        broadIntent.putExtra("againLoginPhoneModel", push.getModel());
        broadIntent.putExtra("againLoginTime", push.getMessageId());
        broadIntent.setAction("com.telterio.d3.TELTERIO_APP_AGAIN");
        sendStickyBroadcast(broadIntent);

        stopSelf();
    }

    public void webAgainLogin(Push push) {
    }

    public void showOnOffLineNotify(Push push) {
        // A push whose SN matches no stored camera changes nothing.
        Camera camera = FileUtil.basedSNgetCamera(getApplicationContext(), push.getSN());
        if (camera == null) {
            if (Const.DEBUG) {
                Log.i(TAG, "此camera不在list内");
            }
        } else {
            Intent intent = null;
            // Type 2 marks the camera offline and notifies; the other type reaching here, 1, marks
            // it online with the pushed master server and posts no notification.
            if (push.getType() == 2) {
                intent = new Intent(getApplicationContext(), CameraHistoryActivity.class);
                camera.setState(Camera.State.OFFLINE);
                intent.putExtra("camera", camera);
                notification(camera.getTitle(), getString(R.string.camera_offline), intent, 8738, false, push.getType());
            } else {
                camera.setMasterServer(push.getMasterServer());
                camera.setState(Camera.State.ONLINE);
            }
            // Both branches store the updated camera, then send a sticky state-change broadcast.
            FileUtil.basedSNsetCamera(getApplicationContext(), camera);
            Intent broadi = new Intent("com.telterio.d3.TELTERIO_CAMERA_STATE_CHANGE");
            sendStickyBroadcast(broadi);
        }
    }

    public void showFrimWareNotify(Push push) {
        Intent intent = new Intent(getApplicationContext(), TabMainActivity.class);
        intent.putExtra("refreshActivity", true);
        // Always sounds, under its own notification id, and the text is the SN followed by the
        // result string for the push's error code.
        notification(getString(R.string.firmware_update), push.getSN() + " " + getFirmwareNotifytext(push), intent,
                8740, true, push.getType());
        // 新固件更新完成
        Intent brodcast = new Intent("com.telterio.d3.TELTERIO_UPDATE_COMPLETE_FIRMWARE");
        brodcast.putExtra("sn", push.getSN());
        brodcast.putExtra("errorCode", push.getErrorCode());
        brodcast.putExtra("errorMsg", push.getErrorMsg());
        sendBroadcast(brodcast);
        // tab1界面刷新，重绘界面
        Intent broadCast = new Intent("com.telterio.d3.TELTERIO_CAMERA_REFRESH_LIST");
        // The extra carries the current time of this refresh.
        broadCast.putExtra("ts", System.currentTimeMillis());
        sendStickyBroadcast(broadCast);
    }

    public void showEventNotify(Push push) {
        Camera camera = FileUtil.basedSNgetCamera(getApplicationContext(), push.getSN());
        if (camera == null) {
            if (Const.DEBUG) {
                Log.d(TAG, "此camera不在list内");
            }
        } else {
            long new_id = push.getMessageId();
            // "Has new" is raised, and the stored id raised, only for an id above the stored one.
            if (new_id > Preferences.getEventMessageID(MessageService.this)) {
                Intent broadIntent = new Intent();
                broadIntent.setAction("com.telterio.d3.TELTERIO_MESSAGE_HASNEW");
                sendStickyBroadcast(broadIntent);
                Preferences.saveEventMessageID(MessageService.this, new_id);
            }
            // Tapping opens CameraHistoryActivity for this camera with FLAG_ACTIVITY_SINGLE_TOP.
            Intent intent = new Intent(this, CameraHistoryActivity.class);
            intent.putExtra("camera", camera);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notification(camera.getTitle(), Utils.getFormatDate(push.getEvent().getCreatetime()) + "  "
                    + getString(R.string.motion_detected), intent, 8738, false, push.getType());
        }
    }

    /**
     * 发送通知信息
     *
     * @param title
     * @param text
     * @param intent
     * @param notifyId
     *            -- 通知ID
     */

    private void notification(String title, String text, Intent intent, int notifyId, boolean isNotifySound,
                              int pushType) {
        // With bother_mode_key on, types 2 (offline) and 3 (motion) show no notification at all.
        if ((pushType == 2 || pushType == 3) && ((CamApplication) this.getApplication()).getmPrefs().getBoolean("bother_mode_key", false)) {
            Log.d(TAG, "开启防打扰模式，移动报警，离线报警 不显示通知栏");
        } else {
            // A null intent is replaced by an empty one so a PendingIntent can still be built.
            if (intent == null) {
                intent = new Intent();
            }
            NotificationCompat.Builder mNBuilder = new NotificationCompat.Builder(getApplicationContext());
            mNBuilder.setSmallIcon(R.drawable.ic_launcher);
            mNBuilder.setContentTitle(title);
            mNBuilder.setContentText(text);

            // Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier PendingIntent has
            // its extras replaced by this intent's.
            mNBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            mNBuilder.setAutoCancel(true);

            Notification n = mNBuilder.build();
            // Assignment, not OR, so auto-cancel is the only flag set.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            // Example: motion at 0 min sounds and clears isSound, offline at 2 min is silent, and
            // motion at 6 min sounds again after the timer resets the flag.
            if (isNotifySound) { // 固件升级全部响
                n.defaults = Notification.DEFAULT_SOUND;
            } else if (isSound) { // 移动报警 离线 5min最多响一次
                isSound = false;
                n.defaults = Notification.DEFAULT_SOUND;
                initTimer();
            }
            mNotificationManager.notify(notifyId, n);
        }

    }

    /**
     * Code 0 and codes -40001 to -40003 each map to their own resource string, and any other code
     * maps to the unknown-error string.
     */
    String getFirmwareNotifytext(Push push) {
        String text = null;
        int resp = push.getErrorCode();
        if (resp == 0) {
            text = getString(R.string.firmware_update_success);
        } else if (resp == -40001) {
            text = getString(R.string.firmware_md5_check_error);
        } else if (resp == -40002) {
            text = getString(R.string.firmware_network_error);
        } else if (resp == -40003) {
            text = getString(R.string.firmware_install_error);
        } else {
            text = getString(R.string.firmware_unkonwn_error);
        }
        return text;
    }

    /** 策略5分钟最多提示一次 */
    void initTimer() {
        // One Timer is reused, and each call schedules another 300000 ms task on it.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                isSound = true;
            }
        }, 300000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starting true lets the first onStartCommand connect.
        isDestory = true;
        mCm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mNBuilder = new NotificationCompat.Builder(this);
        mNBuilder.setSmallIcon(R.drawable.ic_launcher);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mAccUtil = AccUtil.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null session id nothing connects, yet the service still returns START_STICKY.
        String sessionID = AccUtil.getInstance(this).getSessionId();
        if (sessionID != null) {
            mUID = sessionID + "@ipcam";
            if (isDestory) {
                if (mPushClient == null || !mPushClient.isWorking()) {
                    Log.d(TAG, "start message service");
                    isDestory = false;
                    mRetryPushMessage = true;
                    new Thread(new ConnectTask()).start();
                }
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed!");
        isDestory = true;
        // Drops a pending reTryPushService, then stops and clears the static client so a later
        // start reconnects.
        mHandler.removeCallbacks(reTryPushService);
        if (mPushClient != null) {
            mPushClient.stopPushService();
            mPushClient = null;
        }
        super.onDestroy();
    }

    /**
     * Clearing mRetryPushMessage means a reconnect made after a lost connection posts no
     * reTryPushService. Each call schedules the task on a new Timer.
     */
    private void retryTask() {
        mRetryPushMessage = false;
        if (!isDestory) {
            Log.d(TAG, "retry...");
            new Timer().schedule(new ConnectTask(), RETRY_INTERVAL);
        }
    }

    class ConnectTask extends TimerTask {
        @Override
        public void run() {
            // The flag and the client are static, so every task locks the class.
            synchronized (MessageService.class) {
                if (!isConnecting) {
                    Log.d(TAG, "start push client");
                    isConnecting = true;
                    // A fresh client is built on every attempt and replaces the static one.
                    mPushClient = new QHPushClient(mUID, 300,3);
                    try {
                        mPushClient.connect(MessageService.this);
                    } catch (Exception e) {
                        Log.e(TAG, "connect failed", e);
                        // On failure the service stops, the flag is reset and MSG_CONNECTED is
                        // never sent.
                        stopSelf();
                        isConnecting = false;
                        return;
                    }
                    // Handing off to mHandler runs asynStartLoop on the handler's thread rather
                    // than this worker thread.
                    mHandler.obtainMessage(MSG_CONNECTED).sendToTarget();
                    isConnecting = false;
                }
            }
        }

    }

    /**
     * Stops the static client's push service; any exception it throws, a null client included, is
     * printed and swallowed.
     */
    Runnable reTryPushService = new Runnable() {

        @Override
        public void run() {
            try {
                if (Const.DEBUG) {
                    Log.i(TAG, "again retry...");
                }

                mPushClient.stopPushService();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
}
