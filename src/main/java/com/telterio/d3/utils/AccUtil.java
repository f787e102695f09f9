/*
 * Keeps the signed-in account's data in one private SharedPreferences file, "ACC_INFO", through a
 * single shared instance. Most string fields go through encryptData on write and dycryptData on
 * read, using AES with Base64 via AESUtil. The q and t values and the boolean flags are stored in
 * plain form. getUserToken rebuilds a UserTokenInfo from these keys. removeUserToken clears the
 * file, and both it and setVerify(true) use the stored context to cancel notifications.
 */
package com.telterio.d3.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.telterio.d3.exception.telterioAesException;
import com.telterio.d3.patternlock.PatternLockControl;
import com.qihoo360.accounts.core.auth.model.UserTokenInfo;

/**
 * 保存用户信息
 */
public class AccUtil {

    /**
     * Holds the Context from the latest getInstance call and is replaced on every call;
     * removeUserToken and killNotify depend on it.
     */
    private Context context;
    private static final String ACC_INFO = "ACC_INFO";

    /**
     * Opened only once, from the Context given when the instance was first created.
     */
    private SharedPreferences mSP;

    private static AccUtil sInstance;

    private AccUtil(Context con) {
        mSP = con.getSharedPreferences(ACC_INFO, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a null Context. The lazy creation is not synchronized, and later calls only
     * swap the context field, never the preferences file.
     */
    public static AccUtil getInstance(Context con) {
        if (con == null) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new AccUtil(con);
        }
        sInstance.context = con;
        return sInstance;
    }

    /**
     * Null and "" come back unchanged, so they are stored as-is. If AESUtil throws, the plain
     * value is returned and then written unencrypted.
     */
    private String encryptData(String src){
        try {
            if (src != null && !src.equals("")) {
                return AESUtil.encryptBase64("<AES_KEY>", src);

            }else {
                return src;
            }
        } catch (telterioAesException e) {
            e.printStackTrace();
            return src;
        }
    }
    /**
     * AES解密
     *
     * @param key
     * @return
     */
    private String dycryptData(String key){
        try {
            // A missing or empty entry yields null, and so does any value that throws on
            // decryption; callers cannot tell these cases apart.
            String src = mSP.getString(key, null);
            if (src != null && !src.equals("")) {
                return AESUtil.decryptBase64("<AES_KEY>", src);

            }else{
                return null;
            }
        } catch (telterioAesException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 存储用户信息
     *
     * @param userToken --用户信息
     */
    public void setUserToken(UserTokenInfo userToken, String sessionId) {
        //执行存储数据操作
        mSP.edit().putString("qid", encryptData(userToken.qid)).putString("q", userToken.q)
                .putString("t", userToken.t).putString("u", encryptData(userToken.u))
                .putString("user_name", encryptData(userToken.mUsername))
                .putString("avator_url", userToken.mAvatorUrl == null ? null : userToken.mAvatorUrl.equals("") ? null : encryptData(userToken.mAvatorUrl))
                .putString("login_email",
                        userToken.mLoginEmail == null ? null : userToken.mLoginEmail.equals("") ? null : encryptData(userToken.mLoginEmail))
                .putString("nick_name",
                        userToken.mNickname == null || userToken.mNickname.equals("") ? null : encryptData(userToken.mNickname))
                .putString("sec_email", encryptData(userToken.mSecEmail))
                .putString("sec_phone_num", encryptData(userToken.mSecPhoneNumber))
                .putString("sec_phone_zone", encryptData(userToken.mSecPhoneZone))
                .putBoolean("avator_flag", userToken.mAvatorFlag)
                .putString("sessionId", encryptData(sessionId)).commit();
    }

    /**
     * 存储用户名 --Account
     *
     * @param u
     */
    public void setAccount(String u) {
        // Only "u" is rewritten; the other token fields keep whatever was stored before.
        mSP.edit().putString("u", encryptData(u)).commit();
    }

    /**
     * 获取用户名 --Account
     *
     * @return
     */
    public String getAccount() {
        return dycryptData("u");
    }

    /**
     * 获取Q id
     *
     * @return
     */
    public String getQID() {
        return dycryptData("qid");
    }

    /**
     * 存储q
     *
     * @param s
     */
    public void setQ(String s) {
        // Unlike u and qid, q (and t below) go through neither encryptData nor dycryptData, so
        // they are written and read as raw strings.
        mSP.edit().putString("q", s).commit();
    }

    /**
     * 获取q
     *
     * @return
     */
    public String getQ() {
        return mSP.getString("q", null);
    }

    /**
     * 存储t
     *
     * @param s
     */
    public void setT(String s) {
        mSP.edit().putString("t", s).commit();
    }

    /**
     * 获取t
     *
     * @return
     */
    public String getT() {
        return mSP.getString("t", null);
    }

    /**
     * 获取用户名
     *
     * @return
     */
    public String getUserName() {
        return dycryptData("user_name");
    }

    /**
     * 获取邮箱
     *
     * @return
     */
    public String getEmail() {
        return dycryptData("login_email");
    }

    /**
     * 获取昵称
     *
     * @return
     */
    public String getNickName() {
        return dycryptData("nick_name");
    }

    /**
     * 存储昵称
     *
     * @param nickName
     */
    public void setNickName(String nickName) {
        mSP.edit().putString("nick_name", encryptData(nickName)).commit();
    }

    /**
     * 存储头像Url
     *
     * @param avatorUrl
     */
    public void setAvatorUrl(String avatorUrl) {
        mSP.edit().putString("avator_url", encryptData(avatorUrl)).commit();
    }

    /**
     * 获取头像Url
     *
     * @return
     */
    public String getAvatorUrl() {
        return dycryptData("avator_url");
    }

    /**
     * 获取安全手机号
     *
     * @return
     */
    public String getSecPhoneNumber() {
        return dycryptData("sec_phone_num");
    }

    /**
     * 获取用户的token
     *
     * @return
     */
    public UserTokenInfo getUserToken() {
        // A token is returned only when u, qid, q and t are all present. For example, after
        // setAccount alone, qid is null, so the result is null.
        String u = dycryptData("u");
        String qid = dycryptData("qid");

        String q = mSP.getString("q", null);
        String t = mSP.getString("t", null);
        if (u == null || qid == null || q == null || t == null) {
            return null;
        }

        UserTokenInfo userToken = new UserTokenInfo();
        userToken.u = u;
        userToken.qid = qid;
        userToken.q = q;
        userToken.t = t;
        // These optional fields may each be null without rejecting the token.
        userToken.mUsername = dycryptData("user_name");
        userToken.mAvatorUrl = dycryptData("avator_url");
        userToken.mLoginEmail = dycryptData("login_email");
        userToken.mNickname = dycryptData("nick_name");
        userToken.mSecEmail = dycryptData("sec_email");
        userToken.mSecPhoneNumber = dycryptData("sec_phone_num");
        userToken.mSecPhoneZone = dycryptData("sec_phone_zone");
        userToken.mAvatorFlag = mSP.getBoolean("avator_flag", false);
        return userToken;
    }

    /**
     * 移除 userToken
     */
    public void removeUserToken() {
        // The pattern lock is switched off before the wipe, so context must already have been set
        // by getInstance.
        PatternLockControl.getInstance(context).saveOpenPatternLock(false);
        // clear() removes every key, including "verify" and "sessionId", not only the token
        // fields.
        mSP.edit().clear().commit();
        killNotify();
    }

    /**
     * 获取sessionId
     *
     * @return
     */
    public String getSessionId() {
        return dycryptData("sessionId");
    }

    /**
     * 存储sessionId
     *
     * @param sessionId
     */
    public void setSessionId(String sessionId) {
        mSP.edit().putString("sessionId", encryptData(sessionId)).commit();
    }

    /**
     * 获取是否验证过设备
     *
     * @return
     */
    public boolean getVerify() {
        return mSP.getBoolean("verify", false);
    }

    /**
     * 设置设备验证状态
     *
     * @param verify
     */
    public void setVerify(boolean verify) {
        // The flag is committed before any notification work. Setting it to false leaves existing
        // notifications in place.
        mSP.edit().putBoolean("verify", verify).commit();
        if (verify) {
            killNotify();
        }
    }

    /**
     * Cancels three fixed notification ids through the context saved by getInstance.
     */
    private void killNotify() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(8739);
        notificationManager.cancel(8740);
        notificationManager.cancel(8738);
    }
}
