/*
 * Runs one passport POST off the main thread and returns the raw reply bytes. Subclasses implement
 * dataArrival and exceptionCaught. Once data arrives, getResponseHeaders picks the wanted cookies
 * out of those the response set.
 */
package com.qihoo360.accounts.core.http.p;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.accounts.core.http.HttpRequestException;
import com.qihoo360.accounts.core.http.IHttpPostHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Posts on a worker thread; dataArrival gets the raw body, both callbacks on the main thread. */
public abstract class AsyncBytesPostRequestWrapper {
    private final SyncStringPostRequestWrapper mRequest;
    private final List<String> mCookieKeys;

    /** The second argument is unused (callers pass null). */
    public AsyncBytesPostRequestWrapper(Context context, Object unused, IHttpPostHelper helper,
            List<String> cookieKeys) {
        mRequest = new SyncStringPostRequestWrapper(context, helper);
        mCookieKeys = cookieKeys;
    }

    public void execute() {
        // Each call starts a new thread but reuses the same request, so cookies from earlier calls
        // stay in its map.
        new Thread(() -> {
            Runnable result;
            try {
                byte[] body = mRequest.requestBytes();
                result = () -> dataArrival(body);
            } catch (HttpRequestException e) {
                // Only HttpRequestException is caught here; it becomes an exceptionCaught call
                // carrying its code.
                result = () -> exceptionCaught(e.getErrorCode());
            }
            new Handler(Looper.getMainLooper()).post(result);
        }).start();
    }

    /** The response cookies named in cookieKeys. */
    public Map<String, String> getResponseHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        for (String key : mCookieKeys) {
            // A requested key that the response did not set maps to null, so the map always has
            // one entry per key.
            headers.put(key, mRequest.getCookie().get(key));
        }
        return headers;
    }

    protected abstract void dataArrival(byte[] data);

    public abstract void exceptionCaught(int errorCode);
}
