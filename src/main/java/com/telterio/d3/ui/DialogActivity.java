/*
 * Shows a generic alert built from intent extras: an optional title, an optional message and up to
 * three buttons labelled from the extras. Button callbacks and a forced-update callback live in
 * static fields that callers set before starting the activity. A button or back press runs the
 * matching callback, then onFinish clears every static callback, so each launch needs fresh
 * registration. Touches outside the window are swallowed rather than closing it.
 */
package com.telterio.d3.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telterio.d3.ForceFWUpdateCallBack;
import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;

public class DialogActivity extends Activity {

	private boolean mIsError;
	private String mTitle;
	private String mMessage;
	private String mPositivieBtnText;
	private String mNegativieBtnText;
	private String mNeutralBtnText;
	/**
	 * Static so they can be set before the activity exists; onFinish resets them all to null.
	 */
	private static PositiveListener mPositiveListener;
	private static NegativeListener mNegativeListener;
	private static NeturalListener mNeturalListener;
	private static ForceFWUpdateCallBack camCallBack;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_alert_general);

		Intent intent = getIntent();
		// The button keys are spelled "positivie" and "negativie", and callers must use these
		// exact keys. A missing string extra leaves its part hidden.
		mIsError = intent.getBooleanExtra("isError", false);
		mMessage = intent.getStringExtra("message");
		mTitle = intent.getStringExtra("title");
		mPositivieBtnText = intent.getStringExtra("positivie");
		mNegativieBtnText = intent.getStringExtra("negativie");
		mNeutralBtnText = intent.getStringExtra("neutral");

		initView();
	}

	private void initView() {
		View titleBar = findViewById(R.id.title_bar);
		TextView titleText = (TextView) findViewById(R.id.title);
		View separator = findViewById(R.id.title_separator);

		// One of two ARGB colors, chosen by isError, tints both the title text and the separator
		// line.
		final int selectedTextColor = mIsError ? 0xffd11f30 : 0xff7ccb21;
		titleText.setTextColor(selectedTextColor);
		separator.setBackgroundColor(selectedTextColor);

		if (mTitle != null) {
			titleBar.setVisibility(View.VISIBLE);
			titleText.setText(mTitle);
		} else {
			titleBar.setVisibility(View.GONE);
		}

		if (mMessage != null) {
			findViewById(R.id.message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.message)).setText(mMessage);
		} else {
			findViewById(R.id.message).setVisibility(View.GONE);
		}

		final Button positiveBtn = (Button) findViewById(R.id.positive_btn);
		final Button neutralBtn = (Button) findViewById(R.id.Neutral_btn);
		final Button negativeBtn = (Button) findViewById(R.id.negative_btn);
		final LinearLayout layout_positive_btn = (LinearLayout) findViewById(R.id.layout_positive_btn);
		final LinearLayout layout_Neutral_btn = (LinearLayout) findViewById(R.id.layout_Neutral_btn);
		final LinearLayout layout_negative_btn = (LinearLayout) findViewById(R.id.layout_negative_btn);

		if (mIsError) {
			positiveBtn.setBackgroundResource(R.drawable.btn_dialog_error_positive);
		} else {
			positiveBtn.setBackgroundResource(R.drawable.btn_dialog_positive);
		}

		// Each button appears only when its label extra is non-null; otherwise its whole wrapper
		// layout is hidden. A tap runs the registered listener, if any, then onFinish.
		if (mPositivieBtnText != null) {
			positiveBtn.setVisibility(View.VISIBLE);
			positiveBtn.setText(mPositivieBtnText);
			positiveBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPositiveListener != null) {
						mPositiveListener.onPositiveClick();
					}
					onFinish();
				}
			});
		} else {
			layout_positive_btn.setVisibility(View.GONE);
		}

		if (mNeutralBtnText != null) {
			neutralBtn.setVisibility(View.VISIBLE);
			neutralBtn.setText(mNeutralBtnText);
			neutralBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mNeturalListener != null) {
						mNeturalListener.onNeturalClick();
					}
					onFinish();
				}
			});
		} else {
			layout_Neutral_btn.setVisibility(View.GONE);
		}

		if (mNegativieBtnText != null) {
			negativeBtn.setVisibility(View.VISIBLE);
			negativeBtn.setText(mNegativieBtnText);
			negativeBtn.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mNegativeListener != null) {
						mNegativeListener.onNegativeClick();
					}
					onFinish();
				}
			});
		} else {
			layout_negative_btn.setVisibility(View.GONE);
		}

		// Adds 14dp of right padding to the positive wrapper only when both the positive and
		// negative buttons are shown.
		if (mPositivieBtnText != null && mNegativieBtnText != null) {
			layout_positive_btn.setPadding(0, 0, Utils.convertDpToPixel(this, 14), 0);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming an outside ACTION_DOWN keeps it from reaching Activity.onTouchEvent, which can
		// finish the activity on an outside touch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isOutOfBounds(this, event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Coordinates are relative to the window, so any point past the decor view's edges plus the
	 * touch slop counts as outside. Example: with width 600 and slop 16, x = 617 is outside, x =
	 * 616 is inside and x = -17 is outside.
	 */
	private boolean isOutOfBounds(Activity context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		final View decor = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decor.getWidth() + slop)) || (y > (decor.getHeight() + slop));
	}

	void onFinish() {
		mNegativeListener = null;
		mPositiveListener = null;
		mNeturalListener = null;
		DialogActivity.camCallBack = null;
		finish();
	}

	@Override
	public void onBackPressed() {
		// With a forced-update callback set, back cancels that update instead of acting as any
		// button; onFinish then clears the callback and calls finish again.
		if(camCallBack != null){
			finish();
			camCallBack.onCancelForceFWUpdate();
			onFinish();
		}else{
			// Back goes on as the cancel button does where there is one.
			if (mNegativieBtnText != null && mNegativeListener != null) {
				mNegativeListener.onNegativeClick();
			}
			onFinish();
		}
	}

	public static void setNegativeListener(NegativeListener negativeListener) {
		mNegativeListener = negativeListener;
	}

	public static void setPositiveListener(PositiveListener positiveListener) {
		mPositiveListener = positiveListener;
	}

	public static void setNeturalListener(NeturalListener neturalListener) {
		mNeturalListener = neturalListener;
	}

	public static void setForceUpdateCallBack(ForceFWUpdateCallBack callBack){
		camCallBack = callBack;
	}

	public interface PositiveListener {
		void onPositiveClick();
	}

	public interface NegativeListener {
		void onNegativeClick();
	}

	public interface NeturalListener {
		void onNeturalClick();
	}

}
