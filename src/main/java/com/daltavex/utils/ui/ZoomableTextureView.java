/*
 * Shows a bitmap drawn unscaled at the top-left and pans or pinch-zooms the displayed frame with a
 * Matrix passed to setTransform. TouchHandler hands each event to a ScaleGestureDetector, whose
 * ScaleListener scales the matrix and pulls its translation back into range; TouchHandler then
 * clamps drag steps to the same limits. Surface callbacks use the surface size as both view and
 * content size.
 */
package com.daltavex.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

public class ZoomableTextureView extends TextureView implements TextureView.SurfaceTextureListener {
	private Context context;

	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;

	private int touchMode = MODE_NONE;

	/**
	 * Accumulated transform; every change is post-multiplied onto it.
	 */
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	/**
	 * Scratch array allocated by the TouchHandler constructor, so setup must run before any scale
	 * callback.
	 */
	private float[] matrixValues;

	private float minScale = 1f; // 最小缩放比例
	private float maxScale = 5f; // 最大缩放比例
	/**
	 * Tracks the matrix's total scale, since onScale posts exactly the clamped factor.
	 */
	private float scale = 1f;
	
	private PointF lastTouch = new PointF();
	private PointF startTouch = new PointF();

	private float viewHeight;
	private float viewWidth;
	private float bitmapHeightF;
	private float bitmapWidthF;

	/**
	 * Translations are kept in [-maxTranslate, 0]; both limits stay 0 until the first onScale.
	 */
	private float maxTranslateX;
	private float maxTranslateY;
	private float marginX;
	private float marginY;

	private Bitmap bitmap;

	private boolean surfaceValid = false;

	private int defaultImageResId = -1;

	private View.OnTouchListener touchListenerExtra = null;

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	public ZoomableTextureView(Context context) {
		super(context);
		this.context = context;
		setup();
	}

	public ZoomableTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setup();
	}

	public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		setup();
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = MODE_ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is rewritten so that scale lands on the bound: 4.5 pinched by 1.5 would
			// be 6.75, so scale becomes 5 and the factor becomes 5/4.5.
			float mScaleFactor = detector.getScaleFactor();
			float previousScale = scale;
			scale *= mScaleFactor;

			if (scale > maxScale) {
				scale = maxScale;
				mScaleFactor = maxScale / previousScale;
			} else if (scale < minScale) {
				scale = minScale;
				mScaleFactor = minScale / previousScale;
			}

			// With marginX 0, a view 1000 wide at scale 2 gives 2000 - 1000 = 1000, so x may range
			// from -1000 to 0.
			maxTranslateX = viewWidth * scale - viewWidth - 2 * marginX * scale;
			maxTranslateY = viewHeight * scale - viewHeight - 2 * marginY * scale;

			// Content not larger than the view in both directions scales about the view center;
			// zooming out then pulls one axis back into range.
			if (bitmapWidthF * scale <= viewWidth || bitmapHeightF * scale <= viewHeight) {
				matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);

				if (mScaleFactor < 1) {
					matrix.getValues(matrixValues);
					float x = matrixValues[Matrix.MTRANS_X];
					float y = matrixValues[Matrix.MTRANS_Y];

					if (mScaleFactor < 1) {
						if (Math.round(bitmapWidthF * scale) < viewWidth) {
							// 水平边框嵌入
							if (y < -maxTranslateY) {
								matrix.postTranslate(0, -(y + maxTranslateY));
							} else if (y > 0) {
								matrix.postTranslate(0, -y);
							}
						} else {
							if (x < -maxTranslateX) {
								matrix.postTranslate(-(x + maxTranslateX), 0);
							} else if (x > 0) {
								matrix.postTranslate(-x, 0);
							}
						}
					}
				}
			} else {
				// Otherwise scale about the fingers' focal point and, on zoom out, pull both
				// translations back: x of -1200 with a limit of 1000 posts +200.
				matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

				matrix.getValues(matrixValues);
				float x = matrixValues[Matrix.MTRANS_X];
				float y = matrixValues[Matrix.MTRANS_Y];

				if (mScaleFactor < 1) {
					if (x < -maxTranslateX) {
						matrix.postTranslate(-(x + maxTranslateX), 0);
					} else if (x > 0) {
						matrix.postTranslate(-x, 0);
					}

					if (y < -maxTranslateY) {
						matrix.postTranslate(0, -(y + maxTranslateY));
					} else if (y > 0) {
						matrix.postTranslate(0, -y);
					}
				}
			}

			return true;
		}
	}

	private class TouchHandler implements View.OnTouchListener {

		public TouchHandler() {
			super();
			matrixValues = new float[9];
			scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The detector runs first, so the translation read below already includes any scaling
			// from this event.
			scaleDetector.onTouchEvent(event);
			matrix.getValues(matrixValues);
			float x = matrixValues[Matrix.MTRANS_X];
			float y = matrixValues[Matrix.MTRANS_Y];
			PointF curr = new PointF(event.getX(), event.getY());

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouch.set(event.getX(), event.getY());
				startTouch.set(lastTouch);
				touchMode = MODE_DRAG;
				break;

			// getX reads the first pointer, so the drag reference stays on it during a pinch.
			case MotionEvent.ACTION_POINTER_DOWN:
				lastTouch.set(event.getX(), event.getY());
				startTouch.set(lastTouch);
				touchMode = MODE_ZOOM;
				break;

			case MotionEvent.ACTION_MOVE:
				// Dragging pans only above the minimum scale; in zoom mode, moves pan too.
				if (touchMode == MODE_ZOOM || (touchMode == MODE_DRAG && scale > minScale)) {
					float dx = curr.x - lastTouch.x;
					float dy = curr.y - lastTouch.y;
					float newWidth = Math.round(bitmapWidthF * scale);
					float newHeight = Math.round(bitmapHeightF * scale);

					// Steps are clamped to keep the translation in [-maxTranslate, 0]: y of -50
					// with dy 80 would reach 30, so dy becomes 50; an axis narrower than the view
					// is frozen.
					if (newWidth < viewWidth) {
						dx = 0;
						if (y + dy > 0)
							dy = -y;
						else if (y + dy < -maxTranslateY)
							dy = -(y + maxTranslateY);
					} else if (newHeight < viewHeight) {
						dy = 0;
						if (x + dx > 0)
							dx = -x;
						else if (x + dx < -maxTranslateX)
							dx = -(x + maxTranslateX);

					} else {
						if (x + dx > 0)
							dx = -x;
						else if (x + dx < -maxTranslateX)
							dx = -(x + maxTranslateX);

						if (y + dy > 0)
							dy = -y;
						else if (y + dy < -maxTranslateY)
							dy = -(y + maxTranslateY);
					}

					matrix.postTranslate(dx, dy);
					// Updated only when a step is applied, so moves that are not applied keep the
					// old reference.
					lastTouch.set(curr.x, curr.y);
				}

				break;

			case MotionEvent.ACTION_UP:
				touchMode = MODE_NONE;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// The remaining finger stops panning until a new ACTION_DOWN or a new pinch.
				touchMode = MODE_NONE;
				break;
			}

			// Applied after every event, so the display tracks the matrix without redrawing the
			// bitmap.
			setTransform(matrix);

			// Called after the built-in handling; its result is ignored.
			if (touchListenerExtra != null) {
				touchListenerExtra.onTouch(v, event);
			}

			invalidate();
			return true;
		}
	}

	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();

	/**
	 * Every constructor calls this, so the detector and scratch array exist before any touch.
	 */
	private void setup() {
		setOnTouchListener(new TouchHandler());
		setSurfaceTextureListener(this);
	}

	/**
	 * Paints black, then the bitmap unscaled at the origin; zoom and pan come only from the
	 * transform.
	 */
	private void draw() {
		if (!surfaceValid)
			return;
		synchronized(ZoomSurfaceView.class) {
			Canvas canvas = lockCanvas();
			if (canvas != null) {
				try{
					canvas.drawColor(Color.BLACK);
					if (bitmap != null) {
						canvas.drawBitmap(bitmap, 0, 0, null);
					}
				}finally{
					unlockCanvasAndPost(canvas);
				}
			}
		}

	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		surfaceValid = true;

		viewHeight = height;
		viewWidth = width;

		bitmapHeightF = height;
		bitmapWidthF = width;

		dstRect.set(0, 0, width, height);
		if (bitmap != null) {
			draw();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		surfaceValid = false;
		// True lets TextureView release the SurfaceTexture after this returns.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		viewHeight = height;
		viewWidth = width;

		bitmapHeightF = height;
		bitmapWidthF = width;
		
		dstRect.set(0, 0, width, height);
		if (bitmap != null) {
			draw();
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		if (bitmap != null) {
			draw();
		}
	}

	int bitmapHeight;
	int bitmapWidth;

	/**
	 * Recycles the previous bitmap first, so callers must not reuse it; with null, the recorded
	 * size becomes the view size.
	 */
	public void setBitmap(Bitmap bitmap) {
		synchronized(ZoomSurfaceView.class) {
			if (this.bitmap != null)
				this.bitmap.recycle();
			if (bitmap == null) {
				if (defaultImageResId == -1) {
					this.bitmap = null;
				} else {
					this.bitmap = BitmapFactory.decodeResource(getResources(), defaultImageResId);
				}
				bitmapHeight = (int) viewHeight;
				bitmapWidth = (int) viewWidth;
			} else {
				this.bitmap = bitmap;
				// 仅图像大小发生变化时从新计算绘图
				if (bitmapHeight != bitmap.getHeight() || bitmapWidth != this.bitmap.getWidth()) {
					bitmapHeight = this.bitmap.getHeight();
					bitmapWidth = this.bitmap.getWidth();
				}
			}
			srcRect.left = 0;
			srcRect.top = 0;
			srcRect.right = bitmapWidth;
			srcRect.bottom = bitmapHeight;
			draw();
		}
	}

	public void setOnTouchListenerExtra(View.OnTouchListener l) {
		touchListenerExtra = l;
	}
}
