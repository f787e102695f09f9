/*
 * Reports the outcome and the percentage progress of SimpleDownloadTask.
 */
package com.telterio.updatev3;

public interface SimpleDownloadListener {
    //download success
    void onComplete();

    //download failed
    void onError(int errorCode);

    //download progress[0-100]
    void onUpdateProgress(int progress);
}
