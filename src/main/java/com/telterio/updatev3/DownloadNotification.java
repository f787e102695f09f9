/*
 * Builds and reposts a custom-layout download notification from mutable state set through
 * chainable setters, and each notify call rebuilds it from scratch under the given id. The stage
 * methods (start, progress, complete, fail) set the fields for each stage. Once a stage marks the
 * download done, notify points the notification at the APK install screen and also launches that
 * screen directly.
 */
package com.telterio.updatev3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.telterio.d3.CamApplication;
import com.qihoo.jia.R;

import java.io.File;

public class DownloadNotification {
	
	private Context mContext;
	private NotificationManager mNM;

	private String mText;
	private String mTitle;
	private int    mIconId;
	private int    mMax;
	private int    mProgress;
	private int    mFlags;
	/**
	 * Fixed at construction, so every repost of the notification keeps the same timestamp.
	 */
	private long   mWhen;
	
	private PendingIntent mContentIntent;
	private PendingIntent mDownloadingIntent;
	private PendingIntent mInstallIntent;
	/**
	 * Set to true only by notifyComplete; while it is true, each notify call relaunches the
	 * installer.
	 */
	private boolean mDone;
	
	public DownloadNotification(Context context, File saveFile) {
		mContext = context;
		mNM       = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mIconId   = android.R.drawable.stat_sys_download;
		mMax      = 0;
		mProgress = 0;
		
		Intent resultIntent = new Intent();
		// An empty Intent that only serves as the click target during the download.
		mDownloadingIntent  = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mDone = false;
		mWhen = System.currentTimeMillis();
	}
	
	public DownloadNotification setTitle(String title)  {
		mTitle = title;
		return this;
	}
	
	public DownloadNotification setIcon(int iconId) {
		mIconId = iconId;
		return this;
	}
	
	/**
	 * The text becomes a whole percentage; for example, max 100 and progress 37 give 37%. With max
	 * 0 the previous text is kept, which is how notifyComplete and notifyFail keep their own text.
	 */
	public DownloadNotification setProgress(int max, int progress) {	
		mMax = max;
		mProgress = progress;
		
		if (max != 0) {
			mText = progress * 100 / max + "%";
		}
		
		return this;
	}
	
	public DownloadNotification setOngoing(boolean value) {
		setFlag(Notification.FLAG_ONGOING_EVENT, value);
		return this;
	}
	
	public DownloadNotification setContentIntent(PendingIntent intent) {
		mContentIntent = intent;
		return this;
	}
	
	public DownloadNotification setAutoCancel(boolean value) {
		setFlag(Notification.FLAG_AUTO_CANCEL, value);
		return this;
	}
	
	public DownloadNotification setText(String text) {
		mText = text;
		return this;
	}
	
	public void updateProgress(int id, int max, int progress) {
		setProgress(max, progress).notify(id);
	}
	
	public void notifyStartDownload(int id) {
		mDone = false;
		// The ongoing flag stops the user from swiping the notification away until completion or
		// failure clears it.
		setContentIntent(mDownloadingIntent).setProgress(100, 0).setOngoing(true).notify(id);
	}
	
	public void notifyComplete(int id, String text) {
		mDone = true;
		// The content intent set here is replaced in notify, because mDone is true.
		setIcon(android.R.drawable.stat_sys_download_done).
		        setText(text).
		        setProgress(0,0).
		        setOngoing(false).
		        setContentIntent(mInstallIntent).
		        notify(id);
	}
	
	public void notifyFail(int id) {
		mDone = false;
		setIcon(android.R.drawable.stat_sys_download_done).
        setText(mContext.getString(R.string.download_failed)).
        setProgress(0,0).
        setOngoing(false).
        setAutoCancel(true).
        notify(id);
	}
	
	public void notify(int id) {
		Notification notification = new Notification();
		
		notification.icon = mIconId;
		notification.tickerText = mTitle;
		notification.contentIntent = mContentIntent;
		notification.flags = mFlags;
		notification.when = mWhen;
		
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(),R.layout.notification_download);

		contentView.setTextViewText(R.id.title, mTitle);
		contentView.setTextViewText(R.id.percent, mText);
        contentView.setImageViewResource(R.id.icon, mIconId);

        // The bar is indeterminate while progress is 0, for example right after
        // notifyStartDownload.
        contentView.setProgressBar(R.id.progress, mMax, mProgress, mProgress == 0);
        if(mDone ) {
        	CamApplication cApp = (CamApplication)mContext.getApplicationContext();
        	
        	// 开始安装
            contentView.setTextViewText(R.id.percent, mContext.getString(R.string.install));
            // Uses request code 0 and no flags; the intent opens 360jia.apk in the SD cache
            // directory.
            PendingIntent piIntent = PendingIntent.getActivity(mContext, 0,getInstallLatestVersionApk(cApp), 0);
            notification.contentIntent = piIntent;

            // A finished download shows a full bar.
            contentView.setProgressBar(R.id.progress, 100, 100, mProgress == 100);
        	mContext.startActivity(getInstallLatestVersionApk(cApp));
        }
        notification.contentView = contentView;

		mNM.notify(id, notification);
	}
	
	public void cancel(int id) {
		mNM.cancel(id);
	}
	
	/**
	 * Sets or clears the mask bits in mFlags, such as FLAG_AUTO_CANCEL, and leaves the other bits
	 * untouched.
	 */
	private void setFlag(int mask, boolean value) {
		if (value) {
			mFlags |= mask;
		} else {
			mFlags &= ~mask;
		}
	}
	
    /**
     * NEW_TASK lets the intent start from a non-Activity context, such as the application in
     * notify and in CheckAppUpdate.Start.
     */
    public static  Intent getInstallLatestVersionApk(CamApplication cApp) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(cApp.getSDcacheDir() + "/360jia.apk")), "application/vnd.android.package-archive");
		return intent;
	}

}
