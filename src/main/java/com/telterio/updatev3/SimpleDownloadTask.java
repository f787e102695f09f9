/*
 * Downloads one URL into a file on the calling thread and reports through an optional listener.
 * download blocks while it copies the body in 1 KB chunks, reporting progress at most once every
 * two seconds. stop may be called from another thread, since it only sets a volatile flag that the
 * copy loop checks before each read. The final state is kept in mState and passed to setState,
 * which decides which listener method fires.
 */
package com.telterio.updatev3;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleDownloadTask {
    public static final int STATE_STOPPED = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_SUCCESS = 0;

    private String TAG = SimpleDownloadTask.class.getSimpleName();
    private static final long UPDATE_INTERVAL = 2000;
    private volatile boolean mStopped = false;
    /**
     * Starts as failed, so getState before any download, or after an early return, reads 2.
     */
    private int mState = STATE_FAILED;
    private SimpleDownloadListener mListener;

    public void setListener(SimpleDownloadListener listener) {
        mListener = listener;
    }

    public int getState() {
        return mState;
    }

    /**
     * download does not reset mState at the start, so getState shows the previous run's result
     * until this run ends.
     */
    public void download(String url, File savePath) {
        mStopped = false;
        InputStream inStream = null;
        FileOutputStream outStream = null;
        HttpURLConnection httpConn = null;

        try {
            httpConn = (HttpURLConnection) new URL(url)
                    .openConnection();
            httpConn.setConnectTimeout(20000);
            httpConn.connect();
            int httpStatus = httpConn.getResponseCode();
            if (httpStatus != HttpURLConnection.HTTP_OK) {
                setState(STATE_FAILED);
                return;
            }
            int totalSize = httpConn.getContentLength();
            // A missing length (-1) or an empty body counts as a failure, which also keeps the
            // progress division below from dividing by zero.
            if (totalSize < 1) {
                setState(STATE_FAILED);
                return;
            }

            inStream = httpConn.getInputStream();

            // The old file is deleted only after the response is known to be good, so a failed
            // request leaves it in place.
            if (savePath.exists()) {
                savePath.delete();
            }

            outStream = new FileOutputStream(savePath);
            byte[] bytes = new byte[1024];
            int readBytes = 0;
            int downloadedSize = 0;
            long startTIme = System.currentTimeMillis();
            // The stop flag is tested before each read, so a stop takes effect after at most one
            // more chunk.
            while (!mStopped
                    && (readBytes = inStream.read(bytes, 0, bytes.length)) != -1) {
                outStream.write(bytes, 0, readBytes);
                outStream.flush();
                downloadedSize += readBytes;
                long nowTime = System.currentTimeMillis();
                if (nowTime - startTIme > UPDATE_INTERVAL) {
                    startTIme = nowTime;
                    if (mListener != null) {
                        // The long multiply avoids int overflow on big files: 30,000,000 bytes ×
                        // 100 exceeds the int range. For 2,500 of 5,000 bytes, 2500*100/5000 gives
                        // 50. Because of the two-second interval, 100 may never be reported.
                        mListener.onUpdateProgress((int) (downloadedSize * 100L
                                / totalSize));
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            setState(STATE_FAILED);
            return;
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                // closing failures are ignored
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        // A stopped download deletes its partial file; the exception path returns earlier and
        // skips this check.
        if(mStopped){
            if (savePath.exists()){
                savePath.delete();
            }
            setState(STATE_STOPPED);
            return;
        }

        setState(STATE_SUCCESS);
    }

    public void stop() {
        mStopped = true;
    }

    private void setState(int st) {
        mState = st;
        if (mListener != null) {
            // Only FAILED (2) calls onError and SUCCESS (0) calls onComplete; STOPPED (1) matches
            // neither branch, so a stop notifies the listener of nothing.
            if (st >= STATE_FAILED) {
                mListener.onError(st);
            } else if (st == STATE_SUCCESS) {
                mListener.onComplete();
            }
        }
    }
}
