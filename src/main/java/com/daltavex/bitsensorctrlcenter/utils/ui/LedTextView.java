/*
 * Draws text as a grid of LED-style dots, circles or squares, from a boolean matrix built by
 * FontDotMatrix, and can scroll it sideways. The constructor reads the styled attributes, builds
 * the matrix and creates a Handler whose callback repaints the view. start() launches a
 * ScrollThread that rotates every matrix row by one column every scrollDelay ms and messages that
 * Handler after each step. start() first calls stop(), which clears the volatile running flag and
 * joins the thread, so only one scroll thread runs. onDraw reads the same matrix field that the
 * scroll thread rotates and replaces.
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.daltavex.bitcore.ui.FontDotMatrix;
import com.daltavex.bitmaker.R;

public class LedTextView extends AppCompatTextView
{
	private int ledSize = 40;
	/**
	 * Derived from ledSize: for the default 40 this gives rows 22, yOffset (22 - 16) / 2 = 3 and
	 * xOffset 40 % 8 / 2 = 0.
	 */
	private int rows = (int) (ledSize * 0.5625f);
	private int yOffset = (rows - 16) / 2;
	private int xOffset = ledSize % 8 / 2;
	/**
	 * Pixel spacing between neighbouring dots and between the outer dots and the view edges.
	 */
	private float gap = 0f;
	
	private int paintColor = Color.RED;
	public String text;
	private volatile boolean running = false;
	/**
	 * Sleep times in ms between scroll steps; scrollDelay holds the one in use.
	 */
	private static int slowDelay = 100;
	private static int fastDelay = 50;
	private int scrollDelay = fastDelay;
	/**
	 * 0 rotates rows left; any other value rotates them right, and the value 1 also reverses the
	 * text before the matrix is built.
	 */
	public int scrollMode = 0;
	private boolean roundDots = true;
	private boolean drawBackground = false;
	private int[] randomColors = new int[5];
	private Paint ledPaint;
	private Paint bgPaint;
	private Thread thread = null;
	/**
	 * Counts steps taken through step() only; ScrollThread keeps its own counter.
	 */
	private int scrollPos = 0;
	private boolean[][] bitmap;
	private float dotRadius;
	/**
	 * 2 picks one random colour at construction, 3 a random colour per lit dot, 5 one random
	 * colour per frame; any other value keeps paintColor.
	 */
	private int colorMode = 1;
	private Handler handler;
	
	public LedTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		// Attributes are matched by their numeric index in the LedTextView styleable, and each
		// case reads only attributes present in the XML.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LedTextView);
		int n = a.getIndexCount();
		boolean autoStart = false;
		for(int i = 0; i < n; i++)
		{
			int attr = a.getIndex(i);
			switch(attr)
			{
				case 6: // 滚动速度
					// A stored 0 selects the fast delay; any other value selects the slow one.
					scrollDelay = (a.getInt(6, 0) == 0) ? fastDelay : slowDelay;
					break;
				case 8: // 大小
					ledSize = a.getInt(8, 40);
					// The field initializers used the default size, so every derived value is
					// recomputed for the new size.
					rows = (int) (ledSize * 0.5625f);
					yOffset = (rows - 16) / 2;
					xOffset = ledSize % 8 / 2;
					break;
				case 5: // 点间距
					gap = a.getDimension(5, 10f);
					break;
				case 7: // 画笔颜色
					paintColor = a.getColor(7, Color.GREEN);
					break;
				case 4: // 滚动模式
					scrollMode = a.getInt(4, 0);
					break;
				case 3: // 自动开始
					autoStart = a.getBoolean(3, true);
					break;
				case 2: // 圆点开关
					roundDots = a.getBoolean(2, true);
					break;
				case 1: // 背景网格开关
					drawBackground = a.getBoolean(1, false);
					break;
				case 0: // 颜色模式
					colorMode = a.getInt(0, 1);
					break;
			}
		}
		a.recycle();
		
		ledPaint = new Paint();
		ledPaint.setStyle(Paint.Style.FILL);
		ledPaint.setColor(paintColor);
		if (colorMode == 2)
		{
			// Each channel is int(random * 255 + 1), so it falls in 1..255.
			ledPaint.setColor(Color.rgb((int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1)));
		}
		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.STROKE);
		bgPaint.setColor(Color.LTGRAY);
		
		text = getText().toString();
		if (TextUtils.isEmpty(text))
		{
			text = "";
		}
		if (1 == scrollMode)
		{
			text = reverseText(text);
		}
		bitmap = FontDotMatrix.buildDotMatrix(text, getContext());
		
		// Must exist before start() below, because ScrollThread sends its repaint messages through
		// this Handler.
		handler = new Handler(this::onMessage);
		if (autoStart)
		{
			start();
		}
		randomColors[0] = Color.rgb((int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1));
		randomColors[1] = Color.rgb((int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1));
		randomColors[2] = Color.rgb((int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1));
		randomColors[3] = Color.rgb((int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1));
		randomColors[4] = Color.rgb((int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1));
	}
	
	private void drawBackground(Canvas canvas)
	{
		// The height is split into rows dot diameters plus rows + 1 gaps: a height of 220 with 22
		// rows and gap 0 gives radius 220 / 44 = 5, so a pitch of 10 px.
		dotRadius = ((getHeight() - ((rows + 1) * gap)) / (rows * 2));
		
		// Loops run until the next dot position passes the view's edge, so the grid fills the
		// whole view whatever the matrix size.
		for (int r = 0; rowY(r, 0) < getHeight(); r++)
		{
			for (int c = 0; columnX(c, 0) < getWidth(); c++)
			{
				if (roundDots)
				{
					canvas.drawCircle(columnX(c, 0), rowY(r, 0), dotRadius, bgPaint);
				} else
				{
					canvas.drawRect(columnX(c, 0), rowY(r, 0), columnX(c, 0) + dotRadius * 2, rowY(r, 0) + dotRadius * 2, bgPaint);
				}
			}
		}
	}
	
	private void drawMatrix(Canvas canvas, int movex, int movey, boolean[][] matrix)
	{
		if (drawBackground)
		{
			drawBackground(canvas);
		}
		
		// Recomputed here because drawBackground only runs when that option is on.
		dotRadius = ((getHeight() - ((rows + 1) * gap)) / (rows * 2));
		
		if (colorMode == 5)
		{
			ledPaint.setColor(Color.rgb((int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1)));
		}
		
		// Row r and column c are drawn at grid positions r + movey and c + movex; dots that fall
		// outside the matrix are skipped.
		for (int r = 0; rowY(r, movey) < getHeight(); r++)
		{
			for (int c = 0; columnX(c, movex) < getWidth(); c++)
			{
				if ((r < matrix.length) && (c < matrix[0].length))
				{
					if (matrix[r][c])
					{
						if (colorMode == 3)
						{
							ledPaint.setColor(Color.rgb((int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1), (int) (Math.random() * 255 + 1)));
						}
						if (roundDots)
						{
							canvas.drawCircle(columnX(c, movex), rowY(r, movey), dotRadius, ledPaint);
						} else
						{
							canvas.drawRect(columnX(c, movex), rowY(r, movey), columnX(c, movex) + dotRadius * 2, rowY(r, movey) + dotRadius * 2, ledPaint);
						}
					}
				}
			}
		}
	}
	
	/**
	 * For circles the result is a centre (gap + radius); for squares it is a left edge. With gap 0
	 * and radius 5, column 2 gives a centre at 25 or a left edge at 20.
	 */
	private float columnX(int column, int offset)
	{
		if (roundDots)
		{
			return (gap + dotRadius + (gap + dotRadius * 2) * (column + offset));
		} else
		{
			return (gap + (gap + dotRadius * 2) * (column + offset));
		}
	}
	
	private float rowY(int row, int offset)
	{
		if (roundDots)
		{
			return (gap + dotRadius + (gap + dotRadius * 2) * (row + offset));
		} else
		{
			return (gap + (gap + dotRadius * 2) * (row + offset));
		}
	}
	
	private boolean onMessage(Message msg)
	{
		this.postInvalidate();
		// Returning false lets the Handler go on to its own handleMessage as well.
		return false;
	}
	
	/**
	 * 移位
	 */
	public void shiftLeft(boolean[][] li)
	{
		// Rotates every row left by one column, wrapping column 0 to the end; the width is taken
		// from row 0 for all rows.
		for (int i = 0; i < li.length; i++)
		{
			if (li[i].length == 0)
			{
				return;
			}
			boolean temp = li[i][0];
			System.arraycopy(li[i], 1, li[i], 0, li[0].length - 1);
			li[i][li[0].length - 1] = temp;
		}
	}
	
	private void shiftRight(boolean[][] li)
	{
		for (int i = 0; i < li.length; i++)
		{
			if (li[0].length == 0)
			{
				return;
			}
			boolean temp = li[i][li[0].length - 1];
			System.arraycopy(li[i], 0, li[i], 1, li[0].length - 1);
			li[i][0] = temp;
		}
	}
	
	public String getText2()
	{
		return text;
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Joining the thread first means no new messages can be sent, so removeMessages then
		// clears any that are still queued.
		stop();
		
		handler.removeMessages(0);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		drawMatrix(canvas, xOffset, yOffset, bitmap);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The size comes only from the measure specs and minimum sizes; the text length does not
		// affect it.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
	public String reverseText(String viewtext)
	{
		StringBuffer buffer = new StringBuffer(viewtext);
		return buffer.reverse().toString();
	}
	
	public void start()
	{
		stop();
		running = true;
		thread = new ScrollThread();
		thread.start();
	}
	
	/**
	 * Manual single step: once scrollPos reaches the matrix width, onCycleEnd runs before the next
	 * shift. It always rotates left, whatever scrollMode is.
	 */
	public void step()
	{
		if (scrollPos == bitmap[0].length)
		{
			scrollPos = 0;
			onCycleEnd();
		}
		shiftLeft(bitmap);
		scrollPos++;
		this.postInvalidate();
	}
	
	private class ScrollThread extends Thread
	{
		@Override
		public void run()
		{
			// Starts each run from a freshly built, unshifted matrix.
			bitmap = FontDotMatrix.buildDotMatrix(getText2(), getContext());
			handler.sendEmptyMessage(0);
			
			int pos = 0;
			while (running)
			{
				// After width-many rotations the rows are back in their original alignment, so a
				// full cycle has passed. onCycleEnd then runs on this scroll thread, not the UI
				// thread.
				if (pos == bitmap[0].length)
				{
					onCycleEnd();
					pos = 0;
				}
				
				try
				{
					// An interrupt is only printed; the loop ends only when running is cleared.
					Thread.sleep(scrollDelay);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				if (scrollMode == 0)
				{
					shiftLeft(bitmap);
				} else
				{
					shiftRight(bitmap);
				}
				
				pos++;
				handler.sendEmptyMessage(0);
			}
			
			// Once stopped, the unshifted matrix is restored and redrawn.
			bitmap = FontDotMatrix.buildDotMatrix(getText2(), getContext());
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * 完成一个完整周期的滚动后执行回调函数，子类继承实现
	 */
	public void onCycleEnd()
	{
	}
	
	public LedTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public LedTextView(Context context)
	{
		this(context, null);
	}
	
	public void setColorMode(int mode)
	{
		this.colorMode = mode;
	}
	
	public void setDrawBg(boolean value)
	{
		this.drawBackground = value;
	}
	
	public void setPaintColor(int color)
	{
		paintColor = color;
		ledPaint.setColor(color);
	}
	
	public void stop()
	{
		// The caller blocks in join until the thread finishes its current sleep and shift.
		running = false;
		
		if (thread != null)
		{
			try
			{
				thread.join();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			thread = null;
		}
	}
	
	/**
	 * A String argument selects this overload, which keeps its own text field and does not pass
	 * the value to TextView. While scrolling it restarts the thread so the matrix is rebuilt from
	 * the new text.
	 */
	public void setText(String text)
	{
		this.text = text;
		if (1 == scrollMode)
		{
			this.text = reverseText(text);
		}
		scrollPos = 0;
		if (!running)
		{
			bitmap = FontDotMatrix.buildDotMatrix(this.text, getContext());
			this.postInvalidate();
		} else
		{
			start();
		}
	}
}
