/*
 * Draws a 3x3 gesture-lock grid and turns a finger path over its dots into a digit string. Touch
 * events mark dots as selected in the order they are crossed and append them to password. onDraw
 * paints each dot's bitmap by status, the lines between selected dots, and a trailing line to the
 * finger. The layout comes from the view width in onMeasure, and until it runs no touch can hit a
 * dot. On lift with two or more dots, the listener gets the ids joined, e.g. "0124", and callers
 * may then call wrongPoint or clearPoint to restyle the grid.
 */
package com.sina.vdun.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.sina.vdun.R;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 手势密码绘制类
 * 
 */
public class NinePointLineView extends View {

	public static final int SELECT_NORMAL = 0;
	public static final int SELECT_TRUE = 1;
	public static final int SELECT_WRONG = 2;
	/**
	 * Indexed by the SELECT_* constants: normal, selected, wrong. PointInfo.status picks the
	 * bitmap directly.
	 */
	private static final int[] images = { R.drawable.base_pw_normal,
			R.drawable.base_pw_ture, R.drawable.base_pw_wrong };
	/** 图片 */
	private Bitmap[] bitmaps = new Bitmap[3];
	/** 点 */
	private ArrayList<PointInfo> points = new ArrayList<PointInfo>();
	/** 屏幕宽度 */
	private int screenWidth = 0;
	/** 屏幕高度 */
	private int screenHeight = 0;
	/** 密码 */
	private ArrayList<PointInfo> password = new ArrayList<PointInfo>();
	/** 设置画笔 */
	private Paint paintLine;
	/** 密码正确与否 */
	private boolean checkPassword = true;
	/** 默认画笔 */
	private Paint commonPaint = new Paint();
	/** 单位宽度 */
	private int unitWidth;
	/** 是否可以接受触摸 */
	private boolean isTouch = true;
	/** 保存移动点 */
	private Point movePoint = new Point(0, 0);
	/** 是否移动 */
	private boolean moveing = false;
	/** 最小密码长度 */
	public static final int MIN_PWD_LENGTH = 1;
	/** 画笔 */
	private Paint circlePaint;
	/** 手势完成事件 */
	private OnCompletedListener onCompletedListener;
	
	private Context context;

	public NinePointLineView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public NinePointLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * 绘制9个点
	 */
	@Override
	protected void onDraw(Canvas canvas) {
			for (PointInfo point : points) {
				point.draw(canvas, commonPaint, bitmaps[point.status]);
			}
			// Segments are blue while checkPassword is true and red after wrongPoint.
			drawLine(canvas, checkPassword);
			if(moveing){
				drawMoveLine(canvas, movePoint);
			}
	}

	/**
	 * 监听控件移动
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isTouch){
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				moveing = true;
				movePoint.x = (int) x;
				movePoint.y = (int) y;
				// A new gesture wipes the previous selection, including any red state, before the
				// first touch is tested.
				clearPoint();
				checkSelectPoint(x, y);
				break;

			case MotionEvent.ACTION_MOVE:
				movePoint.x = (int) x;
				movePoint.y = (int) y;
				// Redraws on every move so the trailing line follows the finger even when no new
				// dot is hit.
				invalidate();
				checkSelectPoint(x, y);
				break;

			case MotionEvent.ACTION_UP:
				// The lift point is hit-tested too, so a dot under it still counts.
				checkSelectPoint(x, y);
				if (password.size() != 0) {
					// A single dot is rejected with a toast and cleared, while two or more go to
					// the listener. A gesture that hit no dot does nothing.
					if (password.size() < 2) {
						Toast.makeText(context,
								"密码长度不能小于11", 0)
								.show();
						clearPoint();
					} else {
						if (onCompletedListener != null) {
							onCompletedListener.result(makePassword());
						}
					}
				}
				// Stops the trailing line, but the selected dots stay lit until the next touch
				// down or a call to clearPoint.
				moveing = false;
				break;
			default:
				break;
			}
		}
		// Returns true even when disabled, so the view keeps consuming the gesture.
		return true;
	}

	/**
	 * 绘制密码划线
	 * 
	 * @param canvas
	 *            画布
	 * 
	 */
	private void drawLine(Canvas canvas, boolean right) {
			if (password.size() != 0) {
				// n selected dots give n-1 segments, so a single dot draws no line.
				for (int i = 0; i < password.size() - 1; i++) {
					drawLine(canvas, password.get(i), password.get(i + 1), right);
				}
			}
	}

	/**
	 * 根据情况绘制划线
	 * 
	 * @param canvas
	 * @param point1
	 *            点1
	 * @param point2
	 *            点2
	 */
	private void drawLine(Canvas canvas, PointInfo point1, PointInfo point2,
			boolean right) {
		if (paintLine == null) {
			paintLine = new Paint();
		}
		paintLine.setStyle(Paint.Style.STROKE);
		paintLine.setStrokeWidth(unitWidth * 2);
		paintLine.setColor(right ? 0x33b5e5 : 0xff4444);
		// The color literals carry no alpha byte and would be fully transparent, so alpha 127 must
		// be set after setColor.
		paintLine.setAlpha(127);
		paintLine.setAntiAlias(true);//抗线锯齿
		canvas.drawLine(point1.pointX, point1.pointY, point2.pointX,
				point2.pointY, paintLine);
	}
	
	private void drawMoveLine(Canvas canvas, Point movePoint) {
		// Draws nothing until the first dot is hit. After that it draws the last dot to the
		// finger, plus a circle one unit in radius at the finger.
		if (password.size() != 0) {
			if (paintLine == null) {
				paintLine = new Paint();
			}
			paintLine.setStyle(Paint.Style.STROKE);
			paintLine.setStrokeWidth(unitWidth * 2);
			paintLine.setColor(0x33b5e5);
			paintLine.setAlpha(127);
			paintLine.setAntiAlias(true);//抗线锯齿
			canvas.drawLine(password.get(password.size() - 1).pointX, password.get(password.size() - 1).pointY, movePoint.x, movePoint.y,
					paintLine);
			if(circlePaint == null){
				circlePaint = new Paint();
			}
			circlePaint.setColor(0x33b5e5);
			circlePaint.setAlpha(127);
			canvas.drawCircle(movePoint.x, movePoint.y, unitWidth, circlePaint);
		}
	}

	/**
	 * 清除所有选择的点
	 */
	public void clearPoint() {
		for (PointInfo p : points) {
			p.status = SELECT_NORMAL;
		}
		password.clear();
		checkPassword = true;
		invalidate();
	}
	
	/**
	 * 将已选择的点标记为错误
	 */
	public void wrongPoint() {
		for (PointInfo p : points) {
			if(p.status == SELECT_TRUE){
				p.status = SELECT_WRONG;
			}
		}
		checkPassword = false;
		invalidate();
	}

	/**
	 * 触摸点是否选择了点
	 * 
	 * @param moveX
	 *            触摸点x
	 * @param moveY
	 *            触摸点y
	 */
	private void checkSelectPoint(float moveX, float moveY) {
		for (PointInfo p : points) {
			// Dots are 6 units wide and 8 apart, so they never overlap and the loop can stop at
			// the first hit. Already-selected dots are skipped, so each id appears at most once in
			// password.
			if (p.inMySpace(new Point((int) moveX, (int) moveY))) {
				if (p.status == SELECT_NORMAL) {
					p.status = SELECT_TRUE;
					password.add(p);
				}
				invalidate();
				break;
			}
		}
	}

	/**
	 * 初始化参数
	 */
	private void init() {
		for (int i = 0; i < 3; i++) {
			// Decoded at natural size; initData later replaces them with scaled copies.
			bitmaps[i] = BitmapFactory.decodeResource(getResources(), images[i]);
		}
		for (int i = 0; i < 9; i++) {
			PointInfo p = new PointInfo(i);
			points.add(p);
		}
		commonPaint.setAntiAlias(true);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		// The width is split into 28 units; e.g. 1080 px gives 38.57, rounded half up to 39.
		BigDecimal b = new BigDecimal(getWidth() / 28f);
		float f = b.setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
		unitWidth = (int) f;

		// 初始化图片大小
		for (int i = 0; i < 3; i++) {
			bitmaps[i] = imageScale(bitmaps[i], unitWidth * 6, unitWidth * 6);
		}

		for (int i = 0; i < 9; i++) {
			points.get(i).setUnitWidth(unitWidth, getWidth());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		// With a zero size, before the first layout, initData is skipped and the dots keep zero
		// width, which inMySpace can never hit.
		if (screenHeight != 0 && screenWidth != 0) {
			initData();
		}
	}

	/**
	 * 将图片缩放到指定大小
	 * 
	 * @param bitmap
	 *            原图
	 * @param dst_w
	 *            目标宽度
	 * @param dst_h
	 *            目标高度
	 * @return 新的bitmap
	 */

	private static Bitmap imageScale(Bitmap bitmap, int dst_w, int dst_h) {
		int src_w = bitmap.getWidth();
		int src_h = bitmap.getHeight();
		// The axes scale independently, so the aspect ratio can change. The true flag turns on
		// filtering when the image is resized.
		float scale_w = ((float) dst_w) / src_w;
		float scale_h = ((float) dst_h) / src_h;
		Matrix matrix = new Matrix();
		matrix.postScale(scale_w, scale_h);
		Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix,
				true);
		return dstbmp;
	}

	/**
	 * 密码点
	 * 
	 * 
	 */
	private class PointInfo {
		/** 控件坐标*/
		public int myX = 0;
		/** 控件坐标*/
		public int myY = 0;
		/** 中心点 */
		public int pointX = 0;
		/** 中心点 */
		public int pointY = 0;
		/** 宽度 */
		public int width = 0;
		/** 状态 */
		public int status = SELECT_NORMAL;
		/** 编号 */
		public int id;

		public PointInfo(int id) {
			this.id = id;
		}

		/**
		 * 是否选择了坐标
		 */
		public boolean inMySpace(Point movePoint) {
			// The bounds are strict, so touches exactly on a dot's edge miss it.
			boolean x = movePoint.x > myX && movePoint.x < (myX + width);
			
			boolean y = movePoint.y > myY && movePoint.y < (myY + width);

			// 在范围内
			if (x && y) {
				return true;
			}
			return false;
		}

		/**
		 * 绘制自己
		 * 
		 * @param canvas
		 *            画布
		 * @param paint
		 *            画笔
		 * @param bitmap
		 */
		public void draw(Canvas canvas, Paint paint, Bitmap bitmap) {
			canvas.drawBitmap(bitmap, myX, myY, paint);
		}

		/**
		 * 根据宽度设置范围
		 * 
		 * @param unitWidth
		 * @param screenWidth
		 */
		public void setUnitWidth(int unitWidth, int screenWidth) {
			// Horizontal leftover after 28 units, made positive if rounding up overshot. E.g. a
			// 1080 px width at 39 units gives 1080 - 1092 = -12, so the margin becomes 12.
			int margin = screenWidth - unitWidth * 28;
			if (margin <= 0) {
				margin *= -1;
			}
			width = unitWidth * 6;
			// Columns start at units 3, 11 and 19 plus half the margin. In the example, id 4 gets
			// myX = 117 + 6 + 312 = 435 and centre x 435 + 117 = 552.
			myX = unitWidth * 3 + margin / 2;
			myX += unitWidth * 8 * (id % 3);
			// Rows start at the top with no margin, at 0, 8 and 16 units, so the grid uses 22
			// units of height.
			myY = unitWidth * 8 * (id / 3);
			pointX = myX + width / 2;
			pointY = myY + width / 2;
		}
	}

	public interface OnCompletedListener {
		public void result(String password);
	}
	
	private String makePassword(){
		// Joins ids in selection order; the ids 0 to 8 are single digits, so the top row swiped
		// left to right gives "012".
		String result = "";
		for(PointInfo p : password){
			result+=String.valueOf(p.id);
		}
		return result;
	}

	public void setOnCompletedListener(OnCompletedListener onCompletedListener) {
		this.onCompletedListener = onCompletedListener;
	}

	/**
	 * When false, all touches are ignored but still consumed, and the current drawing stays as it
	 * is.
	 */
	public void setEnable(boolean state) {
		isTouch = state;
	}
}
