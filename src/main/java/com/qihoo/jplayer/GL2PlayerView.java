/*
 * Shows the player's video on a GLES 2 surface: the renderer passes each new surface size to
 * GL2JNILib.init and calls GL2JNILib.step once per frame, both on the GL thread that GLSurfaceView
 * runs.
 */
package com.qihoo.jplayer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.android.gl2jni.GL2JNILib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Video surface: the player library draws its latest decoded frame through GL2JNILib.
 */
public class GL2PlayerView extends GLSurfaceView {

	public GL2PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must come before setRenderer, since GLSurfaceView throws if the version is set once a
		// renderer exists.
		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GL2JNILib.init(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				GL2JNILib.step();
			}
		});
	}
}
