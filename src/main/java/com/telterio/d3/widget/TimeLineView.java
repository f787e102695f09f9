/*
 * Draws a horizontal playback timeline for a JPlayer, with a centred cursor marking mCurrentTime,
 * ticks and labels running out to both sides, and recorded spans drawn as coloured bars.
 * setVideoPlayer registers a player state listener and starts a record query through TaskExecutor.
 * That query fills mEventList and posts handler messages, which switch drawing from a loading text
 * to the timeline and move to the last record. Dragging turns pixels into time, pinching steps a
 * scale factor that rolls over between three tick levels, and lifting a single finger reports the
 * time through OnChooseCompleteListener, which by default seeks the player. mCurrentTime is
 * written by touch handling, the 1 s update timer and a background animation thread, and each
 * write is followed by a redraw.
 */
package com.telterio.d3.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telterio.d3.sys.TaskExecutor;
import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;
import com.qihoo.jplayer.JPlayer;
import com.qihoo.jplayer.JPlayerStateChangeListener;
import com.qihoo.jplayer.RecordItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 时间轴控件
 */
@SuppressLint("HandlerLeak")
public class TimeLineView extends View {

    private static final String TAG = "TimeLine";

    /**
     * Range of the pinch factor that multiplies tick spacing and event widths; crossing either
     * bound moves to the neighbouring scale level instead of going further.
     */
    private static final float MIN_SCALE_FACTOR = 0.4f;
    private static final float MAX_SCALE_FACTOR = 1.5f;

    //24小时时间长度
    private static final long DAY_TIME = 86400000;

    /**
     * These heights are used as raw pixel offsets from y, unlike TEXT_SIZE, which init multiplies
     * by mDensity.
     */
    private static final float ONLINE_HEIGHT = 33f;
    private static final float EVENT_HEIGHT = 60f;
    private static final float CURSOR_HEIGHT = 60f + 20f;
    private static final float COORD_HEIGHT = 10f;
    private static final float MAIN_COORD_HEIGHT = 20f;

    private static final float STROKE_WIDTH = 2f;
    private static final float TEXT_SIZE = 12f;

    private static final float DATE_TOP_MARGIN = 6.0f;

    private static final int DEFAULT_COLOR_AXIS = 0xff999999;
    private static final int DEFAULT_COLOR_TEXT = 0xff999999;
    private static final int DEFAULT_COLOR_EVENT_MOTION = 0xff27b6f2;
    private static final int DEFAULT_COLOR_EVENT_SOUND = 0xffffb400;
    private static final int DEFAULT_COLOR_EVENT_OFFLINE = 0xfff22424;
    private static final int DEFAULT_COLOR_ONLINE = 0x0c000000;
    private static final int DEFAULT_COLOR_CURSOR = 0xffff7b05;

    //缩放级别索引
    private static final int[] SCALE_LEVELS = {0, 1, 2};

    //每格刻度代表的时间(分、时、天)
    private static final long[] COORD_UNITS = {1 * 60 * 1000, 1 * 60 * 1000, 30 * 60 * 1000};

    //主刻度值(分、时、天)
    private static final long[] MAIN_COORD_UNITS = {5 * COORD_UNITS[0], 15 * COORD_UNITS[1], 10 * COORD_UNITS[2]};

    //画布总共画多长时间
    private static final long[] PAGE_DURATIONS = {16 * COORD_UNITS[0], 61 * COORD_UNITS[1], 50 * COORD_UNITS[2]};

    /**
     * A Handler built with no Looper argument is bound to the thread that constructs the view, so
     * the query messages below are handled there, not on the task's thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Ends the loading state; with records present it animates the cursor to the last
                // list entry's start and starts playback from that instant, and that entry's end
                // becomes the limit for dragging.
                case queryRecord_Over:
                    TaskState = queryRecord_Over;
                    invalidate();
                    if (mEventList.size() > 0) {
                        long startTime = mEventList.get(mEventList.size() - 1).startTime;
                        mRecordEndTime = mEventList.get(mEventList.size() - 1).endTime;
                        System.out.println("startRecord startTime" + startTime);
                        updateTimeWithAnim(startTime);
                        mVideoPlayer.startRecord(mPlayerId, startTime);
                    }
                    break;
                case querRecord_Start:
                    TaskState = querRecord_Start;
                    break;
            }
        }
    };

    //更新时间定时器
    Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Each tick re-reads the player position, or wall-clock time, and posts itself again
            // 1000 ms later, so the chain runs until stopUpdateTime removes it.
            mCurrentTime = getLiveTime();
            updateTime(mCurrentTime);
            mHandler.postDelayed(mUpdateTimeTask, 1000);
        }
    };

    //滑动定时器
    Runnable mFlingTask = new Runnable() {
        @Override
        public void run() {
            // Shifts the time by the stored mDeltaX pixels, using the same pixel-to-time
            // conversion as a drag.
            updateTimeByCoord(mDeltaX);
        }
    };

    private Paint mAxisPaint;
    private Paint mTextPaint;
    private Paint mDatePaint;
    private Paint mEventPaint;
    private Paint mCursorPaint;
    private Paint mOnlinePaint;

    private float mDensity;

    private ScrollerCompat mScroller;
    /**
     * Read only by mFlingTask.
     */
    private float mDeltaX;

    //开始坐标
    private float x, y;

    //画布总宽
    private int mPageWidth;

    //当前时间
    private long mCurrentTime;
    /**
     * Screen x of the cursor, set to the middle of the page in onSizeChanged; every time-to-pixel
     * conversion measures from here.
     */
    private float mCursorX;

    //手指滑动起点
    private float mLastTouchX, mLastTouchY;
    /**
     * Multiplies the per-level tick length when drawing and converting; zoomIn and zoomOut keep it
     * between MIN_SCALE_FACTOR and MAX_SCALE_FACTOR.
     */
    private float mScaleFactor = 1.f;

    //当前的缩放级别
    private int mLevel;

    //每格刻度代表的时间（毫秒）
    private long mCoordUnit;

    //每格刻度在画布中的长度
    private float mUnitLen;

    //画布总共显示的时长
    private long mPageDuration;

    /**
     * Written by drawScales on each draw, so the getters return the span covered by the most
     * recent frame.
     */
    private long mTimeStart, mTimeEnd;

    private VelocityTracker mVelocityTracker = null;

    /**
     * Default listener seeks the player to the chosen time; setOnChooseListener replaces it, and
     * then no seek happens here.
     */
    private OnChooseCompleteListener mChooseListener = new OnChooseCompleteListener() {

        @Override
        public void OnComplete(long time) {
            if (mVideoPlayer != null) {
                System.out.println("mCurrentTime" + time + "--" + Utils.getFormatDate(time));
                mVideoPlayer.setPlayPos(mPlayerId, time);
            }
        }
    };

    private OnDateClickListener mOnDateClickListener = new OnDateClickListener() {

        @Override
        public void onClick(View v) {
            showDateTimePicker();
        }
    };

    /**
     * Keeps the timeline in step with the player: pausing or closing stops the 1 s timer, and
     * opening refreshes the time from the player.
     */
    JPlayerStateChangeListener mListener = new JPlayerStateChangeListener() {

        public void onPause() {
            stopUpdateTime();
        }

        public void onResume() {
        }

        @Override
        public void onOpenPlayer() {
            mCurrentTime = getLiveTime();
            invalidate();
        }

        @Override
        public void onClosePlayer() {
            stopUpdateTime();
            // Drops query messages still queued, so a finished query cannot start playback after
            // the player has closed.
            mHandler.removeMessages(querRecord_Start);
            mHandler.removeMessages(queryRecord_Over);
            // Clearing the flag ends the loop of any running animation thread after its current
            // step.
            isRuning = false;
        }
    };

    private JPlayer mVideoPlayer;
    private int mPlayerId;
    private RectF mDateRectF;

    private String loadtext = "";
    private Context context;
    /**
     * Events are drawn in list order; queryRecordTask appends to whichever list is current, so a
     * second query adds the same records again.
     */
    private ArrayList<Event> mEventList = new ArrayList<TimeLineView.Event>();
    /**
     * Bounds for the date picker, filled by showDateTimePicker and checked again when the dialog's
     * OK button is pressed.
     */
    long maxDate, minDate;

    /**
     * Holds one of the gesture constants declared after onTouchEvent.
     */
    private int TOUCH_MODE;
    /**
     * Starts in the loading state, so onDraw shows only the loading text until the query-finished
     * message arrives.
     */
    private int TaskState = querRecord_Start;

    /**
     * End of the last queried record; zero until a query returns records, and getmRecordEndTime
     * then falls back to the live time.
     */
    private long mRecordEndTime;
    /**
     * Wall-clock time of the previous ACTION_UP, used to throttle choose callbacks to one per
     * second.
     */
    private long LastChoose;

    public TimeLineView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Creates the paints once so onDraw does not allocate them on each frame; the text sizes
     * follow screen density.
     */
    private void init() {
        loadtext = getResources().getString(R.string.pull_download);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mDensity = dm.density;

        mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint.setColor(DEFAULT_COLOR_AXIS);
        mAxisPaint.setStrokeWidth(STROKE_WIDTH);
        mAxisPaint.setAntiAlias(true);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(DEFAULT_COLOR_TEXT);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TEXT_SIZE * mDensity);
        mTextPaint.setAntiAlias(true);

        mDatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDatePaint.setColor(0xffffffff);
        mDatePaint.setTextAlign(Paint.Align.CENTER);
        mDatePaint.setTextSize(TEXT_SIZE * 1.2f * mDensity);
        mDatePaint.setAntiAlias(true);

        mEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEventPaint.setColor(DEFAULT_COLOR_EVENT_MOTION);

        mEventPaint.setStyle(Paint.Style.FILL);
        mEventPaint.setAntiAlias(true);


        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setColor(DEFAULT_COLOR_CURSOR);
        mCursorPaint.setStrokeWidth(STROKE_WIDTH);
        mCursorPaint.setAntiAlias(true);

        mOnlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOnlinePaint.setColor(DEFAULT_COLOR_ONLINE);
        mOnlinePaint.setStyle(Paint.Style.FILL);
        mOnlinePaint.setAntiAlias(true);

        mLevel = 0;
        // No player is set yet, so this resolves to the wall-clock time.
        mCurrentTime = getLiveTime();

        mScroller = ScrollerCompat.create(getContext());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, so getMeasuredWidth and getMeasuredHeight in the helpers
        // already hold a value to clamp.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * 确定宽度
     *
     * @param measureSpec
     * @return
     */
    private int measureWidth(int measureSpec) {
        int result = getMeasuredWidth();
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // An EXACTLY spec gives its size. AT_MOST keeps the size View measured within the spec,
        // and UNSPECIFIED keeps it as it is.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * 确定高度
     *
     * @param measureSpec
     * @return
     */
    private int measureHeight(int measureSpec) {
        int result = getMeasuredHeight();
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout values come only from here: the page is the width inside the padding, and the
        // cursor sits at its middle. For example, a height of 400 gives y = 150, so the cursor
        // line and the axis end at 230.
        mPageWidth = w - getPaddingLeft() - getPaddingRight();
        x = getPaddingLeft();
        y = getHeight() / 2 - 50;
        mCursorX = x + (mPageWidth >> 1);

        // Recomputes the pixel length of one tick for the new width.
        setScaleLevel(mLevel);
    }

    /**
     * 设置所有事件
     *
     * @param events
     */
    public void setEvents(ArrayList<Event> events) {
        // Replaces the list reference.
        mEventList = events;
    }

    //获取当前时间
    public long getLiveTime() {
        // Uses the player's position when it is positive; with no player, or a position of zero or
        // less, it uses the wall-clock time.
        long LiveTime = 0;
        if (mVideoPlayer != null) {
            LiveTime = mVideoPlayer.getPlayPos(mPlayerId);
        }
        if (LiveTime <= 0) {
            LiveTime = System.currentTimeMillis();
        }
        return LiveTime;
    }


    public long getTimeStart() {
        return mTimeStart;
    }

    public long getTimeEnd() {
        return mTimeEnd;
    }

    public long getmRecordEndTime() {
        return mRecordEndTime > 0 ? mRecordEndTime : getLiveTime();
    }


    /**
     * 设置缩放级别及对应的刻度参数
     *
     * @param level
     */
    public void setScaleLevel(int level) {

        // level indexes the per-level arrays and must be 0, 1 or 2. Level 0 shows 16 minutes with
        // 1-minute ticks, level 1 shows 61 minutes with 1-minute ticks, and level 2 shows 1500
        // minutes with 30-minute ticks.
        mLevel = level;
        mPageDuration = PAGE_DURATIONS[mLevel];
        mCoordUnit = COORD_UNITS[mLevel];
        // This is computed in float arithmetic, so the fraction is kept. At level 0 with a 1080
        // px page, 1080 * 60000 / 960000 gives 67.5. Before the first layout
        // mPageWidth is 0, so this is 0 and drawScales draws nothing.
        mUnitLen = (float) mPageWidth * mCoordUnit / mPageDuration;

        invalidate();
        requestLayout();
    }

    /**
     * The player must be set before dragging, seeking or the query task run, since they call it;
     * this also starts the record query at once.
     */
    public void setVideoPlayer(JPlayer VideoPlayer, int playerId) {
        this.mVideoPlayer = VideoPlayer;
        this.mPlayerId = playerId;
        mVideoPlayer.setJPlayerStateChangeListening(mListener);
        queryRecord(playerId);
    }

    /**
     * 上方日期点击事件
     */
    @TargetApi(11)
    public void showDateTimePicker() {
        // The dialog opens only with a player and at least one event.
        if (mVideoPlayer == null || mEventList == null || mEventList.size() == 0)
            return;
        if (mEventList.size() > 0) {
            // The guard above returns on an empty list, so both bounds come from the list.
            minDate = mEventList.get(0).startTime;
            maxDate = mEventList.get(mEventList.size() - 1).endTime;
        }
        View dateTimeLayout = LayoutInflater.from(context).inflate(
                R.layout.dialog_date_time_picker, null);

        final DatePicker datePicker = (DatePicker) dateTimeLayout
                .findViewById(R.id.datePicker);

        if (Utils.isHCOrLater()) {
            datePicker.setCalendarViewShown(false);
            datePicker.setMaxDate(maxDate);
            datePicker.setMinDate(minDate);
        }

        final TimePicker timePicker = (TimePicker) dateTimeLayout
                .findViewById(R.id.timePicker);

        timePicker.setIs24HourView(true);

        CamAlertDialog.Builder dateTimeDialog = new CamAlertDialog.Builder(
                context);

        dateTimeDialog.setIsError(false);
        dateTimeDialog.setCancelable(true);
        dateTimeDialog.setView(dateTimeLayout);
        dateTimeDialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Calendar.set here leaves the seconds and milliseconds at the current
                        // instant's values, so the chosen time can sit up to a minute past the
                        // picked minute before it is checked against the bounds.
                        Calendar selectedCal = Calendar.getInstance();

                        selectedCal.set(datePicker.getYear(),
                                datePicker.getMonth(),
                                datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute());
                        if (selectedCal.getTimeInMillis() >= minDate &&
                                selectedCal.getTimeInMillis() <= maxDate) {
                            updateTimeWithAnim(selectedCal.getTimeInMillis());
                        } else {
                            Toast.makeText(context, "请选择正确的回放时间！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        dateTimeDialog.setNegativeButton(R.string.cancel, null);
        dateTimeDialog.show();
    }


    //开启时间更新定时器
    public void startUpdateTime() {
        // The first tick comes after one second. Calling this twice without a stop in between
        // leaves two self-reposting chains; removeCallbacks in stopUpdateTime removes every
        // pending post.
        mHandler.postDelayed(mUpdateTimeTask, 1000);
    }

    //停用时间更新定时器
    public void stopUpdateTime() {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    //更新时间（立即更新）
    public void updateTime(long current) {
        mCurrentTime = current;
        invalidate();
        requestLayout();
    }

    //更新时间（缓慢过渡）
    public void updateTimeWithAnim(long current) {
        // The cursor slides to the target in about 500 ms of 10 ms steps.
        startScrollerAnimation(current, 500);
    }

    boolean isRuning = true;

    //缓慢过渡
    public void startScrollerAnimation(final long current, final long duration) {
        // The flag is shared with every earlier animation thread, so a previous loop keeps running
        // alongside this one until one of them clears it.
        isRuning = true;
        // Step per 10 ms tick, where duration must be at least 10 ms because it is divided by 10.
        // For example, going from 1,000,000 to 950,000 over 500 ms gives 50,000 / 50 = 1000 ms per
        // step, about 50 steps. A gap under 50 ms makes the step 0, and the loop then ends after
        // one pass without moving.
        final long dTime = (mCurrentTime - current) / (duration / 10);
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (isRuning) {
                    if (dTime == 0)
                        isRuning = false;
                    if (dTime > 0) {
                        mCurrentTime -= dTime;
                        if (mCurrentTime <= current) {
                            mCurrentTime = current;
                            isRuning = false;
                        }
                    }
                    if (dTime < 0) {
                        mCurrentTime -= dTime;
                        if (mCurrentTime >= current) {
                            mCurrentTime = current;
                            isRuning = false;
                        }
                    }
                    // This runs off the UI thread, so it uses postInvalidate rather than
                    // invalidate.
                    postInvalidate();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    //滑动坐标
    public void updateTimeByCoord(float deltaX) {
        // A page width of pixels equals one page duration. At level 0 with a 1080 px page,
        // dragging 108 px right gives 960,000 / 1080 * 108 = 96,000 ms, so the time moves 96 s
        // earlier. Dragging left moves it later.
        long duration = (long) ((float) mPageDuration / mPageWidth * deltaX);
        mCurrentTime -= duration;
        // Only the later end is clamped, at the last record's end, or at live time when no records
        // have been queried.
        if (mCurrentTime > getmRecordEndTime()) {
            mCurrentTime = getmRecordEndTime();
        }
        invalidate();
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (TaskState == querRecord_Start)
            drawload(canvas);
        else {
            //X轴
            float mY = y + CURSOR_HEIGHT;
            // The axis sits at the bottom of the cursor line; ticks hang below it and event bars
            // sit above it.
            canvas.drawLine(x, mY, x + mPageWidth, mY, mAxisPaint);

            //刻度
            drawScales(canvas);
            //事件(在线离线)
            drawEvents(canvas);
            //当前时间
            drawDate(canvas);
            //刻度游标
            drawCursor(canvas);
        }
    }

    private void drawload(Canvas canvas) {
        // A new paint is built on each call.
        canvas.drawText(loadtext, getWidth() / 2, getHeight() / 2 - mTextPaint.getTextSize() / 2, getloadTextPaint());
    }

    /**
     * 获取文字画笔
     *
     * @return
     */
    public Paint getloadTextPaint() {
        Paint mPaintFont = new Paint();
        mPaintFont.setTextAlign(Paint.Align.CENTER);
        mPaintFont.setTextSize(getResources().getDimension(R.dimen.empty_text_size));
        mPaintFont.setColor(Color.BLACK);
        mPaintFont.setAntiAlias(true);
        return mPaintFont;
    }


    /**
     * 绘制上方时间（年月日时分秒）,格式：yyyy/MM/dd HH:mm:ss
     *
     * @param canvas
     */
    private void drawDate(Canvas canvas) {
        // The box width is estimated from the character count. The 19-character date gives (19 +
        // 3) / 2 = 11 in integer division, so each side spans 11 half text-heights from the
        // centre. A tap inside this rectangle opens the picker.
        String time = getDate(mCurrentTime);
        float h = TEXT_SIZE;
        mDateRectF = new RectF(getWidth() / 2 - (time.length() + 3) / 2 * mDatePaint.getTextSize() / 2, y - (mTextPaint.getTextSize() + h * mDensity), mPageWidth / 2 + (time.length() + 3) / 2 * mDatePaint.getTextSize() / 2, y - DATE_TOP_MARGIN);
        canvas.drawRoundRect(mDateRectF, 18f, 18f, mCursorPaint);
        canvas.drawText(time, x + mPageWidth / 2, y - (mTextPaint.getTextSize() + mDensity * DATE_TOP_MARGIN) / 2, mDatePaint);

    }

    /**
     * 绘制下方时间刻度
     *
     * @param canvas
     */
    private void drawScales(Canvas canvas) {
        // mUnitLen stays 0 until layout gives a width, and the loops below could not advance with
        // a zero step.
        if (mUnitLen == 0)
            return;
        float unitLen = mUnitLen * mScaleFactor;
        float coordX, coordY = y + CURSOR_HEIGHT;

        long time = mCurrentTime;
        // Remainder of the current time past the last whole tick. At level 0, 30 s past a minute
        // gives 30,000, so with a 67.5 px tick the nearest tick to the left sits 33.75 px before
        // the cursor.
        long _time = (mCurrentTime) % mCoordUnit; //不够一个整格的时间

        float _deltaX = unitLen * _time / mCoordUnit;
        float offset = mCursorX - _deltaX;

        // time now names the tick at or before the cursor; the left loop walks back from it one
        // unit per step.
        time -= _time;

        while (offset > 0) {
            float coordHeight;
            // Main ticks are the ones whose epoch milliseconds divide evenly by the level's main
            // unit: 5 min, 15 min or 300 min. Only main ticks get taller lines and a label.
            boolean mainCoord = (time % MAIN_COORD_UNITS[mLevel]) == 0;
            if (mainCoord) {
                coordHeight = MAIN_COORD_HEIGHT;
            } else {
                coordHeight = COORD_HEIGHT;
            }
            coordX = x + offset;
            canvas.drawLine(coordX, coordY, coordX, coordY + coordHeight, mAxisPaint);
            if (mainCoord) {
                String timeStr = getTimeStr(time);
                canvas.drawText(timeStr, coordX, coordY + coordHeight + mTextPaint.getTextSize(),  //在每个刻度下绘制时间
                        mTextPaint);
            }
            offset -= unitLen;
            time -= mCoordUnit;
        }

        // The loop leaves time one unit before the leftmost drawn tick.
        mTimeStart = time;

        time = mCurrentTime;
        // The right walk starts at the next tick after the cursor. When the remainder was 0 this
        // is a full unit to the right, because the left loop already drew the tick at the cursor.
        _time = mCoordUnit - _time;
        _deltaX = unitLen * _time / mCoordUnit;
        offset = mCursorX + _deltaX;
        time += _time;

        while (offset <= mPageWidth) {
            float coordHeight;
            boolean mainCoord = (time % MAIN_COORD_UNITS[mLevel]) == 0;
            if (mainCoord) {
                coordHeight = MAIN_COORD_HEIGHT;
            } else {
                coordHeight = COORD_HEIGHT;
            }
            coordX = x + offset;
            canvas.drawLine(coordX, coordY, coordX, coordY + coordHeight, mAxisPaint);
            if (mainCoord) {
                String timeStr = getTimeStr(time);
                canvas.drawText(timeStr, coordX, coordY + coordHeight + mTextPaint.getTextSize(),
                        mTextPaint);
            }
            offset += unitLen;
            time += mCoordUnit;

        }

        // One unit past the rightmost drawn tick.
        mTimeEnd = time;

    }

    /**
     * 绘制在线和录像事件
     *
     * @param canvas
     */
    private void drawEvents(Canvas canvas) {
        float startCoordX, endCoordX, startY, endY;

        // Background band reaching from the page's left edge to the live-time position, which is
        // capped at the page's right end.
        startY = y + CURSOR_HEIGHT - ONLINE_HEIGHT - STROKE_WIDTH; //在线
        canvas.drawRect(x, startY, mPageWidth / 2 + getonLineCoordinate(), startY + ONLINE_HEIGHT, mOnlinePaint);  //使用画笔绘制矩形，在线底图
        for (int i = 0; i < mEventList.size(); i++) {
            Event e = mEventList.get(i);

            startCoordX = this.getTimeCoordinate(e.startTime);
            endCoordX = this.getTimeCoordinate(e.endTime);

            // Type selects the colour, and types other than 0, 1 and 2 are not drawn.
            // queryRecordTask creates only type 2. Bars may reach past the view, and the canvas
            // clips them.
            if (e.type == 0) {   //事件录像

                mEventPaint.setColor(DEFAULT_COLOR_EVENT_MOTION);
                canvas.drawRect(startCoordX, y + CURSOR_HEIGHT - EVENT_HEIGHT, endCoordX, y + CURSOR_HEIGHT, mEventPaint);

            } else if (e.type == 1) { //声音录像

                mEventPaint.setColor(DEFAULT_COLOR_EVENT_SOUND);
                canvas.drawRect(startCoordX, y + CURSOR_HEIGHT - EVENT_HEIGHT, endCoordX, y + CURSOR_HEIGHT, mEventPaint);

            } else if (e.type == 2) { //离线

                mEventPaint.setColor(DEFAULT_COLOR_EVENT_OFFLINE);
                canvas.drawRect(startCoordX, y + CURSOR_HEIGHT - EVENT_HEIGHT, endCoordX, y + CURSOR_HEIGHT, mEventPaint);

            }
        }
    }

    /**
     * 绘制当前游标(指向游标的三角形)
     *
     * @param canvas
     */
    private void drawCursor(Canvas canvas) {

        // Small downward triangle, 10 px wide and 8 px tall, above the cursor line, which runs
        // down to the axis.
        Path path = new Path();
        path.moveTo(mCursorX, y + 8);
        path.lineTo(mCursorX - 5, y);
        path.lineTo(mCursorX + 5, y);
        path.close();
        canvas.drawPath(path, mCursorPaint);

        //竖线
        canvas.drawLine(mCursorX, y, mCursorX, y + CURSOR_HEIGHT, mCursorPaint);
    }

    //手指触摸
    public boolean onTouchEvent(MotionEvent event) {
        // Threshold for pinch distances. A 1080 px width gives 1080 / 40 = 27 ≥ 5, so the
        // threshold is 1080 / 50 = 21. Widths under 200 px use 5.
        int MIN_LENGTH = super.getWidth() / 40 >= 5 ? super.getWidth() / 50 : 5;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                TOUCH_MODE = DOWN;
                // Returning false from ACTION_DOWN means the view gets no further events for this
                // gesture, so a tap on the date box never pans.
                if (mOnDateClickListener != null && mDateRectF != null && mDateRectF.contains(event.getX(), event.getY())) {
                    mOnDateClickListener.onClick(this);
                    return false;
                }
                // The timer is stopped so periodic updates do not overwrite the time while the
                // user drags.
                stopUpdateTime();
                int pointerIndex = MotionEventCompat.getActionIndex(event);
                final float x = MotionEventCompat.getX(event, pointerIndex);
                final float y = MotionEventCompat.getY(event, pointerIndex);
                mLastTouchX = x;
                mLastTouchY = y;

                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }

                mVelocityTracker.addMovement(event);

                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (TOUCH_MODE == ZOOM) {
                    // 两个手指滑动
                    newdistance = spacing(event);
                    // The distance must exceed the threshold and also change by more than it; each
                    // qualifying move steps zoom once, then becomes the new baseline.
                    if (newdistance > MIN_LENGTH
                            && Math.abs(newdistance - olddistance) > MIN_LENGTH) {
                        if (newdistance > olddistance) {
                            //增大缩放
                            zoomIn();
                        } else {
                            //减小缩放
                            zoomOut();
                        }
                        olddistance = newdistance;
                        super.postInvalidate();
                    }
                } else if (TOUCH_MODE == DOWN) {
                    final float x2 = event.getX();
                    final float y2 = event.getY();

                    // The shift is divided by mScaleFactor, so the timeline follows the finger at
                    // any zoom, since drawing multiplies by the same factor.
                    final float dx = x2 - mLastTouchX;
                    final float dy = y2 - mLastTouchY;

                    mLastTouchX = x2;
                    mLastTouchY = y2;

                    // 实时滑动
                    updateTimeByCoord(dx / mScaleFactor);
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                TOUCH_MODE = POINTER_DOWN;
                // A second finger switches to zoom only when the two are more than the threshold
                // apart.
                olddistance = spacing(event);
                if (olddistance > MIN_LENGTH) {
                    TOUCH_MODE = ZOOM;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After one finger lifts, the mode matches neither branch of ACTION_MOVE, so the
                // remaining finger neither pans nor zooms.
                TOUCH_MODE = POINTER_UP;

                break;
            case MotionEvent.ACTION_UP:
                long ChooseTime = System.currentTimeMillis();
                // Only a one-finger gesture reports a choice, and only when more than 1000 ms have
                // passed since the previous ACTION_UP. LastChoose is updated on every ACTION_UP,
                // including ones that did not report.
                if (TOUCH_MODE == DOWN) {
                    if (mChooseListener != null && (ChooseTime - LastChoose) > 1000)
                        mChooseListener.OnComplete(mCurrentTime);
                }
                LastChoose = ChooseTime;
                break;
        }

        return true;
    }

    /**
     * Values stored in TOUCH_MODE by onTouchEvent.
     */
    private final int NONE = 0;
    private final int ZOOM = 1;
    private final int DOWN = 2;
    private final int POINTER_UP = 3;
    private final int POINTER_DOWN = 4;

    /**
     * Finger spacing at the last zoom step, compared with the spacing on each move.
     */
    private float olddistance = 0, newdistance = 0;  //监听touch事件,缩放

    public interface OnChooseCompleteListener {
        public void OnComplete(long time);
    }

    public OnChooseCompleteListener getOnChooseListener() {
        return mChooseListener;
    }

    public void setOnChooseListener(OnChooseCompleteListener chooseListener) {
        this.mChooseListener = chooseListener;
    }

    /**
     * Marker type for the date-box tap; the default instance opens the date/time dialog.
     */
    public interface OnDateClickListener extends OnClickListener {
    }

    //获取时间字符串（hh:mm），刻度时间
    private String getTimeStr(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // The hour is not zero-padded and the minutes are, so a tick reads like 9:05. The default
        // time zone applies.
        String timeStr = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        String minuteStr = String.format("%02d", calendar.get(Calendar.MINUTE));
        return timeStr + ":" + minuteStr;
    }

    //日期
    private String getDateStr(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Medium-length date in the default locale.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    @SuppressLint("SimpleDateFormat")
    private String getDate(long time) {
        // A new formatter is built on each call and uses the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return formatter.format(time);
    }

    //计算触摸点之间的距离
    @SuppressLint("FloatMath")
    private float spacing(MotionEvent event) {
        // Reads pointer indexes 0 and 1, so it is only called while two pointers are down: on
        // ACTION_POINTER_DOWN and in ZOOM mode.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    //增大缩放
    protected void zoomIn() {
        // Zooming in moves toward level 0, which shows the shortest page. For example, level 1 at
        // 1.5 becomes 1.6, above the maximum, so it switches to level 0 at 0.4. At level 0 the
        // factor stays at 1.5.
        mScaleFactor += 0.1f;
        if (mScaleFactor > MAX_SCALE_FACTOR) {
            if (mLevel > 0) {
                mLevel--;
                mScaleFactor = MIN_SCALE_FACTOR;
                setScaleLevel(mLevel);
            } else {
                mScaleFactor = MAX_SCALE_FACTOR;
            }
        }
    }

    //减小缩放
    protected void zoomOut() {
        // Mirror of zoomIn: below 0.4 it moves to the next longer level at 1.5, and at level 2 it
        // stays at 0.4.
        mScaleFactor -= 0.1f;

        if (mScaleFactor < MIN_SCALE_FACTOR) {
            if (mLevel < SCALE_LEVELS.length - 1) {
                mLevel++;
                mScaleFactor = MAX_SCALE_FACTOR;
                setScaleLevel(mLevel);
            } else {
                mScaleFactor = MIN_SCALE_FACTOR;
            }
        }
    }

    //获取某个时间点的X坐标(某个事件时间转化为坐标)
    private float getTimeCoordinate(long time) {
        // Converts a time offset from the cursor into pixels. At level 0, a 1080 px page and
        // factor 1, a time 60 s before the current one gives 60,000 * 1080 / 960,000 = 67.5, so it
        // lies 67.5 px left of the cursor.
        long dTime = mCurrentTime - time;
        float dX = ((float) dTime) * mPageWidth * mScaleFactor / mPageDuration;
        return mCursorX - dX;
    }

    //获取在线坐标
    private float getonLineCoordinate() {
        // Pixel distance from the cursor to live time, capped at half the page. At live time it is
        // 0, so the online band stops at the page centre.
        long dTime = getLiveTime() - mCurrentTime;
        float dX = ((float) dTime) * mPageWidth * mScaleFactor / mPageDuration;
        if (dX > mPageWidth / 2)
            dX = mPageWidth / 2;
        return dX;
    }

    public OnDateClickListener getOnDateClickListener() {
        return mOnDateClickListener;
    }

    public void setOnDateClickListener(OnDateClickListener mOnDateClickListener) {
        this.mOnDateClickListener = mOnDateClickListener;
    }

    /**
     * 查询回放
     *
     * @param playerId
     */
    public void queryRecord(int playerId) {
        // The task is handed to TaskExecutor; the query and its handler messages follow from
        // there.
        TaskExecutor.Execute(new queryRecordTask(playerId));
    }

    /**
     * Distinct message codes for the handler; they have no other meaning here.
     */
    private static final int querRecord_Start = 4371;
    private static final int queryRecord_Over = 4369;

    class queryRecordTask implements Runnable {
        private int playerId;

        public queryRecordTask(int playerId) {
            this.playerId = playerId;
        }

        @Override
        public void run() {
            // Every returned record becomes a type-2 event appended to the list. The start and
            // finish messages wrap the player query so the handler can switch the view out of the
            // loading state.
            mHandler.obtainMessage(querRecord_Start).sendToTarget();
            RecordItem[] mRecordItem = mVideoPlayer.queryRecord(playerId, 1000, -1);
            for (int i = 0; i < mRecordItem.length; i++) {
                mEventList.add(new Event(mRecordItem[i].mBeginTime, mRecordItem[i].mEndTime, 2));
                System.out.println("startTime" + mRecordItem[i].mBeginTime + "endTime" + mRecordItem[i].mEndTime);
            }
            mHandler.obtainMessage(queryRecord_Over).sendToTarget();
        }
    }

    /**
     * A span of time on the timeline with a drawing type.
     */
    public static class Event implements Comparable<Event> {

        public long startTime, endTime;
        public int type;
        public String name;

        int id;

        public Event(long startTime, long endTime, int type) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.type = type;
        }

        @Override
        public int compareTo(Event another) {
            // A positive result when the other event starts later, so sorting puts later start
            // times first. Subtracting longs and using only the sign avoids casting the difference
            // to int.
            long dTime = another.startTime - this.startTime;
            if (dTime == 0) return 0;
            return dTime > 0 ? 1 : -1;
        }
    }
}
