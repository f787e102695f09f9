/*
 * Mutable holder for the q, t and u values and for profile fields such as nickname, avatar and
 * security contacts; every field is public and stays null until assigned.
 */
package com.qihoo360.accounts.core.auth.model;

public class UserTokenInfo {
    public String q;

    public String t;

    public String u;

    public String mUsername;

    public String mNickname;

    public String mAvatorUrl;

    public boolean mAvatorFlag;
    
    public String mLoginEmail;

    public String mSecEmail;

    public String mSecPhoneNumber;

    public String mSecPhoneZone;

    public String qid;

    @Override
    public String toString() {
        // Prints only qid, q and t and leaves the profile fields out.
        return "token info={qid=" + qid + ", q=" + q + ", t=" + t + "}";
    }
}
