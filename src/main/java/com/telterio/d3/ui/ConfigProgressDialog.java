/*
 * A ProgressDialog that hides its built-in number and percent labels and draws progress with its
 * own drawable.
 */
package com.telterio.d3.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.qihoo.jia.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ConfigProgressDialog extends ProgressDialog {

	public ConfigProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come after super.onCreate, which creates the label views. Reflection reads the
		// private fields of the parent class, and any failure is swallowed, leaving the labels
		// shown.
		try {
	        Method method = TextView.class.getMethod("setVisibility", int.class);
	        Field[] fields = this.getClass().getSuperclass().getDeclaredFields();
	        for (Field field : fields) {
	            if (field.getName().equalsIgnoreCase("mProgressNumber") || field.getName().equalsIgnoreCase("mProgressPercent")) {
	                field.setAccessible(true);
	                TextView textView = (TextView) field.get(this);
	                method.invoke(textView, TextView.GONE);
	           }
	        }
	    } catch (Exception e) { }
		setProgressDrawable(getContext().getResources().getDrawable(R.drawable.volume_bar_bg));
	}
}
