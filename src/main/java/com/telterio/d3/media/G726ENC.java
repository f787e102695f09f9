/*
 * Native methods backed by the encpcm library, which is loaded when the class initializes.
 */
package com.telterio.d3.media;

public class G726ENC {
    static {
        System.loadLibrary("encpcm");
    }

    public native int g726Encode(byte a[], byte b[], int len);

    public native void g726Init();
}
