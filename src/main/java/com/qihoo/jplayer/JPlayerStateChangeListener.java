/*
 * Callbacks that JPlayer fires after its open, close, pause and resume actions.
 */
package com.qihoo.jplayer;

public interface JPlayerStateChangeListener {

	void onPause();

	void onResume();
	
	void onOpenPlayer();
	
	void onClosePlayer();
		
}
