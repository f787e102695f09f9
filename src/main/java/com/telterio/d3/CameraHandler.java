/*
 * Contract a host implements so camera list code can report per-camera actions and read the camera
 * list, a public flag and a Context.
 */
package com.telterio.d3;

import android.content.Context;

import com.telterio.d3.data.Camera;

import java.util.ArrayList;

public interface CameraHandler {

	abstract public void onUnfold(boolean isVisible,int position);
	
	abstract public void onCollect(Camera camera,int position);
	
	abstract public void onHistoricalEvents(Camera camera);
	
	abstract public void onSetting(Camera camera);

	abstract public void onShare(Camera camera);
	
	abstract public void onStartVideo(Camera camera);
	
	abstract public ArrayList<Camera> getCameraList();
	
	abstract public boolean isPublic();
	
	abstract public Context getContext();
}
