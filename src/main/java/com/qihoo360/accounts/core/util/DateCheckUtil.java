/*
 * Any failure counts as outside: a missing or unreadable certificate, or a clock before its start
 * or after its end.
 */
package com.qihoo360.accounts.core.util;

import com.qihoo360.accounts.core.http.HttpHelperUtils;

public class DateCheckUtil {

    /** True only while the device clock lies inside the validity of the passport certificate. */
    public static boolean isInCertifacateValidTime() {
        try {
            HttpHelperUtils.getPassportCert().checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
