/*
 * Keeps three rectangular areas over the picture shown by this ImageView and lets the user edit
 * one of them, the area at index layer, by touch. setImageBitmap maps the picture's rectangle
 * through the image matrix into display rectangles (dsts) and gives each area a default spot.
 * getAlertLocation and setAlertLocation convert an area between view coordinates and picture
 * pixels, and onLayout uses that pair to keep the areas in place when the matrix changes. In edit
 * status, onTouchEvent decides on press whether the area is moved, resized by a corner or resized
 * by an edge arrow; the move and press methods keep the area inside its display rectangle, and the
 * press methods also keep each side at least 30 pixels long. After each change to the current area
 * or to layer, setPressRecLoc rebuilds the corner and arrow hit rectangles that the next touch and
 * onDraw use.
 */
package com.telterio.d3.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.telterio.d3.data.AlertArea;
import com.qihoo.jia.R;

public class Crop_Canvas extends ImageView 
{  
    /**
     * Starts outside edit mode; setStatus(0) turns on touch editing and the dimming, border and
     * arrows drawn in onDraw.
     */
    private int STATUS = NOEDIT_STATUS;//当前状态
	/**
	 * 编辑状态
	 */
	private static final int EDIT_STATUS = 0;

	/**
	 * 非编辑状态
	 */
	private static final int NOEDIT_STATUS = 1;	
	/**
	 * 未选中区域的透明度
	 */
	private static final int LEFT_AREA_ALPHA = 76;
	
	/**
	 * 按在选择区域内部（移动选择区域）
	 */
	private static final int PRESS_CHOOSE = 0;
	/**
	 * 按到边上的箭头
	 */
	private static final int PRESS_SIDE = 1;
	/**
	 * 按到选择区域的角
	 */
	private static final int PRESS_ANGLE = 2;
	/**
	 * 点击下方箭头
	 */
	private static final int PRESS_B = 3;
	/**
	 * 点击左下角
	 */
	private static final int PRESS_LB = 0;
	/**
	 * 点击右下角
	 */
	private static final int PRESS_RB = 2;
	/**
	 * 点击左上角
	 */
	private static final int PRESS_LT = 1;
	/**
	 * 点击右上角
	 */
	private static final int PRESS_RT = 3;
	/**
	 * 点击左侧箭头
	 */
	private static final int PRESS_L = 0;
	/**
	 * 点击上方箭头
	 */
	private static final int PRESS_T = 1;
	/**
	 * 点击右侧箭头
	 */
	private static final int PRESS_R = 2;
	/**
	 * Plain 0xRRGGBB values with a zero alpha byte, because onDraw adds the alpha itself.
	 * fillcolors points at this same array, so setFillcolor changes these entries for this
	 * instance.
	 */
	private final int [] DEFAULTFILLCOLORS = {0xff2626, 0xffb400, 0x29c0ff};  			//选择区域颜色（不含透明度）
	
	/**
	 * Mutable ARGB_8888 copy of the last image set. Only its pixel width and height are read here,
	 * and while it is null the code skips drawing, layout remapping and location conversion.
	 */
	private Bitmap bitMap = null;																//当前图片的副本
	/**
	 * Which of the four edge arrows onDraw shows. A press narrows them to the edges being dragged,
	 * and release shows all four again.
	 */
	private boolean isShowL = true;
	private boolean isShowR = true;
	private boolean isShowT = true;
	private boolean isShowB = true;
	/**
	 * Arrow icons, drawn scaled into the bitmapL, bitmapT, bitmapR and bitmapB rectangles.
	 */
	private Bitmap bitMapL = null;																
	private Bitmap bitMapR = null;
	private Bitmap bitMapT = null;
	private Bitmap bitMapB = null;
	
	/**
	 * Per-area switch: an area's fill is drawn, and the current area can be edited, only while its
	 * entry is 0.
	 */
	private int [] Onoffs = new int [3];    													// 各选择区域的开关状态
	private int [] ids = new int [3];															// 各选择区域的id
	/**
	 * Picture rectangle for each area: the intrinsic size of the image times screen density, the
	 * same for all three.
	 */
	private RectF [] srcs = {new RectF(), new RectF(), new RectF()}; 							//图片区域集合
	/**
	 * Where srcs lands in view coordinates after the image matrix; move and resize keep each area
	 * inside its entry here.
	 */
	private RectF [] dsts = {new RectF(), new RectF(), new RectF()};							//显示区域集合
	/**
	 * Selection rectangles in view coordinates. imageScale replaces the object, while
	 * setAlertLocation and the move and press methods edit it in place.
	 */
	private RectF [] ChooseAreas = {new RectF(), new RectF(), new RectF()};						//选择区域集合
	private Paint fillPaint = null;																
	private Matrix matrix = null;
	
	/**
	 * Last touch point. Move and resize deltas are measured from it, and it advances after each
	 * applied step.
	 */
	private int mx = 0, my = 0;																	// 移动时记录xy坐标
	/**
	 * PRESS_CHOOSE, PRESS_SIDE or PRESS_ANGLE for the current gesture. The corner and arrow
	 * constants reuse the values 0 to 3, so each group only has a meaning in its own field:
	 * PressFlag, recFlag or recBitMapFlag.
	 */
	private int  PressFlag = -1;																//按下的类型，-1表示未按下
	private boolean cutFlag = false; 															//判断能不能裁剪图片    
	/**
	 * PRESS_LB, PRESS_LT, PRESS_RB or PRESS_RT of the last corner hit; release sets it back to -1.
	 */
	private int recFlag = -1;																	//按到的角标记
	/**
	 * PRESS_L, PRESS_T, PRESS_R or PRESS_B of the last arrow hit; release sets it back to -1.
	 */
	private int recBitMapFlag = -1;																//按到的箭头
	/**
	 * Corner hit squares of the current area, 20 dp across, centred on its corners and rebuilt by
	 * setPressRecLoc.
	 */
	private RectF recLT = null;																	//左上角触摸区域
	private RectF recRT = null;																	//右上角触摸区域
	private RectF recLB = null;																	//左下角触摸区域
	private RectF recRB = null;																	//右下角触摸区域
	/**
	 * Hit squares at the midpoints of the four edges. They are also the destination rectangles
	 * where the arrow icons are drawn.
	 */
	private RectF bitmapL = null;
	private RectF bitmapT = null;
	private RectF bitmapB = null;
	private RectF bitmapR = null;
	
	/**
	 * The four strips of the display rectangle outside the current area, dimmed in edit mode. They
	 * stay null until setImageBitmap creates them, and onDraw and set_LeftArea_Alpha check for
	 * that.
	 */
	private RectF leftRectL = null;
	private RectF leftRectR = null;
	private RectF leftRectT = null;
	private RectF leftRectB = null;
	
	/**
	 * Default black paint made 76/255 opaque, so the strips darken the picture around the area.
	 */
	private Paint leftAreaPaint = null;														
	private DisplayMetrics metric;  															//获取屏幕参数
	private int [] fillcolors = DEFAULTFILLCOLORS;                              
	/**
	 * Per-area names, read back through getAlertLocation and getName.
	 */
	private String [] names = new String[]{"1", "2", "3"};										//区域名称
	/**
	 * Index, 0 to 2, of the area that touch handling, drawing of the border and the setters
	 * without a layer argument act on.
	 */
	private int layer = 0;  																//当前区域下标
 
    /**
     * Each constructor reads the display metrics before init, because setPressRecLoc in init
     * scales the hit squares by metric.density.
     */
    public Crop_Canvas(Context context, AttributeSet attrs)
    {
    	
        super(context, attrs);
        metric = context.getResources().getDisplayMetrics();
        init();      

        
    }
    public Crop_Canvas(Context context)
    {    	
        super(context);
        metric = context.getResources().getDisplayMetrics();
        init();
       
    }
    public Crop_Canvas(Context context, AttributeSet attrs, int defStyle){
    	super(context, attrs, defStyle);
    	metric = context.getResources().getDisplayMetrics();
        init();


    }

    /**
     * Creates the hit rectangles before the first setPressRecLoc call, which writes into them. At
     * that point ChooseAreas are still empty, so the squares sit around the view origin until an
     * image is set.
     */
    public void init() 
    { 
        cutFlag = true;  															//默认能裁剪图片
    	recLT = new RectF();														//左上角触摸区域
        recLB = new RectF();  														//左下角...
        recRT = new RectF();														//右上角..
        recRB = new RectF();														//右下角...
        bitmapL = new RectF();
        bitmapT = new RectF();
        bitmapB = new RectF();
        bitmapR = new RectF();
        fillPaint = new Paint(); //初始化一个画笔 
        fillPaint.setAntiAlias(true);
        setPressRecLoc();
        
		leftAreaPaint = new Paint();  												//画笔
		leftAreaPaint.setStyle(Paint.Style.FILL);									//设置画笔模式为填充
		leftAreaPaint.setAlpha(LEFT_AREA_ALPHA);									//设置透明度
		bitMapL = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left);
        bitMapT = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_top);
        bitMapR = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right);
        bitMapB = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down);						  
    } 
    
    /**
     * Replaces the picture and resets all three areas to their default spots. The image matrix is
     * read after super.setImageBitmap, so dsts follow the new drawable.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap)
    {  
       BitmapDrawable bd = new BitmapDrawable(bitmap);  					   
       int i;
       for (i = 0; i < srcs.length; i++){														//图片区域
    	   // Each area gets the same source rectangle: the wrapping drawable's intrinsic width and
    	   // height multiplied by screen density.
    	   srcs[i] =  new RectF(0, 0, bd.getIntrinsicWidth() * metric.density, bd.getIntrinsicHeight() * metric.density); 			  
       }
       bitMap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
       super.setImageBitmap(bitmap);
       
       // Creating these strips is what lets onDraw start dimming outside the current area.
       leftRectB = new RectF();
       leftRectL = new RectF();
       leftRectR = new RectF();
       leftRectT = new RectF();
       // imageScale calls setPressRecLoc for the field layer, so after the loop the hit rectangles
       // match the current area.
       for (i = 0; i < srcs.length; i++){
    	   imageScale(i);
       }
       this.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The image matrix follows the view's size, so areas placed before a layout keep their
        // place on the picture through the new matrix.
        if (changed && bitMap != null) {
            for (int i = 0; i < srcs.length; i++) {
                // The area is read in picture pixels against the old dsts, then written back
                // against the new dsts. An area that reads back as all zero is ignored by
                // setAlertLocation and keeps its old view coordinates.
                AlertArea area = getAlertLocation(i);
                getImageMatrix().mapRect(dsts[i], srcs[i]);
                setAlertLocation(i, area.getX(), area.getY(), area.getW(), area.getH());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // EXACTLY takes the spec size. Under AT_MOST the size ImageView measured is kept within
        // the spec, and under UNSPECIFIED it is kept as it is.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
    
    /**
     * Starts from the width ImageView measured in super.onMeasure, so it must run after that call.
     * Example: measured 720 under AT_MOST 500 gives 500.
     */
    private int measureWidth(int measureSpec) {
        int result = getMeasuredWidth();

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        }
        else if (specMode == MeasureSpec.AT_MOST) {
            // Respect AT_MOST value if that was what is called for by measureSpec
            result = Math.min(result, specSize);
        }

        return result;
    }
    /**
     * Same rule as measureWidth, applied to the height ImageView measured.
     */
    private int measureHeight(int measureSpec) {
        int result = getMeasuredHeight();
              
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        }
        else if (specMode == MeasureSpec.AT_MOST) {
            // Respect AT_MOST value if that was what is called for by measureSpec
            result = Math.min(result, specSize);
        }
        
        return result;
    }
    
    /**
     * Maps the area's picture rectangle into view coordinates and places a default area: one sixth
     * of the display width wide and one quarter of its height tall, along the top edge in column
     * layer. For a 600 by 400 display rectangle at (0,0), layer 1 gets (100,0)-(200,100). The
     * argument shadows the field, but setPressRecLoc uses the field.
     */
    public void imageScale(int layer)   											// 显示区域变化，选择区域跟着变化
    {
    	// The ImageView's own matrix, which depends on its scale type and current size.
    	matrix = this.getImageMatrix();  											// 获取在变换过程中图片和view的变换矩阵
    	matrix.mapRect(dsts[layer], srcs[layer]);  									// iv_image新区域（canvas）坐标
    	dsts[layer].set(dsts[layer].left, dsts[layer].top,dsts[layer].right, dsts[layer].bottom);
    
            float eavH = (dsts[layer].right - dsts[layer].left) / 6;
            float eavV = (dsts[layer].bottom - dsts[layer].top) / 4;
            RectF Choose = new RectF();
            Choose.left = dsts[layer].left + layer * eavH;
            Choose.right = dsts[layer].left +(layer+1) * eavH;
            Choose.top = dsts[layer].top ;
            Choose.bottom = dsts[layer].top + eavV;
            ChooseAreas[layer] = Choose; //选择区域的矩形坐标
            setPressRecLoc();
           
    }
    /**
     *  第 layer 个选择区域: 图片像素下的位置(setAlertLocation 的逆运算)和它的 id、名称、颜色、开关
     */
    public AlertArea getAlertLocation(int layer)
    {
    	AlertArea area = new AlertArea();
    	area.setId(ids[layer]);
    	area.setName(names[layer]);
    	area.setColor(fillcolors[layer]);
    	area.setOnoff(Onoffs[layer]);
    	// Without an image, only id, name, color and switch are filled in.
    	if (bitMap != null) {
    		// Picture pixels per view pixel. A 1280 pixel wide bitmap shown 640 pixels wide gives
    		// ratio_x 2, so an area starting 100 view pixels right of dsts.left gives x = 200.
    		// Every value is rounded to whole pixels.
    		float ratio_x = bitMap.getWidth() / (dsts[layer].right - dsts[layer].left);
    		float ratio_y = bitMap.getHeight() / (dsts[layer].bottom - dsts[layer].top);
    		area.setX(Math.round((ChooseAreas[layer].left - dsts[layer].left) * ratio_x));
    		area.setY(Math.round((ChooseAreas[layer].top - dsts[layer].top) * ratio_y));
    		area.setW(Math.round(ChooseAreas[layer].width() * ratio_x));
    		area.setH(Math.round(ChooseAreas[layer].height() * ratio_y));
    		area.setImgw(bitMap.getWidth());
    		area.setImgh(bitMap.getHeight());
    	}
    	return area;
    }
    
    /**
     *  选择区域变化，显示区域不变化 
     */
    public void setAlertLocation(int layer, int x, int y, int width, int height)
    {    
    	// Returns without change when there is no image, when layer is 3 or more, or when all four
    	// values are zero. The result is not clamped to dsts.
    	if (bitMap == null || layer >= srcs.length || (x == 0 && y == 0 && width == 0 && height == 0))
    		return;
    	
    	// Same ratios as getAlertLocation; dividing by them turns picture pixels back into view
    	// pixels measured from the top-left corner of dsts.
    	float ratio_x = bitMap.getWidth() / (dsts[layer].right - dsts[layer].left);
    	float ratio_y = bitMap.getHeight() / (dsts[layer].bottom - dsts[layer].top);
		ChooseAreas[layer].left   = x / ratio_x + dsts[layer].left;
		ChooseAreas[layer].top    = y / ratio_y + dsts[layer].top;
		ChooseAreas[layer].right  = width / ratio_x + ChooseAreas[layer].left;
		ChooseAreas[layer].bottom = height / ratio_y + ChooseAreas[layer].top;
		
		setPressRecLoc();
    }
    /**
     * Returns the stored rectangle itself, so a caller that changes it moves the area without the
     * hit rectangles following.
     */
    public RectF getChooseArea()
    { 
    	return ChooseAreas[layer];  //获取当前选择区域坐标
    }
    
    /**
     * Moves the current area by the delta when it stays wholly inside dsts. Otherwise each edge
     * that would cross is snapped to that side of dsts with the size kept, and an axis that stays
     * in range does not move in this step. Example: dsts.left 0, area left 5 and move_x -20 put
     * left at 0 and shift right by -5.
     */
    public void moveChooseArea(int move_x, int move_y)    //移动选择区域
    { 
     	if (ChooseAreas[layer].left + move_x >= dsts[layer].left && ChooseAreas[layer].right + move_x <= dsts[layer].right
    			&& ChooseAreas[layer].top + move_y >= dsts[layer].top && ChooseAreas[layer].bottom + move_y <= dsts[layer].bottom) 
    	{ 		
    		ChooseAreas[layer].set(ChooseAreas[layer].left + move_x, ChooseAreas[layer].top + move_y, 
    				ChooseAreas[layer].right + move_x, ChooseAreas[layer].bottom + move_y);
    	} 
    	else 
    	{  
			if (ChooseAreas[layer].left + move_x < dsts[layer].left){
				ChooseAreas[layer].set(dsts[layer].left, ChooseAreas[layer].top, 
						ChooseAreas[layer].right + dsts[layer].left - ChooseAreas[layer].left, ChooseAreas[layer].bottom);
		
			}	 
			if (ChooseAreas[layer].right + move_x > dsts[layer].right) {	
				ChooseAreas[layer].set(ChooseAreas[layer].left + dsts[layer].right - ChooseAreas[layer].right, ChooseAreas[layer].top, 
						dsts[layer].right, ChooseAreas[layer].bottom);
		
			}
			if (ChooseAreas[layer].top + move_y < dsts[layer].top) {
				ChooseAreas[layer].set(ChooseAreas[layer].left, dsts[layer].top, 
						ChooseAreas[layer].right, ChooseAreas[layer].bottom + dsts[layer].top - ChooseAreas[layer].top);
	
			}
			if (ChooseAreas[layer].bottom + move_y > dsts[layer].bottom) {				
				ChooseAreas[layer].set(ChooseAreas[layer].left, ChooseAreas[layer].top + dsts[layer].bottom - ChooseAreas[layer].bottom, 
						ChooseAreas[layer].right, dsts[layer].bottom);
				
			}
    	}
     	// Hides every arrow while dragging; ACTION_UP shows them again.
     	setPressRecLoc();
     	isShowL = false;
        isShowT = false;
        isShowR = false;
        isShowB = false;
     	 this.invalidate();

    }
    
    /**
     * Handles gestures only in edit status with the current area switched on. A press decides the
     * gesture in the order interior, corner, arrow, and later move events apply it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {    
    	if (STATUS != EDIT_STATUS || getOnoff() != 0)
    		return super.onTouchEvent(event);
    	
    	if (event.getAction() == MotionEvent.ACTION_DOWN && cutFlag) //当时手指按在屏幕上
    	{ 
    		mx = (int) event.getX();
        	my = (int) event.getY();
       	
        	// The interior test leaves out a 10 pixel margin, so a press near an edge falls
        	// through to the corner and arrow tests. Their targets reach 40 pixels beyond the
        	// squares.
        	if (judgeLocation(mx,my)) {
        		PressFlag = PRESS_CHOOSE;
        		this.invalidate();
            	return true;
        	}
        	else {
        		 if (findPressedCorner((int) event.getX(), (int) event.getY())) {  					  //找到了按到的是哪个角
        			 PressFlag = PRESS_ANGLE;
        			 this.invalidate();
        			 return true;
        		 } 
        		 else {
        			 
        			 if (findPressedSide((int) event.getX(), (int) event.getY())){
        				 PressFlag = PRESS_SIDE;
        				 this.invalidate();
        				 return true;
        			 }
        			 
        		 }
        	}
    	}
    	
    	if (event.getAction() == MotionEvent.ACTION_MOVE)  													           //移动状态
    	{
    		// && binds before ||, so only the resize matching PressFlag runs. Each returns true
    		// only when a corner or arrow was recorded on press.
    		if (PressFlag == PRESS_SIDE && resizeBySide((int)event.getX(), (int)event.getY()) || PressFlag == PRESS_ANGLE && resizeByCorner((int)event.getX(), (int)event.getY()))
    			return true;
    		// A drag does not move an area that fills the whole display rectangle.
    		if (PressFlag == PRESS_CHOOSE && (ChooseAreas[layer].left != dsts[layer].left || ChooseAreas[layer].top != dsts[layer].top
    			   || ChooseAreas[layer].right != dsts[layer].right || ChooseAreas[layer].bottom != dsts[layer].bottom)){
	    		// Moves by the change since the last point, then advances the last point so the
	    		// next event adds only its own change.
	    		moveChooseArea((int) event.getX() - mx, (int) event.getY() - my);
	    		mx = (int) event.getX();
            	my = (int) event.getY();
    		} 
    		
    	} 
    	
    	// Release clears the gesture and shows all arrows; move events do nothing until the next
    	// press.
    	if (event.getAction() == MotionEvent.ACTION_UP) {
    		
    		recFlag = -1;
    		recBitMapFlag = -1;
    		this.invalidate();
    		PressFlag = -1;
    		isShowL = true;
            isShowT = true;
            isShowR = true;
            isShowB = true;
    	}
    	return super.onTouchEvent(event);
    }
    
    
    /**
     * Resizes by the corner held in recFlag. It returns true when a corner was active and false
     * otherwise.
     */
    private boolean resizeByCorner(int x, int y) {   										// 按角拖动时缩放选择区域
    	switch (recFlag) {
    	case PRESS_LB:
    		pressLB(x - mx, y - my);
    		break;
    	case PRESS_LT:
    		pressLT(x - mx, y - my);
    		break;
    	case PRESS_RB:
    		pressRB(x - mx, y - my);
    		break;
    	case PRESS_RT:
    		pressRT(x - mx, y - my);
    		break;
    	default :
    		return false;
    	} 
    	// Advancing the last point only after a resize keeps each step relative to the previous
    	// event.
    	mx = x;
    	my = y;
    	this.invalidate();
    	return true;
    } 
    
    /**
     * Same pattern as resizeByCorner, driven by recBitMapFlag for the edge arrows.
     */
    private boolean resizeBySide(int x, int y) {   										// 按箭头拖动时缩放选择区域
    	switch (recBitMapFlag) {
    	case PRESS_L:
    		pressL(x - mx, y - my);
    		break;
    	case PRESS_T:
    		pressT(x - mx, y - my);
    		break;
    	case PRESS_R:
    		pressR(x - mx, y - my);
    		break;
    	case PRESS_B:
    		pressB(x - mx, y - my);
    		break;
    	default :
    		return false;
    	} 
    	mx = x;
    	my = y;
    	this.invalidate();
    	return true;
    } 
    
    
    
    
    
    /**
     * Tests the corners in the order LB, LT, RB, RT and takes the first hit; on small areas the
     * enlarged squares overlap, so the earlier corner wins. It shows the arrows of the two edges
     * meeting at that corner, and on a miss recFlag keeps its earlier value.
     */
    public boolean findPressedCorner(int x, int y) { 								// 判断是否找到了被按到的角
    	boolean returnFlag = false; 
    	
    	if (isInRect(x, y, recLB)) { 
    		recFlag = PRESS_LB;  
    		isShowL = true;
            isShowT = false;
            isShowR = false;
            isShowB = true;
    		returnFlag = true; 
    		
    	} else if (isInRect(x, y, recLT)) { 
    		recFlag = PRESS_LT; 
    		isShowL = true;
            isShowT = true;
            isShowR = false;
            isShowB = false;
    		returnFlag = true; 
    		
    	} else if (isInRect(x, y, recRB)) { 
    		recFlag = PRESS_RB; 
    		isShowL = false;
            isShowT = false;
            isShowR = true;
            isShowB = true;
    		returnFlag = true; 
    		
    	} else if (isInRect(x, y, recRT)) {  
    		recFlag = PRESS_RT; 
    		isShowL = false;
            isShowT = true;
            isShowR = true;
            isShowB = false;
    		returnFlag = true; 
    	}  
    	    
    	return returnFlag;
    } 
    
    /**
     * Tests the arrows in the order L, T, R, B; the first hit wins, and only that edge's arrow
     * stays shown.
     */
    public boolean findPressedSide(int x, int y) { //判断是否找到了被按到的箭头
    	boolean returnFlag = false; 
    	
    	if (isInRect(x, y, bitmapL)) { 
    		recBitMapFlag = PRESS_L;  
    		isShowL = true;
            isShowT = false;
            isShowR = false;
            isShowB = false;
    		returnFlag = true; 
    		
    	} else if (isInRect(x, y, bitmapT)) { 
    		recBitMapFlag = PRESS_T; 
    		isShowL = false;
            isShowT = true;
            isShowR = false;
            isShowB = false;
    		returnFlag = true; 
    		
    	} else if (isInRect(x, y, bitmapR)) { 
    		recBitMapFlag = PRESS_R; 
    		isShowL = false;
            isShowT = false;
            isShowR = true;
            isShowB = false;
    		returnFlag = true; 
    		
    	} else if (isInRect(x, y, bitmapB)) {  
    		recBitMapFlag = PRESS_B; 
    		isShowL = false;
            isShowT = false;
            isShowR = false;
            isShowB = true;
    		returnFlag = true; 
    	}  
    	    
    	return returnFlag;
    } 
    
    /**
     * Grows the rectangle by 40 pixels on each side, with inclusive x bounds and exclusive y
     * bounds. For a square from 100 to 140, any x from 60 to 180 counts.
     */
    public boolean isInRect(int x, int y, RectF rect) //判断是否进入该区域（含40像素余量）
    {
    	return (x >= rect.left - 40 && x <= rect.right + 40 && y > rect.top - 40 && y < rect.bottom + 40 );
    } 
    
    /**
     * Moves the left edge by x and the bottom edge by y, with the top-right corner fixed.
     * Out-of-range values are clamped to dsts first and then to the 30 pixel minimum, so the
     * minimum wins when both apply. Example: left 150, right 200 and x = +40 give 190, which is
     * capped to 170.
     */
    private void pressLB(int x, int y) { 
    	float left = ChooseAreas[layer].left + x;
    	float right = ChooseAreas[layer].right;
    	float top = ChooseAreas[layer].top;
    	float bottom = ChooseAreas[layer].bottom + y;

    	if (left <= right - 30 && left >= dsts[layer].left && bottom <= dsts[layer].bottom && bottom >= top + 30){
    		ChooseAreas[layer].set(left, top, right, bottom);
	    } else {
	    	if (left < dsts[layer].left)
	    		left = dsts[layer].left;
	    	if (bottom > dsts[layer].bottom) 
	    		bottom = dsts[layer].bottom;
	    	if (ChooseAreas[layer].left + x > ChooseAreas[layer].right - 30) 
	    		left = ChooseAreas[layer].right - 30;
	    	if (ChooseAreas[layer].bottom + y < ChooseAreas[layer].top + 30) 
	    		bottom = ChooseAreas[layer].top + 30;
	    	ChooseAreas[layer].set(left, top, right, bottom);
	    }

    	setPressRecLoc();
    } 
    
    /**
     * Moves only the left edge; y is not used.
     */
    private void pressL(int x, int y) { 
    	float left = ChooseAreas[layer].left + x;
    	float right = ChooseAreas[layer].right;
    	float top = ChooseAreas[layer].top;
    	float bottom = ChooseAreas[layer].bottom;

    	if (left <= right - 30 && left >= dsts[layer].left){
    		ChooseAreas[layer].set(left, top, right, bottom);
	    } else {
	    	if (left < dsts[layer].left)
	    		left = dsts[layer].left;

	    	if (ChooseAreas[layer].left + x > ChooseAreas[layer].right - 30) 
	    		left = ChooseAreas[layer].right - 30;
	    	ChooseAreas[layer].set(left, top, right, bottom);
	    }
    	setPressRecLoc();
    } 
    
    /**
     * Moves the top-left corner with the bottom-right fixed, clamping to dsts before the 30 pixel
     * minimum, as pressLB does.
     */
    private void pressLT(int x, int y) { 
    	float left = ChooseAreas[layer].left + x;
    	float right = ChooseAreas[layer].right;
    	float top = ChooseAreas[layer].top + y;
    	float bottom = ChooseAreas[layer].bottom;

    	if (left <= right - 30 && left >= dsts[layer].left && top <= bottom - 30 && top >= dsts[layer].top){
    		ChooseAreas[layer].set(left, top, right, bottom);
	    } else {
	    	if (left < dsts[layer].left) {
	    		left = dsts[layer].left;
	    	}
	    	if (top < dsts[layer].top) { 
	    		top = dsts[layer].top;
	    	}
	    	if (left > right - 30) { 
	    		left = right - 30;
	    	}
	    	if (top > bottom - 30) { 
	    		top = bottom - 30;
	    	}
	    	ChooseAreas[layer].set(left, top, right, bottom);
	    }
    	setPressRecLoc();
    } 
    
    /**
     * Moves only the top edge, keeping it inside dsts and at least 30 pixels above the bottom.
     */
    private void pressT(int x, int y) { 
    	float left = ChooseAreas[layer].left;
    	float right = ChooseAreas[layer].right;
    	float top = ChooseAreas[layer].top + y;
    	float bottom = ChooseAreas[layer].bottom;

    	if (top <= bottom - 30 && top >= dsts[layer].top){
    		ChooseAreas[layer].set(left, top, right, bottom);
	    } else {
	    	if (top < dsts[layer].top) { 
	    		top = dsts[layer].top;
	    	}
	    	if (top > bottom - 30) { 
	    		top = bottom - 30;
	    	}
	    	ChooseAreas[layer].set(left, top, right, bottom);
	    }
    	setPressRecLoc();
    } 
    
    /**
     * Moves the top-right corner with the bottom-left fixed, using the same clamping order.
     */
    private void pressRT(int x, int y) { 
    	float left = ChooseAreas[layer].left;
    	float right = ChooseAreas[layer].right + x;
    	float top = ChooseAreas[layer].top + y;
    	float bottom = ChooseAreas[layer].bottom;

    	if (right <= dsts[layer].right && right >= left + 30 && top <= bottom - 30 && top >= dsts[layer].top){
    		ChooseAreas[layer].set(left, top, right, bottom);
	    } else {
	    	if (right > dsts[layer].right) {
	    		right = dsts[layer].right;
	    	}
	    	if (top < dsts[layer].top) { 
	    		top = dsts[layer].top;
	    	}
	    	if (right < left + 30) {
	    		right = left + 30;
	    	}
	    	if (top > bottom - 30) { 
	    		top = bottom - 30;
	    	}
	    	ChooseAreas[layer].set(left, top, right, bottom);
	    }
    	setPressRecLoc();
    } 
    
    /**
     * Moves only the right edge, keeping it inside dsts and at least 30 pixels right of the left
     * edge.
     */
    private void pressR(int x, int y) { 
    	float left = ChooseAreas[layer].left;
    	float right = ChooseAreas[layer].right + x;
    	float top = ChooseAreas[layer].top;
    	float bottom = ChooseAreas[layer].bottom;

    	if (right <= dsts[layer].right && right >= left + 30){
    		ChooseAreas[layer].set(left, top, right, bottom);
	    } else {
	    	if (right > dsts[layer].right) {
	    		right = dsts[layer].right;
	    	}
	    	if (right < left + 30) {
	    		right = left + 30;
	    	}
	    	ChooseAreas[layer].set(left, top, right, bottom);
	    }
    	setPressRecLoc();
    } 
    
    /**
     * Moves the bottom-right corner with the top-left fixed, using the same clamping order.
     */
    private void pressRB(int x, int y) { 
    	float left = ChooseAreas[layer].left;
    	float right = ChooseAreas[layer].right + x;
    	float top = ChooseAreas[layer].top;
    	float bottom = ChooseAreas[layer].bottom + y;

    	if (right <= dsts[layer].right && right >= left + 30 && bottom <= dsts[layer].bottom 
    			&& bottom >= top + 30){
    		ChooseAreas[layer].set(left, top, right, bottom);
	    } else {
	    	if (right > dsts[layer].right) {
	    		right = dsts[layer].right;
	    	}
	    	if (bottom > dsts[layer].bottom) {
	    		bottom = dsts[layer].bottom;
	    	}
	    	if (right < left + 30) {
	    		right = left + 30;
	    	}
	    	if (bottom < top + 30) { 
	    		bottom = top + 30;
	    	}
	    	ChooseAreas[layer].set(left, top, right, bottom);
	    }
    	setPressRecLoc();
    } 
    
    /**
     * Moves only the bottom edge, keeping it inside dsts and at least 30 pixels below the top.
     */
    private void pressB(int x, int y) { 
    	float left = ChooseAreas[layer].left;
    	float right = ChooseAreas[layer].right;
    	float top = ChooseAreas[layer].top;
    	float bottom = ChooseAreas[layer].bottom + y;

    	if (bottom <= dsts[layer].bottom && bottom >= top + 30){
    		ChooseAreas[layer].set(left, top, right, bottom);
	    } else {
	    	if (bottom > dsts[layer].bottom) {
	    		bottom = dsts[layer].bottom;
	    	}
	    	if (bottom < top + 30) { 
	    		bottom = top + 30;
	    	}
	    	ChooseAreas[layer].set(left, top, right, bottom);
	    }
    	setPressRecLoc();
    } 
    
    /**
     * Centres a 20 dp square on each corner of the current area; at density 2 that is 40 pixels,
     * and isInRect adds 40 more on each side.
     */
    private void setPressRecLoc() {														//四个角的触摸区域
    	recLT.set(ChooseAreas[layer].left - 10 * metric.density, ChooseAreas[layer].top - 10 * metric.density, 
    			ChooseAreas[layer].left + 10 * metric.density, ChooseAreas[layer].top + 10 * metric.density);
    	
    	recLB.set(ChooseAreas[layer].left - 10 * metric.density, ChooseAreas[layer].bottom - 10 * metric.density, 
    			ChooseAreas[layer].left + 10 * metric.density, ChooseAreas[layer].bottom + 10 * metric.density);
    	
    	recRT.set(ChooseAreas[layer].right - 10 * metric.density, ChooseAreas[layer].top - 10 * metric.density, 
    			ChooseAreas[layer].right + 10 * metric.density, ChooseAreas[layer].top + 10 * metric.density);
    	
    	recRB.set(ChooseAreas[layer].right - 10 * metric.density, ChooseAreas[layer].bottom - 10 * metric.density, 
    			ChooseAreas[layer].right + 10 * metric.density, ChooseAreas[layer].bottom + 10 * metric.density);
    	setPressBitMapRecLoc();
        
    } 
    
    /**
     * Places the same 20 dp squares at the midpoints of the four edges, for hits and for drawing
     * the arrows.
     */
    private void setPressBitMapRecLoc() {											//四条边中点的箭头区域
    	float eavV = (ChooseAreas[layer].bottom - ChooseAreas[layer].top)/2;
   	 float eavH = (ChooseAreas[layer].right - ChooseAreas[layer].left) /2;
   	 bitmapL.set(ChooseAreas[layer].left - 10 * metric.density, ChooseAreas[layer].top + eavV - 10 * metric.density, 
   			 ChooseAreas[layer].left + 10 * metric.density, 
   			 ChooseAreas[layer].top + eavV + 10 * metric.density);
   	 bitmapB.set(ChooseAreas[layer].left + eavH - 10 * metric.density, ChooseAreas[layer].bottom - 10 * metric.density, 
   			 ChooseAreas[layer].left + eavH + 10 * metric.density, 
   			 ChooseAreas[layer].bottom + 10 * metric.density);
   	 bitmapT.set(ChooseAreas[layer].right - eavH - 10 * metric.density, ChooseAreas[layer].top - 10 * metric.density, 
   			 ChooseAreas[layer].right - eavH + 10 * metric.density, 
    			ChooseAreas[layer].top + 10 * metric.density);
   	 bitmapR.set(ChooseAreas[layer].right - 10 * metric.density, ChooseAreas[layer].top + eavV - 10 * metric.density, 
    			ChooseAreas[layer].right + 10 * metric.density, 
    			ChooseAreas[layer].top + eavV + 10 * metric.density);
    } 
    
    /**
     * Counts only points more than 10 pixels inside the current area; a hit hides all arrows for
     * the drag.
     */
    public boolean judgeLocation(float x, float y)   //判断是否触摸点落在了选择区域内
    {   
       boolean z =false; 
       float start_x = getChooseArea().left;
       float start_y = getChooseArea().top;
       float last_x = getChooseArea().right;
       float last_y = getChooseArea().bottom;
       
       if (x >start_x + 10 && x<last_x - 10 && y>start_y + 10 && y<last_y - 10) 
       {   
    	   isShowL = false;
           isShowT = false;
           isShowR = false;
           isShowB = false;
           z = true; 
       } 
       return z;
    } 
    
    /** 
     * 重载了自定义View的父类的onDraw方法，在画布中画出裁剪区域的边框和一些修饰框 
     * 挖去中间选中区域
     */
    @Override
    public void onDraw(Canvas canvas) 
    { 
       super.onDraw(canvas); 
       if (bitMap == null || getDrawable() == null)
    	   return;
       
       // Recomputed on each draw so the dim strips follow the current area.
       set_LeftArea_Alpha();
       for (int i = 0; i < srcs.length; i++){ 
    	   if (Onoffs[i] == 0){
    		   // fillcolors must be 0xRRGGBB with a zero alpha byte, because adding 0x66000000
    		   // supplies the 102/255 opacity.
    		   fillPaint.setColor(fillcolors[i] + 0x66000000); 
    		   fillPaint.setStyle(Paint.Style.FILL);
    		   canvas.drawRect(ChooseAreas[i], fillPaint); 
    	   }
       }
       
       // Drawn after all fills, so the strips also darken the fills of other areas.
       if (STATUS == EDIT_STATUS && getOnoff() == 0){
	       if (leftRectL != null && leftRectR != null && leftRectT != null && leftRectB != null)
	       { 
	    	 canvas.drawRect(leftRectL, leftAreaPaint);
	    	 canvas.drawRect(leftRectR, leftAreaPaint);
	    	 canvas.drawRect(leftRectT, leftAreaPaint);
	    	 canvas.drawRect(leftRectB, leftAreaPaint);
	       }
       }
       
       if (STATUS == EDIT_STATUS && getOnoff() == 0){
	        if (ChooseAreas[layer] != null) {
	     	   // Adding 0xff000000 makes the border fully opaque; it is 4 pixels wide.
	     	   fillPaint.setColor(fillcolors[layer] + 0xff000000);
	     	   fillPaint.setStrokeWidth(4);
	     	   fillPaint.setStyle(Paint.Style.STROKE);
	     	   canvas.drawRect(ChooseAreas[layer], fillPaint);   //画出区域边框
	        }
       }

       if (STATUS == EDIT_STATUS && getOnoff() == 0){
	    	  // Each arrow is drawn only while its isShow flag allows it.
	    	  if (bitMapL != null && bitmapL != null) {
	    		  if (isShowL)
	    			  canvas.drawBitmap(bitMapL, null, bitmapL, null);
	    	  }
	    	  if (bitMapT != null && bitmapT != null) {
	    		  if (isShowT)
	    			  canvas.drawBitmap(bitMapT, null, bitmapT, null);
	    	  }
	    	  if (bitMapR != null && bitmapR != null) {
	    		  if (isShowR)
	    			  canvas.drawBitmap(bitMapR, null, bitmapR, null);
	    	  }
	    	  if (bitMapB != null && bitmapB != null) {
	    		  if (isShowB)
	    			  canvas.drawBitmap(bitMapB, null, bitmapB, null);
	    	  }
       }
        
    } 
    
    /**
     * 挖去中间选中区域后，计算四周未选中的区域
     */
    public void set_LeftArea_Alpha(){
    	
		if (leftRectL != null && leftRectR != null && leftRectT != null && leftRectB != null){
			// The left and right strips take the full height of dsts, while the top and bottom
			// strips span only the area's width. The four do not overlap, so the dimming is even.
			leftRectL.set(dsts[layer].left, dsts[layer].top, ChooseAreas[layer].left, dsts[layer].bottom);
			leftRectR.set(ChooseAreas[layer].right, dsts[layer].top, dsts[layer].right, dsts[layer].bottom);
			leftRectT.set(ChooseAreas[layer].left, dsts[layer].top, ChooseAreas[layer].right, ChooseAreas[layer].top);
			leftRectB.set(ChooseAreas[layer].left, ChooseAreas[layer].bottom, ChooseAreas[layer].right, dsts[layer].bottom);
		}
    }
 
	public int getFillcolor() {
		return fillcolors[layer];
	}
	/**
	 * Changes the current area's colour without requesting a redraw.
	 */
	public void setFillcolor(int fillcolor) {
		fillcolors[layer] = fillcolor;
	}
	
	/**
	 * Ignores layer 3 and above.
	 */
	public void setFillcolor(int layer, int fillcolors) {
		if (layer >= this.fillcolors.length)
			return;
		this.fillcolors[layer] = fillcolors;
	}
	public String getName() {
		return names[layer];
	}
	public void setName(String names) {
		 this.names[layer] = names;
	}
	/**
	 * Ignores layer 3 and above.
	 */
	public void setName(int layer, String names) {
		if (layer >= this.names.length)
			return;
		this.names[layer] = names;
	}
	public int getLayer() {
		return layer;
	}
	/**
	 * The caller must pass 0 to 2. The hit rectangles are rebuilt for the new area, and the posted
	 * redraw also recomputes the dim strips.
	 */
	public void setLayer(int layer) {
		this.layer = layer;
		setPressRecLoc();
		this.postInvalidate();
	}

	public int getIds() {
		return ids[layer];
	}
	
	public void setId(int layer, int id) {
		if (layer >= ids.length)
			return;
		ids[layer] = id;
	}
	
	/**
	 * Overrides View.setId without calling it, so the value goes only into the current area's id.
	 */
	@Override
	public void setId(int id) {
		ids[layer] = id;
	}
	
	public int getOnoff() {
		return Onoffs[layer];
	}
	
	/**
	 * A non-zero value stops touch editing and drawing of this area from the next event; a redraw
	 * is posted here.
	 */
	public void setOnoff(int onoff) {
		Onoffs[layer] = onoff;
		this.postInvalidate();
	}
	
	/**
	 * Posts no redraw, so the change shows at the next invalidate.
	 */
	public void setOnoff(int layer, int onoff) {
		Onoffs[layer] = onoff;
	}
	
	public int getStatus() {
		return STATUS;
	}
	/**
	 * 0 enters edit status and 1 leaves it; the posted redraw shows or hides the handles.
	 */
	public void setStatus(int status) {
		this.STATUS = status;
		this.postInvalidate();
	}
}
