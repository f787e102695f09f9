/*
 * Carries a preview bitmap; recycle frees its pixels but leaves the reference set, so
 * getBitmapPreview still returns the recycled bitmap.
 */
package com.telterio.d3.data;

import android.graphics.Bitmap;

public class Preview extends Head {
	
	private static final long serialVersionUID = -4823225193600514873L;
	private Bitmap bitmapPreview=null; 
	public Bitmap getBitmapPreview() {
		return bitmapPreview;
	}
	public void setBitmapPreview(Bitmap bitmapPreview) {
		this.bitmapPreview = bitmapPreview;
	}
	
	public void recycle() {
		if(bitmapPreview != null) {
			bitmapPreview.recycle();
		}
	}
}
