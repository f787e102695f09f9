/*
 * Defines integer error categories (10000 to 10002) and specific error codes (from 20001, with
 * network codes from 20100) that are reported in pairs. The auth classes pass a category and a
 * code together to their listeners. Under ERR_TYPE_USER_CENTER the code is the server's own errno
 * rather than one of these values.
 */
package com.qihoo360.accounts;

public class ErrorCode {
    // 错误类别
    public static final int ERR_TYPE_USER_CENTER = 10000;
    public static final int ERR_TYPE_NETWORK = 10001;
    public static final int ERR_TYPE_APP_ERROR = 10002;      // 客户端错误

    // 具体错误码
    public static final int ERR_CODE_BAD_JSON_DATA = 20001;
    public static final int ERR_CODE_BAD_SERVER_DATA = 20002;
    public static final int ERR_CODE_SSL_EXCEPTION = 20017;

    public static final int ERR_CODE_NEED_AUTH_PERMISSION = 20007;
    public static final int ERR_CODE_AUTH_PERMISSION_DENY_VERIFY = 20019;
    public static final int ERR_CODE_AUTH_PERMISSION_DENY_STATIC = 20020;
    public static final int ERR_CODE_AUTH_PERMISSION_DENY_DYNAMIC = 20021;
    public static final int ERR_CODE_BIND_SERVICE_FAIL = 20013;
    public static final int ERR_CODE_ATTACH_BINDER_FAIL = 20014;
    public static final int ERR_CODE_CALL_AUTH_CLIENT_EXCEPTION = 20022;

    public static final int ERR_CODE_AUTH_PERMISSION_DENY = 20008;
    public static final int ERR_CODE_NEED_CLIENT_PERMISSION = 20009;
    public static final int ERR_CODE_NEED_READ_PERMISSION = 20010;
    public static final int ERR_CODE_NEED_WRITE_PERMISSION = 20011;
    public static final int ERR_CODE_OUT_OF_CERT_VALID_TIME = 20012;

    public static final int ERR_CODE_CANNOT_GET_CHPTCHA_FROM_DOWN_SMS = 20003; // 不能从下行短信中取到校验码
    public static final int ERR_CODE_LISTENING_DOWN_SMS_TIMEOUT = 20004;       // 下行短信等待超时
    public static final int ERR_CODE_CANNOT_SEND_SMS = 20005;                  // 不能发送短信
    public static final int ERR_CODE_CHECK_UP_SMS_REG_TIMEOUT = 20006;         // 回查注册状态超时

    public static final int ERR_CODE_EMPTY_CAPTCHA = 20016;
    public static final int ERR_CODE_INVALID_PARAMETER = 20015;
    public static final int ERR_CODE_USER_DATA_TOO_LENGTH = 20018;

    // 网络
    public static final int ERR_CODE_NETWORK_UNAVAILABLE = 20100;
    public static final int ERR_CODE_CLIENT_PROTOCOL = 20101;
    public static final int ERR_CODE_TRANS_DATA = 20102;
    public static final int ERR_CODE_CONNECT_TIMEOUT = 20103;
    public static final int ERR_CODE_TRANS_TIMEOUT = 20104;
    public static final int ERR_CODE_HTTP_ERRCODE = 20105;
    public static final int ERR_CODE_NETWORK_UNKNOWN = 20106;

    public static final int ERR_CODE_UNKNOWN = 20107;
}
