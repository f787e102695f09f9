/*
 * Holds constants for the core code: UTF-8 as the default encoding, user-center error codes for a
 * needed or wrong captcha, helper parameter names and the Cookie header name.
 */
package com.qihoo360.accounts.core;

/**
 * Core专用的常量
 */
public class CoreConstant {
    public static final String DEFAULT_ENCODING = "UTF-8";

    // 验证码
    public static final int UC_ERROR_CODE_NEED_CAPTCH = 5010;
    public static final int UC_ERROR_CODE_CAPTCH_ERROR = 5011;

    // Helper方法调用时需要传递的参数名称
    public static final String PARAM_Q = "Q";
    public static final String PARAM_T = "T";

    // HTTP接口使用的Header
    public static final String HTTP_HAEDER_COOKIE = "Cookie";
}
