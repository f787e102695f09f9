/*
 * Downloads an APK to a target file on a background thread and mirrors the download's progress,
 * failure and completion in a status-bar notification. SimpleDownloadTask reports back through the
 * listener methods, which drive DownloadNotification under one notification id and clear the
 * shared downloading flag.
 */
package com.telterio.updatev3;

import android.content.Context;

import com.telterio.d3.Const;

import java.io.File;

public class ApkDownloader implements SimpleDownloadListener {
	private Context mContext;
	private int mId;
	private File mTargetFile;
	private SimpleDownloadTask mDownloadTask;
	private DownloadNotification mNotification;
	private String mNotificationTitle;
	private boolean mFinished = true;
	/**
	 * Static, so only one download runs at a time across all instances. It is set in downloadAPK
	 * and cleared only by onError, onComplete or an empty URL.
	 */
	private static boolean mDownloading = false;
	
	public boolean isFinished() {
		return mFinished;
	}
	
	public boolean isDownloading() {
		return mDownloading;
	}
	
	public ApkDownloader(Context context, int id, File targetFile, String notiTitle) {
		mContext   = context;
		mId        = id;
		mTargetFile= targetFile; 
		mNotificationTitle = notiTitle;
		mDownloadTask = new SimpleDownloadTask();
		mDownloadTask.setListener(this);
		mNotification = new DownloadNotification(context,targetFile);
		mFinished = false;
	}
	
	public void downloadAPK(final String url) {
		if (Const.DEBUG) {
			System.out.println(url);
		}
		
		if (!mDownloading) {
			mDownloading = true;
			mFinished = false;
			
			new Thread() {
				@Override public void run(){
					// A null or empty URL, such as an unset UpDateUrl preference, never reaches
					// the task and ends in a failure notification.
					if (url != null && url.length()!=0) {
						mDownloadTask.download(url, mTargetFile);
					} else {
						mNotification.notifyFail(mId);
						mDownloading = false;
					}
				}
			}.start();
			
			mNotification.setTitle(mNotificationTitle).notifyStartDownload(mId);
		}
	}

	@Override
	public void onError(int errorCode) {
		mNotification.notifyFail(mId);
		
		mDownloading = false;
	}

	@Override
	public void onUpdateProgress(int progress) {
		mNotification.updateProgress(mId, 100, progress);
	}

	@Override
	public void onComplete() {
		mNotification.notifyComplete(mId, "");
		mDownloading = false;
		mFinished = true;
	}
	
    
}
