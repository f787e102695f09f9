/*
 * Encodes the Wi-Fi details passed in the intent into a WAV file and lets the user play it through
 * a round progress button, so a camera can pick up the network settings by sound. onCreate builds
 * the screen, floats a step-by-step guide overlay through the WindowManager, and loads a short
 * prompt into a SoundPool. When that prompt finishes loading, the load callback posts handler
 * message 1, and doMessage plays the prompt once. Each onResume regenerates the WAV with Sender
 * and hands it to btn_sound. Playing it cancels the prompt through onPlay, and a full playback
 * enables the complete button through onCompletion, which leads to AddCameraWaitActivity. Three
 * overlays share one close-button id and are dismissed one at a time by that button or by Back.
 */
package com.telterio.d3.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telterio.d3.data.Wifi;
import com.telterio.d3.utils.Utils;
import com.telterio.d3.widget.RoundProgressBar;
import com.telterio.d3.widget.RoundProgressBar.PlayingListener;
import com.qihoo.jia.R;
import com.qihoo360.voicebarcode.Sender;

import java.io.File;
import java.util.HashMap;

public class AddCameraSoundActivity extends AppBaseActivity implements OnClickListener,PlayingListener {

	/**
	 * Plays the generated WAV and reports start and end back to this activity through
	 * PlayingListener.
	 */
	private RoundProgressBar btn_sound;
	private Button btn_commit,btnaddguide,btnQRscanComplete;
	private TextView tv_abnormal3,mTitleText,sound_state;
	/**
	 * Reassigned to the close button of whichever overlay was inflated last; clicks are routed by
	 * the shared id btn_closed, not by this field.
	 */
	private ImageView mbtnclosed;
	private WindowManager wm;
	/**
	 * These views are attached to the WindowManager rather than to the layout, so each must be
	 * removed with wm.removeView.
	 */
	private View guideView,mNoBeepHelp,mInstructionsHelp;
	private Wifi wifi;
	private SoundPool soundPool;
	/**
	 * Key 1 maps to the sample id that SoundPool.load returned for the prompt.
	 */
	private HashMap<Integer, Integer> soundPoolMap;
	/**
	 * WAV file in the SD cache dir named after the SSID; it is rebuilt on every resume.
	 */
	private File sound;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the screen on so playback is not cut off by the display sleeping.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_camera_sound);
		
		mTitleText = (TextView) findViewById(R.id.common_title_text);
		mTitleText.setText(getString(R.string.sound_add));
		btn_commit = (Button) findViewById(R.id.btn_right);
		btn_commit.setText(getString(R.string.wifi_instructions));
		btn_commit.setOnClickListener(this);
		btn_commit.setVisibility(View.VISIBLE);
		findViewById(R.id.iv_send_qr).setOnClickListener(this);
		
		sound_state=(TextView) findViewById(R.id.tv_sound_state);
		sound_state.setText(R.string.sound_click_send);
		// May be null when the extra is absent; loadSound then does nothing, and the click
		// handlers pass null on.
		wifi=(Wifi) getIntent().getSerializableExtra("Wifi");
    	wm = getWindowManager();
    	
    	btn_sound=(RoundProgressBar)findViewById(R.id.btn_sound);
    	btn_sound.setPlayingListener(this);
    	
    	btnQRscanComplete=(Button) findViewById(R.id.btn_QRscan_complete); 
    	btnQRscanComplete.setOnClickListener(this);
    	// Stays disabled until onCompletion reports that the encoded sound played through.
    	btnQRscanComplete.setEnabled(false);
    	
    	btnaddguide=(Button) findViewById(R.id.btn_add_guide);
		btnaddguide.setOnClickListener(this);
		

		tv_abnormal3 = (TextView) findViewById(R.id.tv_abnormal3);
		tv_abnormal3.setOnClickListener(this);
		tv_abnormal3.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
		
		// The guide must exist before initPrompt, because removeGuideView and message 1 both touch
		// the guide and the prompt; both only run later, from events.
		showAddGuideView();
		initPrompt();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// HEADSET_PLUG is a sticky broadcast, so the receiver also runs right away with the
		// current plug state.
		registerReceiver(mHeadsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
		// Rebuilds the WAV each time the activity returns to the foreground.
		loadSound();
	}
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mHeadsetReceiver);
		// Cancels a pending prompt and stops both the prompt and the encoded sound, so nothing
		// keeps playing once the activity is hidden.
		handler.removeMessages(1);
		soundPool.stop(1);
		btn_sound.stop();
	}
	@Override
	public void OnCommit(View v) {}
	
	@Override
	public void onBack(View view) {
		finish();
	}
	/**
	 * 初始化声音指南
	 * */
	private void showAddGuideView(){
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();//设置LayoutParams相关参数  
        // TYPE_PHONE lets the guide float above the activity as its own window.
        wmParams.type = LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        // Touches outside the overlay still reach the activity, and the overlay takes no key
        // focus.
        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        LayoutInflater inflater = LayoutInflater.from(this);
        guideView = inflater.inflate(R.layout.dialog_sound_hint, null);
        wm.addView(guideView, wmParams);
        
        mbtnclosed=(ImageView) guideView.findViewById(R.id.btn_closed);
    	mbtnclosed.setOnClickListener(this);//关闭声音指南
    	
    	ImageView soundcam=(ImageView) guideView.findViewById(R.id.img_sound_camera);
    	Animation scancamAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
    	scancamAnimation.setStartOffset(0);
    	soundcam.startAnimation(scancamAnimation);
    	
    	ImageView soundphone=(ImageView) guideView.findViewById(R.id.img_sound_phone);
    	Animation scanphoneAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
    	// The five images start at 0, 1500, 3000, 4500 and 6000 ms, so each step slides in 1.5 s
    	// after the previous one.
    	scanphoneAnimation.setStartOffset(1500);
    	soundphone.startAnimation(scanphoneAnimation);
    	
    	ImageView soundtext2=(ImageView) guideView.findViewById(R.id.img_sound_text2);
    	Animation putAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
    	putAnimation.setStartOffset(3000);
    	soundtext2.startAnimation(putAnimation);
    	
    	ImageView soundtext1=(ImageView) guideView.findViewById(R.id.img_sound_text1);
    	Animation scanlineAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
    	scanlineAnimation.setStartOffset(4500);
    	soundtext1.startAnimation(scanlineAnimation);
    	
    	ImageView soundsend=(ImageView) guideView.findViewById(R.id.img_sound_send);
    	Animation staticAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);
    	staticAnimation.setStartOffset(6000);
    	soundsend.startAnimation(staticAnimation);
    	
    	// Only the last (alpha) animation schedules the guide's removal. The guide therefore stays
    	// for 6000 ms plus that animation's length plus 3000 ms.
    	staticAnimation.setAnimationListener(new AnimationListener() {
    		
    		@Override
    		public void onAnimationStart(Animation animation) {
    			
    		}
    		
    		@Override
    		public void onAnimationRepeat(Animation animation) {
    			
    		}
    		
    		@Override
    		public void onAnimationEnd(Animation animation) {
    			// Message 4 reaches doMessage, which calls removeGuideView. If the user already
    			// closed the guide, that call only stops the prompt.
    			handler.sendEmptyMessageDelayed(4, 3000);//指南再显示3秒钟
    		}
    	});
    	
    	TextView scan_hints=(TextView)guideView.findViewById(R.id.tv_scan_hints);
		SpannableString spStr =new SpannableString(getString(R.string.sound_hints));
		// Characters 5 to 10 of sound_hints are drawn at 22 dp in green, so the string needs at
		// least 11 characters.
		spStr.setSpan(new AbsoluteSizeSpan(22,true), 5,11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		spStr.setSpan(new ForegroundColorSpan(0xFF7ABA30), 5,11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		scan_hints.setText(spStr);
	}
	/**
	 * sound故障指南
	 * */
	public void showHelp(){
		// Each call inflates and adds a fresh view and overwrites mNoBeepHelp, so only the newest
		// one can be removed through this field.
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();//设置LayoutParams相关参数  
        wmParams.type = LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        LayoutInflater inflater = LayoutInflater.from(this);
        mNoBeepHelp = inflater.inflate(R.layout.dialog_no_di, null);
        TextView tv_help=(TextView) mNoBeepHelp.findViewById(R.id.tv_help);
        tv_help.setText(getString(R.string.add_camera_help9));
        mbtnclosed=(ImageView) mNoBeepHelp.findViewById(R.id.btn_closed);
    	mbtnclosed.setOnClickListener(this);
    	wm.addView(mNoBeepHelp, wmParams);
	}
	/**
	 * QR说明
	 * */
	public void showinStructions(){
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();//设置LayoutParams相关参数  
        wmParams.type = LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        LayoutInflater inflater = LayoutInflater.from(this);
        mInstructionsHelp = inflater.inflate(R.layout.dialog_qr_instructions, null);
        ((TextView)mInstructionsHelp.findViewById(R.id.tv_help)).setText(R.string.add_camera_help7);
        mbtnclosed=(ImageView) mInstructionsHelp.findViewById(R.id.btn_closed);
        mbtnclosed.setOnClickListener(this);
        wm.addView(mInstructionsHelp, wmParams);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_QRscan_complete){
			// Moves to the waiting screen only when a network is up; otherwise it offers the
			// network settings dialog.
			if (Utils.isNetworkAvailable(this)) {
				Intent intent=new Intent(this, AddCameraWaitActivity.class);
				intent.putExtra("Wifi", wifi); 
				intent.putExtra("mode", AddCameraWaitActivity.SEND_WIFI_SOUND_MODE);
				startActivity(intent);
			}else {
				Utils.showNetworkSettingDialog(this, null);
			}
		}else if(v.getId()==R.id.btn_add_guide){
			showAddGuideView();
		}else if(v.getId()==R.id.btn_closed){
			// One close id serves all overlays, so the first one found showing is removed, checked
			// in the order guide, help, instructions.
			if(guideView!=null&&guideView.isShown()){
				removeGuideView();
			}else if(mNoBeepHelp!=null&&mNoBeepHelp.isShown()){
				wm.removeView(mNoBeepHelp);
			}else if(mInstructionsHelp!=null&&mInstructionsHelp.isShown()){
				wm.removeView(mInstructionsHelp);
			}
		}else if (v.getId()==R.id.tv_abnormal3) {
			showHelp();
		}else if(v.getId()==R.id.btn_right){
			showinStructions();
		}else if(v.getId()==R.id.iv_send_qr){
			Intent intent=new Intent(this, AddCameraQRActivity.class);
			intent.putExtra("Wifi", wifi); 
			startActivity(intent);
			// Finishes so that Back from the QR screen does not return to sound mode.
			finish();
		}
	}
	/**
	 * 监听耳机插入
	 * */
	BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to 2 when the extra is missing, which counts as neither state.
			int state= intent.getIntExtra("state", 2);//0 is unplugged, 1 is plugged
			// Warns only when a headset is plugged in while the encoded sound is playing.
			if (btn_sound.isPlaying()&&state==1) {
				showToast(getString(R.string.pleace_pull_headset));
			}
		}
	};
	/**
	 * sound响声
	 * */
	@SuppressLint("UseSparseArrays")
	public void initPrompt() {
		// Allows one stream at a time on the music stream.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new HashMap<Integer, Integer>();
		// The load is asynchronous, so playback waits for the completion callback below.
		soundPoolMap.put(1, soundPool.load(this, R.raw.sound, 1));
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (sampleId == 1) {
					// Posting through the handler lets the prompt play via doMessage, and onStop
					// or removeGuideView can still cancel it with removeMessages(1).
					handler.sendEmptyMessageDelayed(1, 0);
				}
			}
		});
	}
	public void playPrompt(int sound, int loop){
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales playback to the current music volume, e.g. level 7 of max 15 gives about 0.47 on
		// both channels.
		float volume = streamVolumeCurrent / streamVolumeMax;
		// loop 0 plays once, at normal rate 1f.
		soundPool.play(soundPoolMap.get(sound), volume, volume, 1, loop, 1f);
	}
	/**
	 * 装载sound
	 * */
	private void loadSound() {
		if(wifi!=null){
			sound = new File(mCamApplication.getSDcacheDir(), wifi.getSSID()+".wav");  
	    	if (sound.exists()) {
	    		// Deletes the old file so createWav writes a fresh one for the current network.
	    		sound.delete();
	    	}
	    	// Encodes the network's QR code string into a WAV at this path; false means encoding
	    	// failed.
	    	if(Sender.createWav(wifi.getQRcode(), sound.getAbsolutePath())){
	    		try{
	    			btn_sound.loadSound(sound);
	    		}catch(Exception e){
	    			e.printStackTrace();
	    			// Reports the load failure with the fixed code 102.
	    			showToast(getString(R.string.sound_code_fail,102));
	    		}
	    	}else{
	    		int error=Sender.getErrorCode();
	    		// Error 1 shows a text-too-long toast, followed by the generic toast with the
	    		// code.
	    		if (error==1) {
	    			showToast(getString(R.string.sound_fail_text_too_long));
				}
	    		showToast(getString(R.string.sound_code_fail,error));
	    	}
		}
	}
	
	@Override
	protected void doMessage(Message msg) {
		// Message 1 plays the prompt once; message 4 closes the guide.
		if (msg.what==1) {
			playPrompt(1, 0);
		}else if(msg.what==4){
			removeGuideView();
		}
	}
	@Override
	public void onBackPressed() {
		// Back closes one overlay per press, in the same order as the close button, and leaves the
		// screen only when none is showing.
		if(guideView!=null&&guideView.isShown()){
			removeGuideView();
		}else if(mNoBeepHelp!=null&&mNoBeepHelp.isShown()){
			wm.removeView(mNoBeepHelp);
		}else if(mInstructionsHelp!=null&&mInstructionsHelp.isShown()){
			wm.removeView(mInstructionsHelp);
		}else{
			super.onBackPressed();
		}
	}
	/**
	 * 关闭声音指南
	 * */
	public void removeGuideView(){
		if(guideView!=null&&guideView.isShown()){
			wm.removeView(guideView);
		}
		// Closing the guide also cancels and stops the prompt.
		handler.removeMessages(1);
		soundPool.stop(1);
	}
	
	@Override
	public void onPlay() {
		// Starting the encoded sound silences the prompt so the two do not overlap, and keeps the
		// complete button disabled until playback ends.
		handler.removeMessages(1);
		soundPool.stop(1);
		btnQRscanComplete.setEnabled(false);
		sound_state.setText(R.string.sound_sending);
	}
	@Override
	public void onCompletion() {
		sound_state.setText(R.string.sound_click_send);
		// The complete button is enabled only after a full playback.
		btnQRscanComplete.setEnabled(true);
	}
	
}
