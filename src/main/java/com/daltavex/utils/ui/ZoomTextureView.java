/*
 * Displays a bitmap with one-finger panning and pinch zoom by choosing which bitmap region
 * (srcRect) is scaled into which view region (dstRect). onTouch routes moves to drag or zoom,
 * which update the focus or the zoom factor, rebuild the rectangles and repaint. Surface
 * callbacks, and setBitmap calls that change the size, reset the view to zoom 1 centered. State
 * and canvas access share one class-wide lock across all instances.
 */
package com.daltavex.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

public class ZoomTextureView extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener {
	int viewWidth;
	int viewHeight;
	int bitmapWidth;
	int bitmapHeight;

	private int touchMode = 0; // 0：无操作，1：拖动，2：缩放
	/**
	 * resetView recomputes this, so a value from setMaxZoom lasts only until the next reset.
	 */
	private float maxZoom = 4.0f;
	private float zoom = 1.0f; // 放缩系数
	/**
	 * In bitmap pixel coordinates; clampRect moves it back whenever the region would leave the
	 * bitmap.
	 */
	private int focusX; // 中心点x坐标
	private int focusY;
	private Rect srcRect = new Rect(); // 逻辑图像描绘矩形
	private Rect dstRect = new Rect(); // 视图描绘矩形
	private PointF lastPoint = new PointF();
	/**
	 * Previous finger spacing; zoom scales by the new spacing divided by this.
	 */
	private float lastDistance = 0.0f;
	private Bitmap bitmap;

	private boolean surfaceValid = false;

	// 初始化用参数
	private int defaultImageResId = -1;

	private View.OnTouchListener touchListenerExtra = null;

	/**
	 * Returns the stored bitmap, not a snapshot of the displayed frame.
	 */
	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean getSurfaceIsValid() {
		return surfaceValid;
	}

	public ZoomTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		setSurfaceTextureListener(this);
	}

	/**
	 * 计算矩形参数
	 */
	private void updateRects() {
		// Fit the bitmap in the view keeping its aspect ratio: a 200×100 bitmap in a 400×400 view
		// fits as 400×200.
		int width, height;
		if (bitmapWidth * 1.0f / bitmapHeight < viewWidth * 1.0f / viewHeight) {
			height = viewHeight;
			width = (int) (height * (bitmapWidth * 1.0f / bitmapHeight));
		} else {
			width = viewWidth;
			height = (int) (width / (bitmapWidth * 1.0f / bitmapHeight));
		}
		// At 2× that fit grows to 400×400, capped at the view size; a zoom of 1 or less snaps to
		// exactly 1.
		if (zoom > 1) {
			width = Math.min(viewWidth, (int)(width * zoom));
			height = Math.min(viewHeight, (int)(height * zoom));
		} else {
			zoom = 1.0f;
		}
		dstRect.left = (viewWidth - width) / 2;
		dstRect.top = (viewHeight - height) / 2;
		dstRect.right = dstRect.left + width;
		dstRect.bottom = dstRect.top + height;
		// The source takes the destination's aspect ratio and spans bitmapSize/zoom on the matched
		// side: here 200/2 = 100 wide and 100 high.
		if (width * 1.0f / height > bitmapWidth * 1.0f / bitmapHeight) {
			// 高度匹配
			height = (int)(bitmapHeight / zoom);
			width = (int)(height * (width * 1.0f / dstRect.height()));
		} else {
			// 宽度匹配
			width = (int)(bitmapWidth / zoom);
			height = (int)(width / (dstRect.width() * 1.0f / height));
		}
		// Centered on the focus, which may reach outside the bitmap; zoom follows this with
		// clampRect.
		srcRect.left = focusX - width / 2;
		srcRect.top = focusY - height / 2;
		srcRect.right = srcRect.left + width;
		srcRect.bottom = srcRect.top + height;
	}

	/**
	 * Shifts the region inside the bitmap without resizing it, moving the focus to match: width
	 * 100 with focusX 20 puts left at -30, so focusX becomes 50 and the span is 0..100.
	 */
	private void clampRect() {
		int width = srcRect.right - srcRect.left;
		int height = srcRect.bottom - srcRect.top;
		if (focusX - width / 2 < 0) {   //左越界
			focusX = width / 2;
			srcRect.left = 0;
			srcRect.right = width;
		}
		else if (focusX + width / 2 >= bitmapWidth) {   //右越界
			focusX = bitmapWidth - width / 2;
			srcRect.right = bitmapWidth;
			srcRect.left = srcRect.right - width;
		}
		else{   //x正常
			srcRect.left = focusX - width / 2;
			srcRect.right = srcRect.left + width;
		}
		if (focusY - height / 2 < 0) {   //上越界
			focusY = height / 2;
			srcRect.top = 0;
			srcRect.bottom = height;
		}
		else if (focusY + height / 2 >= bitmapHeight) {   //下越界
			focusY = bitmapHeight - height / 2;
			srcRect.bottom = bitmapHeight;
			srcRect.top = srcRect.bottom - height;
		}
		else{   //y正常
			srcRect.top = focusY - height / 2;
			srcRect.bottom = srcRect.top + height;
		}
	}

	/**
	 * Finger movement is applied unscaled in bitmap pixels, opposite to the finger so the image
	 * follows it.
	 */
	private void drag(MotionEvent event) {
		synchronized (ZoomTextureView.class) {
			PointF point = new PointF();
			point.set(event.getX(), event.getY());
			int dx = (int)point.x - (int)lastPoint.x;
			int dy = (int)point.y - (int)lastPoint.y;
			lastPoint = point;
			focusX -= dx;
			focusY -= dy;
			clampRect();
			draw();
		}
	}

	/**
	 * Four times the smaller bitmap-to-view ratio, at least 1: a 2000×1000 bitmap in a 1000×1000
	 * view gives 4×min(1, 2) = 4.
	 */
	private void resetView() {
		maxZoom=Math.max(1, 4 *
						 Math.min(bitmapHeight*1.f/viewHeight,
								  bitmapWidth*1.f/viewWidth));
		zoom = 1.0f;
		focusX = bitmapWidth / 2;
		focusY = bitmapHeight / 2;
		updateRects();
	}

	private void draw() {
		if (!surfaceValid)
			return;
		synchronized(ZoomTextureView.class) {
			// A null canvas skips the frame; finally always posts a locked canvas back, even if
			// drawing throws.
			Canvas canvas = lockCanvas();
			if (canvas != null) {
				try{
					canvas.drawColor(Color.BLACK);
					if (bitmap != null && !bitmap.isRecycled()) {
						canvas.drawBitmap(bitmap, srcRect, dstRect, null);
					}
				}finally{
					unlockCanvasAndPost(canvas);
				}
			}
		}

	}

	/**
	 * Needs at least two pointers, since it reads indices 0 and 1.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	private void zoom(MotionEvent event) {
		synchronized(ZoomTextureView.class) {
			// Spacing 150 after 100 turns zoom 1.2 into 1.8 before clamping to [1, maxZoom].
			float distance = spacing(event);
			float factor = distance / lastDistance;
			lastDistance = distance;
			zoom *= factor;
			zoom = Math.max(1.0f, Math.min(zoom, maxZoom));
			updateRects();
			clampRect();
			draw();
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking drops the pointer index bits so second-finger events match the POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:   //第一个点下落
			lastPoint.set(event.getX(), event.getY());
			touchMode = 1;
			break;

		case MotionEvent.ACTION_UP: 
			touchMode = 0;
			break;

		// Mode 0 afterwards makes single-pointer moves ignored until a new ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP: //第2点抬起
			touchMode = 0;
			break;

		case MotionEvent.ACTION_POINTER_DOWN: // 第2点落下
			float distance = spacing(event);
			// A closer second finger keeps the current mode, so a drag continues.
			if (distance > 10f) {
				touchMode = 2;
				lastDistance = distance;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// One pointer outside drag mode returns early and skips the extra listener; two
			// pointers zoom even in mode 0.
			if(touchMode == 1) { //拖动
				drag(event);
			} else if(event.getPointerCount() == 1) {  //多指时第一根手指离开屏幕
				return true;
			} else { // 缩放
				zoom(event);
			}
			break;
		}
		// Runs after the built-in handling; its result is ignored.
		if (touchListenerExtra != null) {
			touchListenerExtra.onTouch(v, event);
		}
		return true;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
		surfaceValid = true;
		synchronized(ZoomTextureView.class) {
			dstRect.set(0, 0, w, h);
			viewHeight = h;
			viewWidth = w;
			resetView();
			if (bitmap != null) {
				draw();
			}
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		surfaceValid = false;
		// False tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
		synchronized(ZoomTextureView.class) {
			dstRect.set(0, 0, w, h);
			viewHeight = h;
			viewWidth = w;
			resetView();
			if (bitmap != null) {
				draw();
			}
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Frames posted by draw() arrive here; the view state is already current.
	}

	public void setBitmap(Bitmap bitmap) {
		synchronized(ZoomTextureView.class) {
			// Recycles the replaced bitmap unless it is the same object, so callers must not reuse
			// it.
			if (this.bitmap != null && this.bitmap != bitmap && !this.bitmap.isRecycled())
				this.bitmap.recycle();
			if (bitmap == null) {
				if (defaultImageResId == -1) {
					this.bitmap = null;
				} else {
					this.bitmap = BitmapFactory.decodeResource(getResources(), defaultImageResId);
				}
				// Takes the view size, not the decoded resource's size.
				bitmapHeight = viewHeight;
				bitmapWidth = viewWidth;
				resetView();
			} else {
				this.bitmap = bitmap;
				// 仅图像大小发生变化时从新计算绘图
				if (bitmapHeight != bitmap.getHeight() || bitmapWidth != this.bitmap.getWidth()) {
					// Equal sizes skip resetView, keeping the current zoom and pan.
					bitmapHeight = this.bitmap.getHeight();
					bitmapWidth = this.bitmap.getWidth();
					resetView();
				}
			}
			draw();
		}
	}

	public void setDefaultImageResId(int resId) {
		defaultImageResId = resId;
	}

	public void setMaxZoom(float zoom) {
		this.maxZoom = zoom;
	}

	public void setOnTouchListenerExtra(View.OnTouchListener l) {
		touchListenerExtra = l;
	}
}
