/*
 * Touch canvas that records a finger stroke both as a polyline and as a list of byte turn
 * commands. Touch events feed addPoint, which keeps only points more than minDistance pixels from
 * the last kept one. It turns each change in heading into a command through angleBetween and
 * angleToCommand, and pads long segments with zero commands. onDraw layers the recorded path, a
 * grey guide path that redrawTo builds up to a selected index, and markers for the start and
 * selected points. While a point is selected, touch input is ignored until reset().
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public class BitPaintView extends View {

	private List<Byte> cmds = new ArrayList<>();
	/**
	 * The starting point is added without a command; once atStart is false, each point added comes
	 * with one command, so command i runs from point i to point i+1.
	 */
	private final List<PointF> points = new ArrayList<>();
	private PointF lastPoint = new PointF(0, 0);
	private boolean atStart = true;
	private float lastAngle = 0.0f;
	private boolean firstMove = true;

	private Bitmap backgroundBitmap;
	private Bitmap drawnBitmap;
	private Path guidePath;
	private Path mainPath;
	private Canvas bitmapCanvas;

	private Paint bitmapPaint;
	private Paint strokePaint;
	private Paint markerPaint;

	private int color;
	private int minDistance = 20; // 直线线段插值长度。
	private int selectedIndex = -1; // 当前选择点索引

	private boolean highlightReady = false;

	public BitPaintView(Context context)
	{
		super(context);
		init(context);
	}

	public BitPaintView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public BitPaintView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
		init(context);
	}

	// 防止滑动冲突
	private void setParentIntercept(boolean value) {
		ViewParent p = this.getParent();
		if (p != null) {
			p.requestDisallowInterceptTouchEvent(value);
		}
	}

	private void init(Context context)
	{
		cmds = new ArrayList<>();
		setDrawingCacheEnabled(true);

		color = Color.BLACK;
		guidePath = new Path();
		mainPath = new Path();

		bitmapPaint = new Paint();

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(6);

		DashPathEffect dashPathEffect = new DashPathEffect(new float[]{1, 2, 4, 8}, 1);
		strokePaint.setPathEffect(dashPathEffect);

		markerPaint = new Paint();
		markerPaint.setAntiAlias(true);
		markerPaint.setDither(true);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeJoin(Paint.Join.ROUND);
		markerPaint.setStrokeCap(Paint.Cap.ROUND);
		markerPaint.setStyle(Paint.Style.FILL);
		markerPaint.setStrokeWidth(4);

	}

	private void touchDown(float x, float y)
	{
		addPoint(x, y);
		// Only the first touch after construction or reset() starts fresh; later touches go
		// through the distance check in addPoint, so a new stroke is joined to the previous end
		// point.
		if (atStart)
			atStart = false;
	}

	/**
	 * Turns the change from heading last to heading cur (radians) into a byte. Counterclockwise
	 * turns of d degrees give d/4 truncated, clockwise ones give 45 + d/4, and turns under 8
	 * degrees give 0. E.g. last 0 and cur π/2 is a 90° counterclockwise turn: 90/4 = 22.5, giving
	 * 22. The reverse turn gives 45 + 22.5, giving 67.
	 */
	public byte angleToCommand(float cur, float last)
	{
		byte ret = 0;
		if (cur != last)
		{
			if (cur > last)
			{
				float angle = (float) Math.toDegrees(cur - last);
				if (angle >= 8.0f && angle <= 352.0f)
				{
					if (angle < 180.0f)
						ret = (byte) (angle / 4.0f);
					else
						ret = (byte) (45 + (360.0f - angle) / 4.0f);
				}
			} else
			{
				float angle = (float) Math.toDegrees(last - cur);
				if (angle >= 8.0f && angle <= 352.0f)
				{
					if (angle < 180.0f)
						ret = (byte) (45 + (angle / 4.0f));
					else
						ret = (byte) ((360.0f - angle) / 4.0f);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the heading from lastpoint to curPoint in [0, 2π), with y negated so that up is
	 * positive. atan only covers (-π/2, π/2), so the sign checks add π or 2π to reach the right
	 * quadrant; e.g. dx = -1, dy = -1 gives atan 1 = π/4, plus π = 5π/4.
	 */
	public float angleBetween(PointF curPoint, PointF lastpoint)
	{
		float dx = curPoint.x - lastpoint.x;
		float dy = -curPoint.y - -lastpoint.y; // y比较特殊， 上下颠倒一下， 符合笛卡尔坐标系的特征

		float angle = 0;

		if (dx == 0)
		{
			if (dy > 0)
				angle = (float) (Math.PI / 2);
			else if (dy < 0)
				angle = (float) (Math.PI * 1.5);
		}
		else if (dy == 0)
		{
			if (dx > 0)
				angle = 0;
			else
				angle = (float) (Math.PI);
		}
		else
		{
			angle = (float) Math.atan(dy / dx);
			if (angle > 0)
			{
				if (dx < 0 && dy < 0)
					angle += Math.PI;
			}
			else
			{
				if (dx > 0 && dy < 0)
					angle += 2 * (float) Math.PI;
				else
					angle += (float) Math.PI;
			}
		}
		return angle;
	}

	public void redrawTo(int idx) {
		guidePath.reset();
		// An out-of-range idx returns with the guide empty and selectedIndex left at 0, without
		// invalidate(). Since selectedIndex is no longer -1, onTouchEvent keeps rejecting input
		// until reset().
		selectedIndex = 0;
		if (idx < 0 || idx >= points.size()) return;
		selectedIndex= idx;
		PointF point = points.get(0);
		guidePath.moveTo(point.x, point.y);
		for (int i = 1; i <= idx; i++) {
			point = points.get(i);
			guidePath.lineTo(point.x, point.y);
		}
		invalidate();
	}

	public void reset()
	{
		selectedIndex= -1;
		atStart = true;
		firstMove = true;
		cmds.clear();
		points.clear();
		guidePath.reset();
		mainPath.reset();
		// bitmapCanvas is created only in onSizeChanged, so reset() needs the view to have been
		// sized.
		bitmapCanvas.drawColor(Color.WHITE);
		if (backgroundBitmap != null) {
			bitmapCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
		}
		invalidate();
	}

	protected void addPoint(float x, float y) {
		PointF point = new PointF(x, y);
		if (atStart) {
			lastPoint = point;
			points.add(point);
			if (mainPath.isEmpty()) {
				mainPath.moveTo(point.x, point.y);
			} else {
				mainPath.lineTo(point.x, point.y);
			}
		} else {
			float dist = distance(point, lastPoint);
			if (dist > minDistance) {
				byte cmd;

				if (firstMove) {
					firstMove = false;
					// lastPoint goes in as curPoint, so headings point backwards along the stroke.
					// Both headings are turned by π, so their difference and the resulting command
					// are unchanged.
					lastAngle = angleBetween(lastPoint, point);
					lastPoint = point;
					cmd = 0;
				} else {
					float angle = angleBetween(lastPoint, point);
					cmd = angleToCommand(angle, lastAngle);
					lastPoint = point;
					lastAngle = angle;
				}

				cmds.add(cmd);
				points.add(point);
				mainPath.lineTo(point.x, point.y);

				// Pads each accepted segment with rint(dist / minDistance) zero commands at the
				// same point, and dist > 20 means at least one. E.g. dist 50 gives rint(2.5) = 2,
				// so that move adds three commands and three points.
				for (int i = 0; i < Math.rint(dist / minDistance); i++) {
					cmds.add((byte) 0);
					points.add(point);
					mainPath.lineTo(point.x, point.y);
				}
			}
		}
	}

	public void setHighlightReady(boolean value) {
		highlightReady = value;
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldw, int oldh) {
		super.onSizeChanged(newWidth, newHeight, oldw, oldh);
		// Each resize replaces both bitmaps, so anything drawn into them before is discarded.
		backgroundBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		drawnBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(drawnBitmap);
	}

	public List<Byte> getCmds()
	{
		return cmds;
	}

	public int getColor()
	{
		return color;
	}

	public float distance(PointF p1, PointF p2)
	{
		return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
        canvas.drawBitmap(drawnBitmap, 0, 0, bitmapPaint);
        if (points.size() > 0) {
			strokePaint.setColor(color);
			canvas.drawPath(mainPath, strokePaint);
            if (!guidePath.isEmpty()) {
				strokePaint.setColor(0xffcccccc);
				canvas.drawPath(guidePath, strokePaint);
			}
            // 绘制起始点位置标记
			markerPaint.setColor(0xffff0000);
			PointF curPoint = points.get(0);
			canvas.drawCircle(curPoint.x, curPoint.y, 8, markerPaint);
			if (points.size() > 1) {
				PointF nextPoint = points.get(1);
				canvas.drawLine(curPoint.x, curPoint.y, nextPoint.x, nextPoint.y, markerPaint);
			}
            // 绘制当前选择点标记
			if (selectedIndex >= 0) {
                // With highlightReady set, the selected marker keeps the red set above; otherwise
                // it is green.
                if (!highlightReady) markerPaint.setColor(0xff00ff00);
                // +1 because point i+1 is where command i ends; the last point has no later one.
                curPoint = points.get(Math.min(selectedIndex + 1, points.size() - 1));
				canvas.drawCircle(curPoint.x, curPoint.y, 8, markerPaint);
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while a point is selected lets the touch go to other handlers.
		if (selectedIndex >= 0) return false;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops parents such as scroll containers from taking over the gesture mid-stroke; up
			// or cancel releases this.
			setParentIntercept(true);
			touchDown(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			setParentIntercept(true);
			addPoint(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setParentIntercept(false);
			finishStroke();
			invalidate();
			break;
		}
		return true;
	}

    private void finishStroke() {
    }

	public void setColor(int color)
	{
		strokePaint.setColor(color);
		this.color = color;
	}
}
