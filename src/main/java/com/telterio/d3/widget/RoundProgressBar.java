/*
 * Draws a progress ring or pie wedge, with an optional centre percentage, and plays one sound file
 * whose playback drives that progress. loadSound creates a MediaPlayer and prepares it in the
 * background, and onPrepared marks it ready. Only after that can start(), called on a touch down,
 * play it and launch a playTask thread that polls the position every 200 ms and feeds setProgress,
 * which requests redraws. mCurrentState follows the player across these callbacks, and the
 * selected flag marks an ongoing playback. stop() releases the player and deletes the file, so
 * loadSound must run again before the next playback.
 */
package com.telterio.d3.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telterio.d3.utils.ShowToastUtil;
import com.qihoo.jia.R;

import java.io.File;

@SuppressLint("HandlerLeak")
public class RoundProgressBar extends View implements MediaPlayer.OnPreparedListener,
                                                      MediaPlayer.OnErrorListener,
                                                      MediaPlayer.OnCompletionListener{

	// 圆环的颜色
	private int roundColor;
	// 圆环进度的颜色
	private int roundProgressColor;
	// 中间进度百分比的字符串的颜色
	private int textColor;
	// 中间进度百分比的字符串的字体
	private float textSize;
	// 圆环的宽度
	private float roundWidth;
	// 最大进度
	private int MAXPROGRESS = 100;
	// 当前进度
	private int progress;
	// 是否显示中间的进度
	private boolean textIsDisplayable;
	// 进度的风格，实心或者空心
	private int style;

	/**
	 * Values of the style attribute: STROKE draws an arc outline plus the percentage text, FILL
	 * draws a filled wedge with no text.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;

	private MediaPlayer mediaPlayer;
	private Context context;
	private PlayingListener playingListener;
	
    private playTask mPlayTask;
    
    private File sound;
    
    private AudioManager audioManager;
    
    /**
     * MediaPlayer State
     */
    private static final int STATE_IDLE      = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED  = 2;
    private static final int STATE_PLAYING   = 3;
    
    private int mCurrentState = STATE_IDLE;

	public static final int PLAYSTART = 0;

	private Paint mTextPaint;

	private RectF oval;
	private Paint mStrokePaint;
	private Paint mFillPaint;

	public RoundProgressBar(Context context) {
		super(context);
		init(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * With no attributes, as from the one-argument constructor, the fields keep Java defaults:
	 * colors and sizes 0, text hidden, style STROKE, maximum 100.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		if (attrs != null) {
			TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
			// 获取自定义属性和默认值
			roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.RED);
			roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
			textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
			textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15);
			roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
			MAXPROGRESS = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
			textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
			style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, STROKE);
			mTypedArray.recycle();
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// An exact measure spec gives its size. AT_MOST and UNSPECIFIED keep the size View
		// measured, within an AT_MOST spec.
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		int result = getMeasuredWidth();
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = getMeasuredHeight();
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawText(canvas);
		drawProgress(canvas);
	}

	/**
	 * 画中间的文字
	 * 
	 * @param canvas
	 */
	public void drawText(Canvas canvas) {

		mTextPaint = new Paint();
		mTextPaint.setColor(textColor);
		mTextPaint.setTextSize(textSize);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setAntiAlias(true); // 设置画笔为抗锯齿
		// Float division, then truncation: progress 37 of 200 gives 18.5, shown as 18%.
		int percent = (int) (((float) progress / (float) MAXPROGRESS) * 100);
		float textWidth = mTextPaint.measureText(percent + "%"); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间
		if (textIsDisplayable && percent != 0 && style == STROKE) {
			// Both coordinates come from the width, so the text is centred only in a square view.
			// The baseline sits half the text size below the centre.
			canvas.drawText(percent + "%", getWidth() / 2 - textWidth / 2,
			getWidth() / 2 + textSize / 2, mTextPaint); // 画出进度百分比
		}
	}

	/**
	 * 画圆弧
	 * 
	 * @param canvas
	 */
	public void drawProgress(Canvas canvas) {

		// Only the width is used. For width 100 and roundWidth 10, the centre is 50 and the radius
		// is 50-5-4=41, so the stroke spans 36 to 46 from the centre and leaves 4 px at the edge.
		int centre = getWidth() / 2; // 获取圆心的x坐标
		int radius = (int) (centre - roundWidth / 2)-4; // 圆环的半径

		oval = new RectF(centre - radius, centre - radius, centre + radius,
				centre + radius); // 用于定义的圆弧的形状和大小的界限
		if (style == STROKE) {
			mStrokePaint = new Paint();
			mStrokePaint.setStyle(Paint.Style.STROKE);
			mStrokePaint.setStrokeWidth(roundWidth); // 设置圆弧的宽度
			mStrokePaint.setColor(roundProgressColor); // 设置圆弧的颜色

			mStrokePaint.setAntiAlias(true); // 设置画笔为抗锯齿
			// The sweep is integer math, starting at 0 degrees on the positive x axis and running
			// clockwise: progress 25 of 100 gives 90 degrees.
			canvas.drawArc(oval, 0, progress * 360 / MAXPROGRESS, false, mStrokePaint); // 根据进度画圆弧

		} else if (style == FILL) {
			mFillPaint = new Paint();
			mFillPaint.setStrokeWidth(roundWidth); // 设置圆弧的宽度
			mFillPaint.setColor(roundProgressColor); // 设置圆弧的颜色
			mFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mFillPaint.setAntiAlias(true); // 设置画笔为抗锯齿
			// useCenter true makes a wedge; at zero progress nothing is drawn.
			if (progress != 0)
				canvas.drawArc(oval, 0, progress * 360 / MAXPROGRESS, true, mFillPaint); // 根据进度画圆弧

		}

	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Selected means playing, so a touch during playback does not restart it.
                if (!isSelected()) {
                    start();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
	
	public synchronized int getMAXPROGRESS() {
		return MAXPROGRESS;
	}

	public synchronized void setMaxProgress(int MAXPROGRESS) {
		if (MAXPROGRESS < 0) {
			return;
		}
		this.MAXPROGRESS = MAXPROGRESS;
	}

	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * Synchronized because the playTask thread calls it, and postInvalidate lets that thread
	 * request a redraw. Negative values are ignored, and values above the maximum are clamped to
	 * it.
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			return;
		}
		if (progress > MAXPROGRESS) {
			progress = MAXPROGRESS;
		}
		if (progress <= MAXPROGRESS) {
			this.progress = progress;
			postInvalidate();
		}

	}
	
	public void loadSound(File sound){
	    this.sound = sound;
	    // The audio manager is only obtained here, so start() skips the headset check until a
	    // sound has been loaded.
	    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    try {
	        mCurrentState = STATE_IDLE;
	        mediaPlayer = new MediaPlayer();
	        mediaPlayer.setLooping(false);
	        mediaPlayer.setDataSource(sound.getAbsolutePath());
	        // Preparation runs in the background, and only onPrepared moves the state to PREPARED.
	        // If setDataSource throws, the state stays IDLE and start() will not play.
	        mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
	        mCurrentState = STATE_PREPARING;
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            ShowToastUtil.showToast(context, context.getString(R.string.sound_code_fail));
        }
	}

	/**
	 * A plugged wired headset gives a toast and no playback. A PREPARED or PLAYING player starts.
	 * With neither player nor file, a loading toast shows. A player still preparing, or a file
	 * kept after stop with no player, is ignored without a message.
	 */
	public void start() {
	    if (audioManager != null && audioManager.isWiredHeadsetOn()) {
	        ShowToastUtil.showToast(context, context.getString(R.string.pleace_pull_headset));
        } else if (isInPlaybackState()) {
            if (playingListener != null) {
                playingListener.onPlay();
            }
            setSelected(true);
            mediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            // factor is milliseconds per progress step: an 8000 ms sound with maximum 100 gives
            // 80, so position 4000 maps to 4000/80+5=55.
            mPlayTask = new playTask(mediaPlayer.getDuration() / MAXPROGRESS);
            new Thread(mPlayTask).start();
        } else if (mediaPlayer == null && sound == null){
            ShowToastUtil.showToast(context, context.getString(R.string.sound_loading));
        }
	}

    /**
     * Reports the selected flag, which start() sets and stop() or completion clears, not the
     * player's own state.
     */
    public boolean isPlaying() {
        return isSelected();
    }
	
	public void stop() {
	    // Ending the polling loop first keeps the thread from polling the player while it is
	    // released below.
	    if (mPlayTask != null) {
	        mPlayTask.stop();
	    }
        if (mediaPlayer != null) {
            // PREPARED and PREPARING players were never started, so they are reset instead of
            // stopped.
            if (mCurrentState == STATE_PREPARED || mCurrentState == STATE_PREPARING) {
                mediaPlayer.reset();
            } else {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            mCurrentState = STATE_IDLE;
            setProgress(0);
            setSelected(false);
            if (sound != null && sound.exists()) {
                sound.delete();
            }
        }
    }
	
	private boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }
	
	public int getCricleColor() {
		return roundColor;
	}

	public void setCricleColor(int cricleColor) {
		this.roundColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return roundProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.roundProgressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}
	
	public PlayingListener getPlayingListener() {
        return playingListener;
    }

    public void setPlayingListener(PlayingListener playingListener) {
        this.playingListener = playingListener;
    }

    public interface PlayingListener {
        public void onPlay();
        public void onCompletion();
    }

	/**
	 * Runs on its own thread. The loop ends when stop() clears isRun or the player stops playing,
	 * and an exception from a player call ends it too.
	 */
	class playTask implements Runnable {
        private boolean isRun = true;
        private int factor;
        
        public playTask(int factor) {
            this.factor = factor;
        }
        
        private void stop() {
            isRun = false;
        }

        public void run() {
            try {
                while (isRun && mediaPlayer.isPlaying()) {
                    try {
                        // The +5 runs progress ahead of the sound: with factor 80, position 7600
                        // ms already gives 100, the maximum.
                        setProgress(mediaPlayer.getCurrentPosition()/ factor + 5);
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playingListener != null) {
            playingListener.onCompletion();
        }
        // Clearing the selected state lets the next touch start again. After a normal end
        // mCurrentState stays PLAYING, so isInPlaybackState still holds.
        setProgress(0);
        setSelected(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(RoundProgressBar.class.getSimpleName(), "onInfo what: "+what+", extra: "+extra);
        // IDLE keeps start() from playing until loadSound prepares a new player. Returning false
        // makes MediaPlayer call onCompletion next, which resets progress and selection.
        mCurrentState = STATE_IDLE;
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mCurrentState = STATE_PREPARED;
    }

}
