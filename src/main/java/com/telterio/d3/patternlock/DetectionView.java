/*
 * Draws a fixed 3x3 grid of small circles that mirrors a drawn pattern. Indices passed to
 * setSelected are painted filled in the pattern colour, and all others are outlined in white.
 * onMeasure derives the spacing and offset from the measured width, and onDraw and getCoord read
 * them, so drawing depends on a prior measure pass.
 */
package com.telterio.d3.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.jia.R;

import java.util.ArrayList;
import java.util.List;

public class DetectionView extends View {
	/**
	 * Private copy of the selected grid indices, 0 to 8 in row-major order. setSelected replaces
	 * its contents.
	 */
	private List<Integer> selected = new ArrayList<Integer>();
	private Paint paint;
	/**
	 * Circle radius in pixels. diameter is computed from it once at construction.
	 */
	private int radii = 12;
	private int diameter = 2 * radii;
	private int space;
	private int start;

	public DetectionView(Context context) {
		this(context, null);
	}

	public DetectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setStrokeWidth(2);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only the width is used. The same start offset applies to both axes, so the grid sits as
		// far from the top as from the left. Example: at width 100, space = (100-72)/2 = 14, which
		// is capped to 12; start = (100-72-24)/2 = 2.
		space = (getMeasuredWidth() - diameter * 3) / 2;
		space = space < 12 ? space : 12;
		start = (getMeasuredWidth() - diameter * 3 - space * 2) / 2;
		// start is kept at 1 or more when the view is narrower than the grid.
		start = start >= 1 ? start : 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int index = 0; index < 9; index++) {
			// The paint is reset to white for every circle and switched to yellow only if the
			// index is listed. This keeps one selected circle from colouring the ones after it.
			setPaintWhite();
			for (int i : selected) {
				if (index == i) {
					setPaintYellow();
				}
			}
			canvas.drawCircle(getCoord(index)[0], getCoord(index)[1], radii,
					paint);
		}
	}
	/**
	 * Returns the circle centre for index i. Column is i%3 and row is i/3, and each step adds
	 * diameter+space to the offset start+radii. Indices outside 0-8 leave the coordinates at 0.
	 */
	public int[] getCoord(int i) {
		int[] coord = new int[3];
		switch (i) {
		case 0:
			coord[0] = start + radii;
			coord[1] = start + radii;
			break;
		case 1:
			coord[0] = start + diameter + radii + space;
			coord[1] = start + radii;
			break;
		case 2:
			coord[0] = start + diameter * 2 + radii + space * 2;
			coord[1] = start + radii;
			break;
		case 3:
			coord[0] = start + radii;
			coord[1] = start + diameter + radii + space;
			break;
		case 4:
			coord[0] = start + diameter + radii + space;
			coord[1] = start + diameter + radii + space;
			break;
		case 5:
			coord[0] = start + diameter * 2 + radii + space * 2;
			coord[1] = start + diameter + radii + space;
			break;
		case 6:
			coord[0] = start + radii;
			coord[1] = start + diameter * 2 + radii + space * 2;
			break;
		case 7:
			coord[0] = start + diameter + radii + space;
			coord[1] = start + diameter * 2 + radii + space * 2;
			break;
		case 8:
			coord[0] = start + diameter * 2 + radii + space * 2;
			coord[1] = start + diameter * 2 + radii + space * 2;
			break;
		}
		return coord;
	}
	
	/**
	 * Copies the list, so later changes to the caller's list do not affect drawing. null clears
	 * every highlight. invalidate() schedules the redraw.
	 */
	public void setSelected(List<Integer> selected){
		if (selected != null) {
			this.selected.clear();
			for (int i : selected) {
				this.selected.add(i);
			}
		} else {
			this.selected.clear();
		}
		invalidate();
	}
	
	public void setPaintYellow() {
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(getResources().getColor(R.color.pattern_yellow));
	}

	public void setPaintWhite() {
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.WHITE);
	}
}
