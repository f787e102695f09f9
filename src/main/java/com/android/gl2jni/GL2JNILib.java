/*
 * Loads two native libraries once, when the class is first used, and exposes native init and step
 * entry points.
 */
package com.android.gl2jni;

public class GL2JNILib {

    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("jplayer");
    }

    public static native void init(int width, int height);
    public static native void step();
    
}
