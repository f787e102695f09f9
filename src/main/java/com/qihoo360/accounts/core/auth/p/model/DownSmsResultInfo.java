package com.qihoo360.accounts.core.auth.p.model;

/** Reply to CommonAccount.sendSmsCode. */
public class DownSmsResultInfo extends GeneralInfo {
}
