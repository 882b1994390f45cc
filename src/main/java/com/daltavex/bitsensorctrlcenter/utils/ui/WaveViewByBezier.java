/*
 * Draws a filled band whose top edge is a chain of quadratic Bézier curves, and animates it by
 * sliding the curve sideways. start() creates a ValueAnimator that sweeps offset from 0 to
 * waveLength over 6 s, repeating with linear timing, and each update invalidates so onDraw
 * rebuilds the path at the new offset. onSizeChanged sets how many wavelengths are drawn, and
 * waveType chooses which half of each wavelength comes first.
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class WaveViewByBezier extends View
{
	/**
	 * ARGB value with partial alpha, so content beneath the wave shows through.
	 */
	private int waveColor = 0xAAFF7E37;
	private int amplitude;
	private int waveLength;
	private int offset;
	private int waveType = 1;
	private int waveCount;
	private int viewWidth;
	
	private Paint wavePaint;
	private ValueAnimator animator;
	Path wavePath;
	
	public WaveViewByBezier(Context context)
	{
		this(context, null);
	}
	
	public WaveViewByBezier(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initDimens();
	}
	
	private void drawWave(Canvas canvas)
	{
		wavePath.reset();
		// The path starts one wavelength left of the view, so a shift of up to waveLength never
		// leaves the left edge uncovered.
		wavePath.moveTo(-waveLength + offset, amplitude);
		
		for (int i = 0; i < waveCount; i++)
		{
			// Both curve ends sit at y = amplitude, and the midpoint of a quadratic is (start + 2
			// * control + end) / 4. Control point 3A therefore gives (A + 6A + A) / 4 = 2A, and
			// control point -A gives 0, so the edge swings between 0 and 2 * amplitude.
			wavePath.quadTo(-waveLength * 3 / 4f + offset + i * waveLength, 3 * amplitude, -waveLength / 2f + offset + waveLength * i, amplitude);
			wavePath.quadTo(-waveLength / 4f + offset + i * waveLength, -amplitude, offset + waveLength * i, amplitude);
		}
		// Closes the path through the bottom corners so the area under the curve is filled.
		wavePath.lineTo(getWidth(), getHeight());
		wavePath.lineTo(0, getHeight());
		wavePath.close();
		canvas.drawPath(wavePath, wavePaint);
	}
	
	private void drawFlippedWave(Canvas canvas)
	{
		wavePath.reset();
		wavePath.moveTo(-waveLength + offset, amplitude);
		
		for (int i = 0; i < waveCount; i++)
		{
			// Same curve with the two control heights swapped, so each wavelength starts with the
			// crest near y = 0 instead of the dip.
			wavePath.quadTo(-waveLength * 3 / 4f + offset + i * waveLength, -amplitude, -waveLength / 2f + offset + waveLength * i, amplitude);
			wavePath.quadTo(-waveLength / 4f + offset + i * waveLength, amplitude * 3, offset + waveLength * i, amplitude);
		}
		wavePath.lineTo(getWidth(), getHeight());
		wavePath.lineTo(0, getHeight());
		wavePath.close();
		canvas.drawPath(wavePath, wavePaint);
	}
	
	private void initDimens()
	{
		amplitude = dpToPx(10);
		waveLength = dpToPx(300);
		
		initPaint();
	}
	
	private void startAnimation()
	{
		// The path repeats every waveLength, so jumping back from waveLength to 0 is invisible.
		animator = ValueAnimator.ofInt(0, waveLength);
		animator.setDuration(6000);
		animator.setStartDelay(300);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(WaveViewByBezier.this::onAnimationUpdate);
		animator.start();
	}
	
	private void initPaint()
	{
		wavePath = new Path();
		wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wavePaint.setColor(waveColor);
		// 设置画笔风格
		wavePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		wavePaint.setAntiAlias(true);
	}
	
	private void onAnimationUpdate(ValueAnimator animation)
	{
		offset = (int) animation.getAnimatedValue();
		invalidate();
	}
	
	protected int dpToPx(int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	public void pause()
	{
		if(animator!=null)
		{
			animator.pause();
		}
	}
	
	public void resume()
	{
		if(animator!=null)
		{
			animator.resume();
		}
	}
	
	public void start()
	{
		startAnimation();
	}
	
	public void stop()
	{
		if(animator!=null)
		{
			animator.cancel();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		switch (waveType)
		{
			case 1:
				drawWave(canvas);
				break;
			
			// Any waveType other than 0 or 1 draws nothing.
			case 0:
				drawFlippedWave(canvas);
				break;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		// Example: a width of 1080 px with waveLength 900 px gives round(1.2 + 1.5) = 3
		// wavelengths. The path then ends at offset + 1800, which is past the right edge.
		waveCount = (int) Math.round(viewWidth / (float) waveLength + 1.5);
	}
	
	public void setWaveColor(int waveColor)
	{
		this.waveColor = waveColor;
		wavePaint.setColor(waveColor);
	}
	
	public void setWaveType(int waveType)
	{
		this.waveType = waveType;
	}
}
