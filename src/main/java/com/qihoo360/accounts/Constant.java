/*
 * Collects the constants shared by the accounts code. They cover the service-binding action and
 * the names of the database, temporary database, flag and client-auth files. They also cover the
 * built-in service and add-account activity class names, string keys for passed parameters,
 * add-account type bit masks, preference names, account-update reason codes and version numbers.
 * Nothing here holds state; other classes only read these values.
 */
package com.qihoo360.accounts;

public class Constant {
    // 绑定服务的Action
    public static final String ACTION_START_SERVICE = "com.qihoo360.accounts.action.START_SERVICE";
    // 数据库文件名
    public static final String DATABASE_FILE_NAME = "qihoo360_accounts_db.dat";
    // 临时数据库文件名
    public static final String TEMP_DATABASE_FILE_NAME = "qihoo360_accounts_db.new";
    // 停用标志文件名
    public static final String STOP_FLAG_FILE_NAME = "qihoo360_accounts_stop.ini";
    // 使用中标志文件名
    public static final String INUSE_FLAG_FILE_NAME = "qihoo360_accounts_inuse.ini";

    public static final String CS_AUTH_FILE_NAME = "qihoo360_accounts_cs_auth.dat";
    public static final String CS_AUTH_BLACKLIST_FILE_NAME = "qihoo360_accounts_client_blacklist.dat";
    // 硬编码ID：主服务
    public static final String BUILTIN_MAIN_SERVICE = "com.qihoo360.accounts.svc.AccountService";

    // 硬编码ID：addAccount
    public static final String BUILTIN_ADD_ACTIVITY =
            "com.qihoo360.accounts.core.a.BuiltinAddAccountActivity";
    public static final String BUILTIN_DEBUG_ADD_ACTIVITY =
            "com.qihoo360.accounts.core.a.DebugAddAccountActivity";

    // 调用AddAccount是指定的登陆类型
    public static final String KEY_ADD_ACCOUNT_TYPE = "add_type";
    public static final String KEY_ADD_ACCOUNT_USER = "init_user";

    // 允许调用AddAccount指定的类型
    public static final int VALUE_ADD_ACCOUNT_UP_SMS_REGISTER = 0x0100;   //上行短信
    public static final int VALUE_ADD_ACCOUNT_DOWN_SMS_REGISTER = 0x0200; //下行短信
    public static final int VALUE_ADD_ACCOUNT_EMAIL_REGISTER = 0x0400;    //邮箱注册
    // 调试时所有类型均可增加帐号
    public static final int VALUE_ADD_ACCOUNT_DEBUG_ANY = 0x8000FFFF;

    /**
     * The register mask covers bits 8 to 15 and the login mask covers bits 0 to 7; together they
     * make 0xFFFF, the value of VALUE_ADD_ACCOUNT_ANY.
     */
    public static final int VALUE_ADD_ACCOUNT_ANY_REGISTER = 0x00FF00;    //含义为任何注册方式
    public static final int VALUE_ADD_ACCOUNT_ANY_LOGIN = 0x0000FF;       //含义为任何登陆方式
    public static final int VALUE_ADD_ACCOUNT_ANY = 0xFFFF;      //含义为任何方式

    // SharedPreferences - UI
    public static final String UI_SP_NAME = "qihoo360_accounts_ui";

    // SharedPreferences - 本地
    public static final String LOCAL_SP_NAME = "qihoo360_accounts_local";

    public static final String KEY_META_DATA_VERSION = "com.qihoo360.accounts.service.VERSION";
    public static final int SDK_VERSION = 1;
    // User - Account changed
    public static final String ACTION_ACCOUNTS_UPDATED = "com.qihoo360.accounts.action.ACCOUNTS_UPDATED";
    public static final String KEY_ACCOUNTS_CHANGED_ACCOUNT = "key_accounts_changed_account";

    public static final String KEY_ACCOUNTS_UPDATE_REASON = "reason";
    /**
     * Reason codes run from 0, for no change, to 4, for a user-data update.
     */
    public static final int REASON_ACCOUNTS_UPDATE_NONE = 0;
    public static final int REASON_ACCOUNTS_UPDATE_ADDED = 1;
    public static final int REASON_ACCOUNTS_UPDATE_REMOVED = 2;
    public static final int REASON_ACCOUNTS_UPDATE_UPDATED = 3;
    public static final int REASON_ACCOUNTS_UPDATE_USERDATA_UPDATE = 4;


    public static final int REQUIRED_API_VERSION = 1;
    public static final int REQUIRED_SVC_VERSION = 1;

    public static final String ACTION_OPERATION_CANCELED = "com.qihoo360.accounts.action.OPERATION_CANCELED";

    public static final String KEY_INNER_REQUEST_PID = "inner_request_pid";
    public static final String KEY_INNER_REQUEST_UID = "inner_request_uid";
    public static final String KEY_INNER_REQUEST_PACKAGE_NAME = "inner_package_name";

    public static final String KEY_CLIENT_AUTH_CRYPT_KEY = "client_auth_crypt_key";
    public static final String KEY_CLIENT_AUTH_SIGN_KEY = "client_auth_sign_key";
    public static final String KEY_CLIENT_AUTH_FROM = "client_auth_from";

    public static final String KEY_BIND_VERSION = "sdk_version";

    public static final String KEY_REQUEST_SN = "request_sn";
}
