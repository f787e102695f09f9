/*
 * Sends one POST request and returns the full response body as bytes, or null on any failure. When
 * a token is given, Q and T are appended to the body, the whole string is DES-encrypted with
 * DesUtil and wrapped as "parad=...&from=mpc_ipcam_and". Without a token, the body is sent exactly
 * as given.
 */
package com.telterio.d3.utils;

import android.util.Log;

import com.qihoo360.accounts.core.auth.model.UserTokenInfo;
import com.qihoo360.accounts.utils.DesUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpHelper {
    
    private static final String TAG = "HttpHelper";
    
    /**
     * 发送POST请求，带用户token时对请求体加密
     *
     * @param path post请求地址
     * @param body post请求参数
     * @param mUserTokenInfo 用户token，可为null
     * @return 响应数据，失败时为null
     */

    public static byte[] sendRequest(String path, String body, UserTokenInfo mUserTokenInfo) {
        byte[] data = null;

        HttpURLConnection conn = null;

        InputStream inStream = null;
        DataOutputStream dos = null;

        ByteArrayOutputStream bos = null;

        // The log is written before Q and T are added and before encryption, so it shows the
        // caller's plain body.
        Log.d(TAG, "Sending request: " + path + "\nbody: " + body);

        if (mUserTokenInfo != null) {
            // Example: "a=1" becomes "a=1&Q=<q>&T=<t>"; a null or empty body becomes
            // "Q=<q>&T=<t>".
            if (body != null && body.length() > 0) {
                body += "&";
            } else {
                body = "";
            }
            body += "Q=" + mUserTokenInfo.q + "&T=" + mUserTokenInfo.t;

            try {
                body = DesUtil.qucDesEncryptStr(body, "<DES_KEY>");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // An encryption failure returns null before any connection is opened.
                return data;
            }

            body = "parad=" + body + "&from=mpc_ipcam_and";

        }

        try {
            // 建立连接
            URL url = new URL(path);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false); // Post cannot use caches
            conn.setInstanceFollowRedirects(true);
            // Only a 20 s connect timeout is set; reading the response has no timeout.
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("POST");
            dos = new DataOutputStream(conn.getOutputStream());

            dos.writeBytes(body);
            // getInputStream sends the written body and waits for the reply. HttpURLConnection
            // throws here on error status codes, and the catch below then leaves data as null.
            inStream = conn.getInputStream();
            dos.flush();

            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = inStream.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }
            data = bos.toByteArray();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors while closing are ignored, so data still holds the body that was already
            // read.
            try {
                // clean up
                if (dos != null) {
                    dos.close();
                }

                if (inStream != null) {
                    inStream.close();
                }

                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ioex) {

            }
        }
        return data;
    }

}
