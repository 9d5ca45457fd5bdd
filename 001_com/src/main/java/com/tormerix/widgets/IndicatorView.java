/*
 * Draws a page indicator: a horizontal row of gray hollow circles with a white filled marker that
 * slides along it. refreshIndictor sets the circle count, recomputes the row's start x from the
 * screen width via getX, sets the marker offset, and invalidates so onDraw repaints.
 */
package com.tormerix.widgets;

import android.app.Service;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class IndicatorView extends View {
	private Context context;
	// 画笔
	private Paint mPaint, mForePaint;
	// 中心点的x,y坐标
	private float PIVOT_X = 30f, PIVOT_Y = 30f;

	// 底下的小点的半径
	private float RADIUS = 8f;
	// 除了最后一个小点，每两个之间的距离
	private float LEN = RADIUS * 3f;
	// 标示物移动的距离
	private float offSet;

	/**
	 * Zero until refreshIndictor runs, so onDraw then draws only the marker.
	 */
	private int indicatorNum;

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1.0f);

		// 初始化标签的画笔
		mForePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mForePaint.setColor(Color.WHITE);

		getX(context);
	}

	private void getX(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Service.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		float width = dm.widthPixels;
		// With screen width 1080, 3 circles, LEN 24 and RADIUS 8, allWidth is 2*24+16=64 and
		// PIVOT_X is (1080-64)/2=508.
		float allWidth = ((indicatorNum - 1) * LEN + RADIUS * 2);
		PIVOT_X = (width - allWidth) / 2;
	}

	/*
	 * 画图
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 除最后一个点外，每两个点之间距离是3.f*RADIUS
		// 然后画空心小点
		for (int i = 0; i < indicatorNum; i++) {
			// i*3*RADIUS equals i*LEN, so the marker covers circle i when offSet is LEN*i.
			canvas.drawCircle(PIVOT_X + i * 3 * RADIUS, PIVOT_Y, RADIUS, mPaint);
		}
		// 画标示物
		canvas.drawCircle(PIVOT_X + offSet, PIVOT_Y, RADIUS, mForePaint);
	}

	/**
	 * 设置标示物的偏移大小.
	 * 
	 * @param index
	 *            小圆圈的位置索引，如：0,1,2,....
	 * @param fraction
	 *            每个小圆圈之间的偏移参考大小[0,1]
	 */
	public void refreshIndictor(int index, float fraction, int indicatorNum) {
		this.indicatorNum = indicatorNum;
		getX(context);
		// Index 1 with fraction 0.5 gives 24+12=36, halfway between the second and third circles.
		offSet = LEN * index + LEN * fraction;
		invalidate();
	}
}
