/*
 * Guides the user through two setup steps held in a ViewFlipper, with a blinking LED animation and
 * sound cues. After the first sound loads, message 1 is sent with a 500 ms delay and doMessage
 * plays that sound. The power-next button flips to the reset step, stops the first sound and
 * schedules message 2, which plays the reset sound. The reset-next button starts
 * CameraSettingsWifiActivity in the sound-wifi mode. Two underlined links add a help overlay
 * through the WindowManager, which the overlay's close button, back and onDestroy remove. onStop
 * cancels pending messages and stops both sounds.
 */
package com.telterio.d3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qihoo.jia.R;

import java.util.HashMap;

public class SetupGuideActivity extends AppBaseActivity implements View.OnClickListener{

	
	private  ViewFlipper vfAddGuide;
	private  Button btnPowerNext;
	private  Button 		btnResetNext;
	private WindowManager wm;
	private AnimationDrawable animationgreen;
	private boolean isPlayed = false;
	private TextView tv_abnormal1;
	private TextView tv_abnormal2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_camera_guide);
		wm = getWindowManager();
		vfAddGuide = (ViewFlipper)findViewById(R.id.vf_add_guide);
		btnPowerNext = (Button)findViewById(R.id.btn_power_next);
		btnResetNext = (Button)findViewById(R.id.setp_2_next_btn);
		tv_abnormal1 = (TextView)findViewById(R.id.tv_abnormal1);
		tv_abnormal2 = (TextView)findViewById(R.id.tv_abnormal2);
		// setFlags replaces every paint flag with just underline and anti-alias.
		tv_abnormal1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG |Paint.ANTI_ALIAS_FLAG); 
		tv_abnormal2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG |Paint.ANTI_ALIAS_FLAG); 
		btnPowerNext.setOnClickListener(this);
		btnResetNext.setOnClickListener(this);
		tv_abnormal1.setOnClickListener(this);
		tv_abnormal2.setOnClickListener(this);
		ImageView img_led_green = (ImageView)findViewById(R.id.img_led_green);
		animationgreen=(AnimationDrawable) img_led_green.getDrawable();
		// start is called on every pre-draw pass, and returning true lets each draw go ahead.
		img_led_green.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				animationgreen.start();
				
				
				return true;
			}
		});
		// initSounds creates soundPool, so it has to run before the load listener is set on it.
		initSounds();
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Only sample id 1 sends message 1; the other sample's completion sends nothing.
				if(sampleId == 1) {
					
					
					handler.sendEmptyMessageDelayed(1, 500);
				}
				
			}
		});
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dropping pending messages keeps a queued cue from starting after the activity stops.
		handler.removeMessages(1);
		handler.removeMessages(2);
		soundPool.stop(mStreams[1]);
		soundPool.stop(mStreams[2]);
		
	}

	@Override
	protected void onDestroy() {
		// An overlay is removed only while shown, since it was added to the window manager rather
		// than to this activity's layout.
		if (mNoGreenLightHelp!=null&&mNoGreenLightHelp.isShown()) {
			wm.removeView(mNoGreenLightHelp);
		}
		if (mNoRedLightHelp!=null&&mNoRedLightHelp.isShown()) {
			wm.removeView(mNoRedLightHelp);
		}
		soundPool.release();
		super.onDestroy();
	}
	

	
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	// The stream each sound last played on, which is what stop takes.
	private int[] mStreams = new int[3];

	@SuppressLint("UseSparseArrays")
	public  void initSounds() {
		// At most two streams play at once on the music stream.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(1, soundPool.load(this, R.raw.greed, 1));
		soundPoolMap.put(2, soundPool.load(this, R.raw.reset, 1));
	}

	public  void playSound(int sound, int loop) {
		AudioManager mgr = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales playback to the music volume setting, for example 7 of 15 gives about 0.47 for
		// both channels.
		float volume = streamVolumeCurrent / streamVolumeMax;

		// soundPoolMap.get is unboxed, so sound must be 1 or 2; loop 0 plays once at priority 1
		// and normal rate.
		mStreams[sound] = soundPool.play(soundPoolMap.get(sound), volume, volume, 1, loop, 1f);
	}
	

	public void onNext(View v){
		
	}

	@Override
	public void OnCommit(View v) {
		
	}

	@Override
	public void onBack(View view) {
		// On the first step back closes the activity; on later steps it returns one step.
		if (vfAddGuide.getDisplayedChild() == 0) {
			finish();
		} else {
			vfAddGuide.showPrevious();
		}
	}
	@Override
	public void onClick(View v) {
		if (v.getId() ==R.id.btn_power_next) {
			vfAddGuide.showNext();
			soundPool.stop(mStreams[1]);
			// The reset sound is delayed 500 ms through message 2 rather than played here.
			handler.sendEmptyMessageDelayed(2, 500);
		}else if(v.getId() == R.id.setp_2_next_btn) {
			Intent intent = new Intent(SetupGuideActivity.this, CameraSettingsWifiActivity.class);
			// Tells the next screens which setup mode was picked.
			intent.putExtra("mode", AddCameraWaitActivity.SEND_WIFI_SOUND_MODE);
			startActivity(intent);
		}else if(v.getId() == R.id.tv_abnormal1 || v.getId() == R.id.tv_abnormal2) {
			showHelp(v.getId());
		}else if(v.getId() == R.id.btn_closed) {
			// One click removes one overlay, the green-light help first when both are shown.
			if(mNoGreenLightHelp.isShown()) {
				wm.removeView(mNoGreenLightHelp);
			}else if(mNoRedLightHelp.isShown()) {
				wm.removeView(mNoRedLightHelp);
			}
			
		}
		
	}
	private View mNoGreenLightHelp;
	private View mNoRedLightHelp;
	public void showHelp(int id) {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(); 
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE; 
		wmParams.format = PixelFormat.RGBA_8888; 
		// Not focusable and not touch-modal, so the overlay takes no key focus and touches outside
		// it go to the windows behind.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		
		// Both help views are inflated on each call with their close buttons routed to onClick,
		// though only the one for the tapped link is added.
		mNoGreenLightHelp = LayoutInflater.from(this).inflate(R.layout.dialog_no_greed, null);
		mNoRedLightHelp = LayoutInflater.from(this).inflate(R.layout.dialog_no_red, null);
		mNoGreenLightHelp.findViewById(R.id.btn_closed).setOnClickListener(this);
		mNoRedLightHelp.findViewById(R.id.btn_closed).setOnClickListener(this);
		if(id == R.id.tv_abnormal1) {
			wm.addView(mNoGreenLightHelp, wmParams);
		}else if(id == R.id.tv_abnormal2) {
			wm.addView(mNoRedLightHelp, wmParams);
		}
		
		
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open help overlay first and only steps back when none is shown.
		if (mNoGreenLightHelp!=null&&mNoGreenLightHelp.isShown()) {
			wm.removeView(mNoGreenLightHelp);
		}else if(mNoRedLightHelp!=null&&mNoRedLightHelp.isShown()) {
			wm.removeView(mNoRedLightHelp);
		}else {
			onBack(null);
		}
	}
	
	@Override
	protected void doMessage(Message msg) {
		if(msg.what == 1) {
			
			playSound(1, 0);
		}else if(msg.what == 2) {
			// isPlayed makes the reset sound play at most once per activity instance, even if that
			// step is shown again.
			if(!isPlayed) {
				playSound(2, 0);
			}
			isPlayed = true;
		}
		
	}

}
