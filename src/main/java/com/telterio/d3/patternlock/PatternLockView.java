/*
 * Draws a three-by-three grid of point bitmaps and records the order in which a finger stroke
 * enters them. It paints segments between chosen points and a translucent line out to the finger.
 * onTouchEvent routes down, move and up events to onActionDown, onActionMove and onActionUp. Those
 * handlers append row-major ids 0 to 8 to the shared locks list, mark the points selected and call
 * invalidate, and onDraw then lays out the grid and paints from that state. The points are created
 * on the first onDraw, so touches before then hit nothing. On release, four or more ids are
 * reported as saved, one to three as too short, and all state is reset.
 */
package com.telterio.d3.patternlock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.jia.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PatternLockView extends View {

	final String TAG = PatternLockView.class.getSimpleName();
	/**
	 * Gap in pixels between neighbouring point bitmaps; onDraw sets both gaps to the smaller one,
	 * so rows and columns are spaced alike.
	 */
	private int spaceHeight; // 高度间隙
	private int spaceWidth; // 宽度间隙

	/**
	 * Lets ACTION_DOWN start a stroke only after the previous one ended with an up or a cancel; a
	 * second down before that is ignored.
	 */
	private boolean isUp = true; // up 代表这一次动作结束
	private int height; // 该view的高
	private int width; // 该view的宽

	private Paint lineInsidePaint; // 画线条
	/**
	 * Anchor of the live line, where zero doubles as no stroke in progress, so moves are ignored
	 * until a down lands on a point. After each draw it holds the centre of the last chosen point.
	 */
	private int startX; // 滑动起点X
	private int startY; // 滑动起点Y

	/**
	 * Latest finger position, reset to zero after a point is added so no live line is drawn until
	 * the finger moves again.
	 */
	private int moveX;
	private int moveY;
	private int downX;
	private int downY;

	/**
	 * Grid cells indexed by id, left to right and then top to bottom; null until the first onDraw
	 * calls initPoint.
	 */
	private PointInfo[] points = new PointInfo[9];

	/**
	 * Ids chosen in this stroke, in order and without repeats; this same list object is handed to
	 * the listener.
	 */
	private List<Integer> locks = new ArrayList<Integer>();

	private LockListen lockListen;

	/**
	 * Decoded in field initializers, so each view reads these resources once, at construction.
	 */
	private Bitmap defaultPointBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.login_icon_gesturepassword_normal);

	private Bitmap selectedPointBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.login_icon_gesturepassword_selected);

	/**
	 * Every point takes the unselected bitmap's size; onDrawNinePoint draws only that much of the
	 * selected bitmap, taken from its top-left corner.
	 */
	private int bitmapPointWidth = defaultPointBitmap.getWidth();
	private int bitmapPointHeight = defaultPointBitmap.getHeight();

	/**
	 * When set, a direction mark is drawn over the part of each chosen point that faces the next
	 * one.
	 */
	boolean showCornerMarkBitmap = false;

	private Bitmap cornerMarkBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.v_pattern_local_direction_success);

	private int bitmapCornerMarkWidth = cornerMarkBitmap.getWidth();
	private int bitmapCornerMarkHeight = cornerMarkBitmap.getHeight();
	/**
	 * Offset that centres the grid along the longer side of the padded area.
	 */
	private int calculateStartX;
	private int calculateStartY;

	/**
	 * addLocks fires after every new id, saveLockSuccess on release with four or more ids, and
	 * slideLenghtLackFail on release with one to three.
	 */
	public interface LockListen {
		void addLocks(List<Integer> locks);

		void saveLockSuccess(List<Integer> locks);

		void slideLenghtLackFail();
	}

	public PatternLockView(Context context) {
		super(context);
		initPaint();
	}

	public PatternLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public PatternLockView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	public void setLockListen(LockListen lockListen) {
		this.lockListen = lockListen;
	}

	private void initPaint() {
		lineInsidePaint = new Paint();
		lineInsidePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		lineInsidePaint.setColor(getResources().getColor(R.color.pattern_yellow));
		lineInsidePaint.setAntiAlias(false);
		lineInsidePaint.setStrokeCap(Paint.Cap.ROUND);
		lineInsidePaint.setStrokeWidth(30);
		// Must come after setColor, which also replaces the alpha; 90 out of 255 keeps the line
		// translucent.
		lineInsidePaint.setAlpha(90);
	}

	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		width = this.getWidth();
		height = this.getHeight();

		// Throws if the view is larger than its parent; the cast requires the parent to be a
		// ViewGroup.
		if (width > ((ViewGroup) getParent()).getWidth() || height > ((ViewGroup) getParent()).getHeight()) {
			throw new RuntimeException("width or height lenght out of");
		}

		if (width != 0 && height != 0) {
			width = width - this.getPaddingLeft() - getPaddingRight();
			height = height - this.getPaddingBottom() - getPaddingTop();
			// Example: a 600 by 400 padded area with 100 by 100 bitmaps gives gaps of 150 and 50.
			spaceWidth = (width - bitmapPointWidth * 3) / 2; // 宽度上  两个点之间间隔大小
			spaceHeight = (height - bitmapPointHeight * 3) / 2; // 高度上  两个点之间间隔大小

			// The smaller gap wins. In the example, calculateStartX is (600 - 400) / 2 = 100 and
			// both gaps become 50, so the 400-wide grid spans x 100 to 500.
			if (spaceWidth > spaceHeight) {
				calculateStartX = (width - height) / 2; // 横向
				calculateStartY = 0;
				spaceWidth = spaceHeight;
			} else {
				calculateStartY = (height - width) / 2; // 上下
				calculateStartX = 0;
				spaceHeight = spaceWidth;
			}
		}

		// Built here because point positions depend on the layout computed just above.
		if (points[0] == null) {
			initPoint();
		}

		// The live line is drawn only during a stroke, and only once the finger has moved since
		// the last chosen point.
		if (startX != 0 && startY != 0 && moveX != 0 && moveY != 0) {
			// The mark on the last point appears only once the finger is more than half a bitmap
			// away from the anchor.
			if (showCornerMarkBitmap && locks.size() > 0 && (Math.abs(moveX - startX) > bitmapPointWidth / 2 || Math.abs(moveY - startY) > bitmapPointHeight / 2)) {
				Rect dst = showCornerMark(points[locks.get(locks.size() - 1)], startX, startY, moveX, moveY);
				Rect rect = new Rect(0, 0, bitmapCornerMarkWidth, bitmapCornerMarkHeight);
				canvas.drawBitmap(cornerMarkBitmap, rect, dst, null);
			}

			onDrawLine(canvas);
		}
		// Painted last, so the bitmaps cover the live line, while the segments drawn inside
		// onDrawNinePoint lie over the bitmaps; it also moves startX and startY to the last chosen
		// centre.
		onDrawNinePoint(canvas);
	}

	private void onDrawLine(Canvas canvas) {
		canvas.drawLine(startX, startY, moveX, moveY, lineInsidePaint);// 画出连线
	}

	private void onDrawLine(Canvas canvas, int startX, int startY, int moveX, int moveY) {
		canvas.drawLine(startX, startY, moveX, moveY, lineInsidePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) { // 监听手势是抬起、按下或是移动  分别计算其位置。也就是手势划过ABC,每一个点的钱后位置
		// Always returns true so that the view keeps receiving the rest of the gesture after the
		// down.
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE: // 监听手指移动
				moveX = (int) event.getX();
				moveY = (int) event.getY();
				onActionMove();
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled stroke is dropped unreported, then ends as an up does.
				locks.clear();
			case MotionEvent.ACTION_UP:
				onActionUp();
				isUp = true;
				break;
			case MotionEvent.ACTION_DOWN: // 监听手势按下
				if (isUp) {
					downX = (int) event.getX();
					downY = (int) event.getY();
					onActionDown();
					isUp = false;
				}
				break;
		}

		return true;
	}

	/**
	 * 手势移动是计算
	 */
	private void onActionMove() {

		// Hit test against the cell rectangles; returns -1 when the finger is between or outside
		// the cells.
		int viewIn = moveInPointBitmap(moveX, moveY);
		if (startX != 0 && startY != 0 && viewIn != -1 && !locks.contains(viewIn)) { // 经过中心点
			// A point skipped over on the way, such as 1 between 0 and 2, is added first so the
			// order follows the path.
			int passId = movePassPointBitmap(points[viewIn]);
			if (passId != -1 && !locks.contains(passId)) {
				locks.add(passId);
			}

			// The anchor moves to the finger; onDrawNinePoint snaps it to the new point's centre
			// on the next draw.
			startX = moveX;
			startY = moveY;

			locks.add(viewIn);
			changePointState(); // 更新口袋中的元素的状态
			moveX = 0;
			moveY = 0;

			if (lockListen != null)
				lockListen.addLocks(locks);
		}
		invalidate(); // 这时候重画了
	}

	/**
	 * 手势按下
	 */
	private void onActionDown() {
		// A down outside every point clears the line fields, so later moves are ignored until the
		// next down.
		int viewId = moveInPointBitmap(downX, downY);
		if (viewId == -1) {
			initLineData();
		} else {
			if (!locks.contains(viewId)) { // 如果这个点还没按下
				startX = downX;
				startY = downY;
				locks.add(viewId);
				changePointState();
				if (lockListen != null)
					lockListen.addLocks(locks);
			}
		}

	}

	/**
	 * 手势离开，该方法内包含了对手势结果的判断回调，你可以根据不同的手势结果实现你的业务逻辑
	 */
	private void onActionUp() {
		// Reports by length: four or more ids succeed, one to three fail, and none reports
		// nothing, as after a cancel.
		if (locks.size() >= 4) {
			if (lockListen != null) {
				lockListen.saveLockSuccess(locks);
			}
		} else if (locks.size() < 4 && locks.size() > 0) {
			if (lockListen != null) {
				lockListen.slideLenghtLackFail();
			}
		}
		// The listener received this very list, which is emptied right after the callback, so a
		// listener that keeps the ids must copy them.
		locks.clear(); // 清空之前的事件
		initLineData();
		// Fresh PointInfo objects drop every selected flag.
		initPoint(); // 初始化口袋里的点的信息
		invalidate();
	}

	/**
	 * 初始化一些线画的参数
	 */
	private void initLineData() {
		startX = 0;
		startY = 0;
		moveX = 0;
		moveY = 0;
	}

	/**
	 * 画出9个点图片，存在选中和未选中两中状况
	 */
	private void onDrawNinePoint(Canvas canvas) { // 画出手势线
		for (int i = 0; i < points.length; i++) {// 绘制9个点

			Rect src = new Rect(0, 0, points[i].pointWidth, points[i].pointHeight);

			Rect dst = new Rect(points[i].getBitmapX(), points[i].getBitmapY(), points[i].getBitmapX() + points[i].pointWidth, points[i].getBitmapY() + points[i].pointHeight);

			if (points[i].selected) {
				canvas.drawBitmap(selectedPointBitmap, src, dst, null);
			} else {
				canvas.drawBitmap(defaultPointBitmap, src, dst, null);
			}
		}

		for (int i = 0; i < locks.size(); i++) {
			// Joins each chosen centre to the next one, with the optional mark drawn on the
			// earlier point facing the later one.
			if (i + 1 < locks.size()) { // 画出它与下个点的线
				onDrawLine(canvas, points[locks.get(i)].getBitmapX() + points[locks.get(i)].pointWidth / 2, points[locks.get(i)].getBitmapY() + points[locks.get(i)].pointHeight / 2, points[locks.get(i + 1)].getBitmapX()
						+ points[locks.get(i + 1)].pointWidth / 2, points[locks.get(i + 1)].getBitmapY() + points[locks.get(i + 1)].pointHeight / 2);
				if (showCornerMarkBitmap) {
					Rect dst = showCornerMark(points[locks.get(i)], points[locks.get(i)].getBitmapX() + points[locks.get(i)].pointWidth / 2, points[locks.get(i)].getBitmapY() + points[locks.get(i)].pointHeight / 2,
							points[locks.get(i + 1)].getBitmapX() + points[locks.get(i + 1)].pointWidth / 2, points[locks.get(i + 1)].getBitmapY() + points[locks.get(i + 1)].pointHeight / 2);
					Rect rect = new Rect(0, 0, bitmapCornerMarkWidth, bitmapCornerMarkHeight);
					canvas.drawBitmap(cornerMarkBitmap, rect, dst, null);
				}
			} else {
				// The last chosen centre becomes the anchor that the next onDraw uses for the live
				// line.
				startX = points[locks.get(i)].getBitmapX() + points[locks.get(i)].pointWidth / 2;
				startY = points[locks.get(i)].getBitmapY() + points[locks.get(i)].pointHeight / 2;
			}

		}
	}

	/**
	 * 更改状态
	 */
	private void changePointState() {
		// Only sets flags; initPoint clears them when the stroke ends.
		Iterator<Integer> iterator = locks.iterator();
		while (iterator.hasNext()) {
			points[iterator.next()].selected = true;
		}
	}

	/**
	 * 初始化口袋
	 */
	private void initPoint() {
		for (int i = 0; i < points.length; i++) {
			PointInfo pi = new PointInfo(i, false, bitmapPointWidth, bitmapPointHeight);
			points[i] = pi;
		}
	}

	/**
	 * 得到一种状态图片
	 */
	private Rect showCornerMark(PointInfo info, int startX, int startY, int moveX, int moveY) {
		// w and h are half the bitmap size. S0 to S3 are the top-left, top-right, bottom-left and
		// bottom-right quarters, S4 and S5 the left and right halves, and S6 and S7 the top and
		// bottom halves.
		int w = bitmapPointWidth / 2;
		int h = bitmapPointHeight / 2;
		Rect dstS0 = new Rect(info.getBitmapX(), info.getBitmapY(), info.getBitmapX() + w, info.getBitmapY() + h);
		Rect dstS1 = new Rect(info.getBitmapX() + w, info.getBitmapY(), info.getBitmapX() + bitmapPointWidth, info.getBitmapY() + h);
		Rect dstS2 = new Rect(info.getBitmapX(), info.getBitmapY() + h, info.getBitmapX() + w, info.getBitmapY() + bitmapPointHeight);
		Rect dstS3 = new Rect(info.getBitmapX() + w, info.getBitmapY() + h, info.getBitmapX() + bitmapPointWidth, info.getBitmapY() + bitmapPointHeight);

		Rect dstS4 = new Rect(info.getBitmapX(), info.getBitmapY(), info.getBitmapX() + w, info.getBitmapY() + bitmapPointHeight);
		Rect dstS5 = new Rect(info.getBitmapX() + w, info.getBitmapY(), info.getBitmapX() + bitmapPointWidth, info.getBitmapY() + bitmapPointHeight);
		Rect dstS6 = new Rect(info.getBitmapX(), info.getBitmapY(), info.getBitmapX() + bitmapPointWidth, info.getBitmapY() + h);
		Rect dstS7 = new Rect(info.getBitmapX(), info.getBitmapY() + h, info.getBitmapX() + bitmapPointWidth, info.getBitmapY() + bitmapPointHeight);

		Rect dstNew = dstS0;
		// A horizontal offset of at most a quarter bitmap counts as vertical. With 100-wide
		// bitmaps, w is 50, so any |dx| up to 25 picks the bottom half when moving down and the
		// top half when moving up.
		if (Math.abs(startX - moveX) <= w / 2) {
			if (startY <= moveY) {
				dstNew = dstS7;
			} else {
				dstNew = dstS6;
			}
		} else {
			// Moving left within a quarter height picks the left half; otherwise it picks the
			// top-left or bottom-left quarter, and the else branch mirrors this on the right.
			if (startX > moveX) {
				if (Math.abs(startY - moveY) <= h / 2) {
					dstNew = dstS4;
				} else {
					if (startY > moveY) {
						dstNew = dstS0;
					} else {
						dstNew = dstS2;
					}
				}
			} else {
				if (Math.abs(startY - moveY) <= h / 2) {
					dstNew = dstS5;
				} else {
					if (startY > moveY) {
						dstNew = dstS1;
					} else {
						dstNew = dstS3;
					}
				}
			}
		}
		return dstNew;
	}

	/**
	 * 口袋内两个点之间连线上的一点
	 */
	private int movePassPointBitmap(PointInfo movePointInfo) {
		// Looks for the point halfway between the newly entered point and the last chosen one.
		// Needs at least one id in locks, which the caller's nonzero startX check implies.
		int centerX = movePointInfo.getBitmapX() + movePointInfo.pointWidth / 2;
		int centerY = movePointInfo.getBitmapY() + movePointInfo.pointHeight / 2;

		PointInfo lastPointInfo = points[locks.get(locks.size() - 1)];
		int lastCenterX = lastPointInfo.getBitmapX() + lastPointInfo.pointWidth / 2;
		int lastCenterY = lastPointInfo.getBitmapY() + lastPointInfo.pointHeight / 2;

		// Each branch matches the point whose top-left, measured from the grid origin, equals half
		// the centre distance. That happens only for spans two cells long, such as 0 to 2, 0 to 6
		// or 0 to 8, and a diagonal can yield only 4.
		for (int i = 0; i < points.length; i++) {
			if (centerX == lastCenterX && centerX == points[i].getBitmapX() + points[i].pointWidth / 2) {
				// Example with 100-high cells and a gap of 50: ids 1 and 7 are 300 apart, half of
				// that is 150, which is the middle row's offset, so id 4 is returned.
				int lastY = getPaddingTop() + Math.abs(lastCenterY - centerY) / 2 - points[i].getBitmapY() + points[i].pointHeight / 2 + calculateStartY;
				if (lastY == points[i].pointHeight / 2) {
					return i;
				}
			} else if (centerY == lastCenterY && lastCenterY == points[i].getBitmapY() + points[i].pointHeight / 2) {
				int lastX = Math.abs(centerX - lastCenterX) / 2 - points[i].getBitmapX() + points[i].pointWidth / 2 + getPaddingLeft() + calculateStartX;
				if (lastX == points[i].pointWidth / 2) {
					return i;
				}
			} else if (centerY != lastCenterY && centerX != lastCenterX) {
				int lastX = Math.abs(centerX - lastCenterX) / 2 - points[i].getBitmapX() + points[i].pointWidth / 2 + getPaddingLeft() + calculateStartX;
				int lastY = Math.abs(centerY - lastCenterY) / 2 - points[i].getBitmapY() + points[i].pointHeight / 2 + getPaddingTop() + calculateStartY;
				if (lastX == points[i].pointWidth / 2 && lastY == points[i].pointHeight / 2) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 点击数据是否在口袋九个点中间区域
	 */
	private int moveInPointBitmap(int x, int y) {
		// Stops at the first null, so every touch misses before the first onDraw; edges are
		// inclusive.
		for (int i = 0; i < points.length && points[i] != null; i++) {
			if (x >= points[i].getBitmapX() && x <= points[i].getBitmapX() + points[i].pointWidth && y >= points[i].getBitmapY() && y <= points[i].getBitmapY() + points[i].pointHeight) {
				return points[i].id;
			}
		}
		return -1;
	}

	/**
	 * PointInfo 这个类描述了口袋的信息
	 */
	private class PointInfo {
		/**
		 * Row-major position from 0 to 8; it alone decides where the point sits.
		 */
		int id = -1; // 唯一标识 按照行排序
		boolean selected = false; // 是否选中它
		int pointWidth; // 它宽度
		int pointHeight; // 它的高度

		public PointInfo(int id, boolean selected, int pointWidth, int pointHeight) {
			super();
			this.id = id;
			this.selected = selected;
			this.pointWidth = pointWidth;
			this.pointHeight = pointHeight;
		}

		/**
		 * Column from id: 0, 3 and 6 left, 1, 4 and 7 middle, the rest right. Positions are read
		 * live from the view's offsets, so they follow the latest onDraw layout.
		 */
		public int getBitmapX() { // 图片区域的左边界X
			if (id == 0 || id == 3 || id == 6) {
				return calculateStartX + getPaddingLeft() + 0;
			} else if (id == 1 || id == 4 || id == 7) {
				return calculateStartX + getPaddingLeft() + pointWidth * 1 + spaceWidth;
			} else {
				return calculateStartX + getPaddingLeft() + pointWidth * 2 + spaceWidth * 2;
			}
		}

		/**
		 * Row from id: below 3 is the top row, below 6 the middle row, otherwise the bottom row.
		 */
		public int getBitmapY() { // 图片区域的上边界Y
			if (id < 3) {
				return calculateStartY + getPaddingTop() + pointHeight * 0;
			} else if (id < 6) {
				return calculateStartY + getPaddingTop() + pointHeight * 1 + spaceHeight;
			} else {
				return calculateStartY + getPaddingTop() + pointHeight * 2 + spaceHeight * 2;
			}
		}

		@Override
		public String toString() {
			return super.toString();
		}
	}

	/**
	 * Returns the input untouched for zero degrees or null. Otherwise it returns a filtered copy
	 * rotated about the centre and recycles the input, so callers must not use the passed bitmap
	 * afterwards.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (degrees == 0 || null == bitmap) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (null != bitmap) {
			bitmap.recycle();
		}
		return bmp;
	}

}
