/*
 * Performs one passport request over HttpURLConnection. It takes the URI, cookie and form params
 * from the IHttpPostHelper and sends them. It then records the response's Set-Cookie values and
 * returns the body. Each failure stage maps to its own ErrorCode inside HttpRequestException, so
 * callers can tell setup, send, status and receive errors apart.
 */
package com.qihoo360.accounts.core.http.p;

import android.content.Context;

import com.qihoo360.accounts.ErrorCode;
import com.qihoo360.accounts.core.CoreConstant;
import com.qihoo360.accounts.core.http.HttpHelperUtils;
import com.qihoo360.accounts.core.http.HttpRequestException;
import com.qihoo360.accounts.core.http.IHttpPostHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.utils.URLEncodedUtils;

/** A blocking form POST of the helper's params; call it off the main thread. */
public class SyncStringPostRequestWrapper {
    private static final int TIMEOUT_MS = 20000;

    private final IHttpPostHelper mHelper;
    /**
     * Filled by requestBytes and never cleared, so a reused wrapper keeps cookies from earlier
     * responses, with later values overwriting earlier ones.
     */
    private final Map<String, String> mCookie = new HashMap<String, String>();

    public SyncStringPostRequestWrapper(Context context, IHttpPostHelper helper) {
        mHelper = helper;
    }

    public String requestString() throws HttpRequestException {
        return new String(requestBytes(), StandardCharsets.UTF_8);
    }

    /** The cookies the response set, by name. */
    public Map<String, String> getCookie() {
        return mCookie;
    }

    byte[] requestBytes() throws HttpRequestException {
        HttpURLConnection conn;
        try {
            // openConnection does not connect yet; a null URI from the helper or a failure loading
            // the passport certificate also lands in this catch.
            conn = (HttpURLConnection) mHelper.getUri().toURL().openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(HttpHelperUtils.getSocketFactory());
            }
        } catch (Exception e) {
            throw new HttpRequestException(ErrorCode.ERR_CODE_CLIENT_PROTOCOL, e);
        }
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String cookie = mHelper.getCookie(new HashMap<String, String>());
            if (cookie != null) {
                conn.setRequestProperty(CoreConstant.HTTP_HAEDER_COOKIE, cookie);
            }
            OutputStream out = conn.getOutputStream();
            out.write(URLEncodedUtils.format(mHelper.getCryptedParams(), "UTF-8").getBytes(StandardCharsets.UTF_8));
            out.close();
            // getResponseCode is what sends the request and waits for the reply, so connect and
            // send timeouts surface here.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpRequestException(ErrorCode.ERR_CODE_HTTP_ERRCODE, null);
            }
        } catch (SocketTimeoutException e) {
            throw new HttpRequestException(ErrorCode.ERR_CODE_CONNECT_TIMEOUT, e);
        } catch (IOException e) {
            throw new HttpRequestException(ErrorCode.ERR_CODE_NETWORK_UNKNOWN, e);
        }
        try {
            // Index 0 is the status line, whose key is null, so the scan starts at 1 and stops at
            // the first missing key.
            for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
                if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
                    for (HttpCookie c : HttpCookie.parse(conn.getHeaderField(i))) {
                        mCookie.put(c.getName(), c.getValue());
                    }
                }
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream; the buffer is never empty, so 0 does not
            // occur.
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toByteArray();
        } catch (SocketTimeoutException e) {
            throw new HttpRequestException(ErrorCode.ERR_CODE_TRANS_TIMEOUT, e);
        } catch (IOException e) {
            throw new HttpRequestException(ErrorCode.ERR_CODE_TRANS_DATA, e);
        } finally {
            // Runs on success and on any read failure, releasing the connection.
            conn.disconnect();
        }
    }
}
