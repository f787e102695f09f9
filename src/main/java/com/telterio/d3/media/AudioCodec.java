/*
 * Native methods backed by the audiocodec library, which is loaded when the class initializes.
 */
package com.telterio.d3.media;

public class AudioCodec {
    static {
        System.loadLibrary("audiocodec");
    }

    public native int g726Encode(byte a[], byte b[], int len);

    public native int g726Init();
}
