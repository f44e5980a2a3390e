package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zoomable image for the full-screen viewer: the image first fits the view, pinch zooms it (1x to
 * MAX_SCALE of the fitted size), double tap toggles 1x / DOUBLE_TAP_SCALE, and a zoomed image pans
 * with the finger, never past its edges. It reports whether it can still pan sideways, so a pager
 * around it pages only once the image edge is reached.
 */
public class ViewTouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	/**
	 * baseMatrix fits the image to the view, and drawMatrix adds zoom and pan on top. scale
	 * mirrors drawMatrix's zoom, where 1 is the fitted size.
	 */
	private final Matrix baseMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF rect = new RectF();
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ViewTouchImageView(Context context) {
		this(context, null);
	}

	public ViewTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At 1x there is nothing to pan, so the drag is ignored here.
				if (scale > 1f) {
					drawMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The factor lands exactly on 1x or DOUBLE_TAP_SCALE. At 3x it is 1/3; at 1x it is
				// 2.
				zoomBy((scale > 1f ? 1f : DOUBLE_TAP_SCALE) / scale, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Taps and drags are ignored while a pinch runs, so two fingers do not also pan.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Always true, so the rest of the gesture keeps coming to this view.
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// At 1x, or with no image, the pager may take the swipe. The 0.5 px slack stops rounding
		// at an edge from holding back paging.
		if (scale <= 1f || !imageRect()) {
			return false;
		}
		// direction < 0: content left of the view can still come in; > 0: content on the right.
		return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
	}

	private void fitImage() {
		if (baseMatrix == null) {
			return; // called from the ImageView constructor, before this class is set up
		}
		Drawable d = getDrawable();
		// A new image or size always returns to 1x, dropping zoom and pan.
		scale = 1f;
		baseMatrix.reset();
		drawMatrix.reset();
		// Until the view is laid out and the drawable has its own size, baseMatrix stays the
		// identity.
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// Clamped to 1..MAX_SCALE. At 3.5x, a factor of 1.5 stops at 4x, scaling by 4/3.5.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		drawMatrix.postScale(target / scale, target / scale, focusX, focusY);
		scale = target;
		applyMatrix();
	}

	/** Keeps the image inside the view: centred where smaller than the view, edges never inside it. */
	private void applyMatrix() {
		if (imageRect()) {
			float dx = 0, dy = 0;
			// For a 300-wide image in a 400 view: at left 50, dx = 0; at left 0, dx = 50.
			if (rect.width() <= getWidth()) {
				dx = (getWidth() - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < getWidth()) {
				dx = getWidth() - rect.right;
			}
			if (rect.height() <= getHeight()) {
				dy = (getHeight() - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < getHeight()) {
				dy = getHeight() - rect.bottom;
			}
			// The correction goes into drawMatrix itself, so later zooms and pans start from the
			// clamped place.
			drawMatrix.postTranslate(dx, dy);
		}
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(drawMatrix);
		setImageMatrix(m);
	}

	/** Fills rect with the image's bounds on screen under the current zoom; false if there is no image. */
	private boolean imageRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return false;
		}
		rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		baseMatrix.mapRect(rect);
		drawMatrix.mapRect(rect);
		return true;
	}
}
