package com.qihoo360.accounts.core.auth.model;

/**
 * 统一验证码对象
 * 
 */
public class CaptchaData {
    /** 验证码 */
    public byte[] bytes;

    /** unique code */
    public String sc;
}
