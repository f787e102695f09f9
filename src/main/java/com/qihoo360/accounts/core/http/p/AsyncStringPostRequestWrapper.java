/*
 * Uses the same threading as the bytes wrapper, but the body is decoded as UTF-8 text and the
 * caller reads the whole cookie map.
 */
package com.qihoo360.accounts.core.http.p;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.accounts.core.http.HttpRequestException;
import com.qihoo360.accounts.core.http.IHttpPostHelper;

import java.util.Map;

/** Posts on a worker thread; dataArrival and exceptionCaught run on the main thread. */
public abstract class AsyncStringPostRequestWrapper {
    private final SyncStringPostRequestWrapper mRequest;

    public AsyncStringPostRequestWrapper(Context context, IHttpPostHelper helper) {
        mRequest = new SyncStringPostRequestWrapper(context, helper);
    }

    public void execute() {
        new Thread(() -> {
            Runnable result;
            try {
                // requestString decodes as UTF-8 whatever charset the server declares.
                String body = mRequest.requestString();
                result = () -> dataArrival(body);
            } catch (HttpRequestException e) {
                result = () -> exceptionCaught(e.getErrorCode());
            }
            new Handler(Looper.getMainLooper()).post(result);
        }).start();
    }

    /**
     * Returns the live map the request filled, not a copy; it is complete by the time dataArrival
     * runs, because cookies are read before the body.
     */
    public Map<String, String> getCookie() {
        return mRequest.getCookie();
    }

    protected abstract void dataArrival(String data);

    public abstract void exceptionCaught(int errorCode);
}
