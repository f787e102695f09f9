/*
 * Builds a themed alert dialog from one inflated layout. The Builder collects a title, a message,
 * up to three buttons with listeners, and a few flags. create() copies these into the layout's
 * views and hides the title bar, message and button containers whose text was never set. setView
 * and setShowButtons change the current content view at once, while the other setters only store
 * values that create() reads. show() calls create() but displays the dialog only for a live
 * Activity context.
 */
package com.telterio.d3.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telterio.d3.utils.Utils;
import com.qihoo.jia.R;

public class CamAlertDialog extends Dialog{
    
    private Context mContext;
    
    /**
     * Most setters return the builder for chaining, but setPositiveIsDismiss and setIsFullscreen
     * return void and need separate statements. Every dialog one builder creates shares the same
     * content view object.
     */
    public static class Builder {
        private Context mContext;
        private String mMessage, mPositivieBtnText, mNegativieBtnText, mTitle,mNeutralBtnText;
        private boolean mCancelable = true;
        private View mContentView;
        /**
         * mIsError switches the title color, separator color and positive button background.
         * mIsFullscreen makes create() use the three-argument constructor, which casts the context
         * to Activity.
         */
        private boolean mIsError = false, mIsFullscreen = false;
        
        DialogInterface.OnClickListener mPositiveBtnListener, mNegativeBtnListener, mNeutralBtnListener;
        
        /**
         * When false, the positive button runs its listener but leaves the dialog open. The
         * neutral and negative buttons dismiss in every case.
         */
        boolean mPositiveIsDismiss = true;
        
        public Builder(Context context) {
            this.mContext = context;
            // create() looks up title_bar, title, title_separator, message, the three buttons and
            // their three container layouts in whatever view mContentView holds at that time.
            mContentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_alert_general, null);
        }
        
        public void setPositiveIsDismiss(boolean isDismiss) {
            this.mPositiveIsDismiss = isDismiss;
        }
        
        public boolean isIsFullscreen() {
            return mIsFullscreen;
        }

        public void setIsFullscreen(boolean mIsFullscreen) {
            this.mIsFullscreen = mIsFullscreen;
        }

        public Builder setIsError(boolean isError) {
            mIsError = isError;
            return this;
        }
        
        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setMessage(String msg) {
            mMessage = msg;
            return this;
        }
        
        public Builder setMessage(int resId){
            mMessage = mContext.getString(resId);
            return this;
        }
        
        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }
        
        public Builder setTitle(int resId) {
            mTitle = mContext.getString(resId);
            return this;
        }

        public Builder setPositiveButton(int resId, OnClickListener listener) {
            mPositivieBtnText = mContext.getString(resId);
            mPositiveBtnListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveBtnText, OnClickListener listener) {
            mPositivieBtnText = positiveBtnText;
            mPositiveBtnListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, OnClickListener listener) {
            mNegativieBtnText = mContext.getString(resId);
            mNegativeBtnListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negtiveBtnText, OnClickListener listener) {
            mNegativieBtnText = negtiveBtnText;
            mNegativeBtnListener = listener;
            return this;
        }

        public Builder setNeutralButton(int resId, OnClickListener listener) {
            mNeutralBtnText = mContext.getString(resId);
            mNeutralBtnListener = listener;
            return this;
        }

        public Builder setNeutralButton(String neutralBtnText, OnClickListener listener) {
            mNeutralBtnText = neutralBtnText;
            mNeutralBtnListener = listener;
            return this;
        }
        
        /**
         * Adds the view into custom_view of the current content view right away, so a later
         * replaceContentView drops it.
         */
        public Builder setView(View view) {
            ((ViewGroup) mContentView.findViewById(R.id.custom_view)).addView(view);
            return this;
        }
        
        public Builder setShowButtons(boolean show) {
            View buttonBar = mContentView.findViewById(R.id.button_bar);
            if (show) {
                buttonBar.setVisibility(View.VISIBLE);
            } else {
                buttonBar.setVisibility(View.GONE);
            }
            return this;
        }
        
        /**
         * The replacement must contain every id that create() looks up, or a lookup returns null
         * and create() fails on it. Earlier setView and setShowButtons changes stay on the
         * discarded view.
         */
        public Builder replaceContentView(View view) {
            mContentView = view;
            return this;
        }
        
        public CamAlertDialog create() {
            final CamAlertDialog dialog = new CamAlertDialog(mContext, R.style.Dialog_General, mIsFullscreen);
            dialog.setContentView(mContentView);
            dialog.setCancelable(mCancelable);
            // Touch-outside cancel is always off, whatever mCancelable says; mCancelable only
            // reaches Dialog.setCancelable above.
            dialog.setCanceledOnTouchOutside(false);
            
            View titleBar = mContentView.findViewById(R.id.title_bar);
            TextView titleText = (TextView) mContentView.findViewById(R.id.title);
            View separator = mContentView.findViewById(R.id.title_separator);
            // The title text and separator share one of two fixed ARGB colors, picked by mIsError,
            // and get it even when the title bar is hidden.
            int textColor = mIsError ? 0xFFFC4529 : 0xFF7CCB21;
            titleText.setTextColor(textColor);
            separator.setBackgroundColor(textColor);
            if (mTitle != null) {
                titleBar.setVisibility(View.VISIBLE);
                titleText.setText(mTitle);
            } else {
                titleBar.setVisibility(View.GONE);
            }
            if (mMessage != null) {
                mContentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
                ((TextView) mContentView.findViewById(R.id.message)).setText(mMessage);
            } else {
                mContentView.findViewById(R.id.message).setVisibility(View.GONE);
            }
            
            Button positiveBtn = (Button) mContentView.findViewById(R.id.positive_btn);
            Button neutralBtn = (Button) mContentView.findViewById(R.id.Neutral_btn);
            Button negativeBtn = (Button) mContentView.findViewById(R.id.negative_btn);
            
            final LinearLayout layout_positive_btn = (LinearLayout)mContentView.findViewById(R.id.layout_positive_btn);
            final LinearLayout layout_Neutral_btn = (LinearLayout)mContentView.findViewById(R.id.layout_Neutral_btn);
            final LinearLayout layout_negative_btn = (LinearLayout)mContentView.findViewById(R.id.layout_negative_btn);
            if (mIsError) {
                positiveBtn.setBackgroundResource(R.drawable.btn_dialog_error_positive);
            } else {
                positiveBtn.setBackgroundResource(R.drawable.btn_dialog_positive);
            }
            // Null text hides the whole container layout, not only the button.
            if (mPositivieBtnText != null) {
                positiveBtn.setVisibility(View.VISIBLE);
                positiveBtn.setText(mPositivieBtnText);
                // The listener and mPositiveIsDismiss are read from the builder at click time, so
                // changing them after create() still affects this dialog.
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPositiveBtnListener != null) {
                            mPositiveBtnListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                        }
                        if (mPositiveIsDismiss) {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                layout_positive_btn.setVisibility(View.GONE);
            }
            if (mNeutralBtnText !=null) {
            	neutralBtn.setVisibility(View.VISIBLE);
            	neutralBtn.setText(mNeutralBtnText);
            	neutralBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						 if (mNeutralBtnListener != null) {
	                            mNeutralBtnListener.onClick(dialog, Dialog.BUTTON_NEUTRAL);
	                        }
	                        dialog.dismiss();					
					}
            	});
            } else {
            	layout_Neutral_btn.setVisibility(View.GONE);
            }
            if (mNegativieBtnText != null) {
                negativeBtn.setVisibility(View.VISIBLE);
                negativeBtn.setText(mNegativieBtnText);
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mNegativeBtnListener != null) {
                            mNegativeBtnListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                layout_negative_btn.setVisibility(View.GONE);
            }
            //根据显示的按钮设置按钮的间距
            if (mPositivieBtnText != null && mNegativieBtnText !=null) {
            	// With positive and negative both shown, the positive container gets right padding
            	// equal to Utils.convertDpToPixel(mContext, 14).
            	layout_positive_btn.setPadding(0, 0, Utils.convertDpToPixel(mContext, 14), 0);
             }
            // With all three buttons shown, the neutral container gets that spacing on both sides.
            if(mPositivieBtnText != null && mNeutralBtnText !=null && mNegativieBtnText !=null){
            	layout_Neutral_btn.setPadding(Utils.convertDpToPixel(mContext, 14), 0, Utils.convertDpToPixel(mContext, 14), 0);
            }
            // Only the positive text is tested: the negative container gets left spacing even when
            // it is hidden, where the padding shows nothing.
            if (mPositivieBtnText != null) {
            	layout_negative_btn.setPadding(Utils.convertDpToPixel(mContext, 14), 0, 0, 0);
            }
            
            return dialog;
        }
        
        public CamAlertDialog show() {
            CamAlertDialog dialog = create();
            // Outside an Activity, or while the Activity is finishing, the dialog is built but
            // returned unshown.
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
            return dialog;
        }
    }
    
    public CamAlertDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }
    
    /**
     * A true flag records the context as owner Activity, so a context that is not an Activity
     * throws ClassCastException here.
     */
    public CamAlertDialog(Context context, int theme, boolean isFullscreen) {
        super(context, theme);
        mContext = context;
        if (isFullscreen) {
            setOwnerActivity((Activity) context);
        }
    }
    
    public CamAlertDialog(Context context) {
        super(context);
        mContext = context;
    }
}
