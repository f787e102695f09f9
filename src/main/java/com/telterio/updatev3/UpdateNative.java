/*
 * Loads the updatev3 native library and exposes its INI parsing and script check.
 */
package com.telterio.updatev3;

import com.qihoo360.mobilesafe.updatev3.model.UpiniParsedResult;

public class UpdateNative {

    static {
        System.loadLibrary("updatev3");
    }

    public native static UpiniParsedResult parseUpdateIniNative(String strPath);

    public native static int checkScriptNative(String checkScriptName);
}
