// Stand-in for the simple-crop-view library's CropImageFreeSizeView: an ImageView with a draggable crop frame of a chosen ratio, rotation and cropped-bitmap output.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageFreeSizeView extends ImageView {

    public enum CropMode {
        /**
         * Only three of the library's crop modes exist here.
         */
        RATIO_FREE(0, 0), RATIO_1_1(1, 1), RATIO_16_9(16, 9);

        final int x;
        final int y;

        CropMode(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public enum RotateDegrees {
        /**
         * Only the quarter turn exists here; the library also has other angles.
         */
        ROTATE_90D(90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private Bitmap bitmap;
    private CropMode cropMode = CropMode.RATIO_FREE;
    /** Crop frame in bitmap pixels. */
    private final RectF frame = new RectF();
    private final Paint paint = new Paint();
    private float lastX, lastY;

    public CropImageFreeSizeView(Context context) {
        this(context, null);
    }

    public CropImageFreeSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        resetFrame();
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees.degrees);
        Bitmap old = bitmap;
        setImageBitmap(Bitmap.createBitmap(old, 0, 0, old.getWidth(), old.getHeight(), m, true));
        if (old != bitmap) {
            old.recycle();
        }
    }

    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        int left = (int) frame.left;
        int top = (int) frame.top;
        int w = Math.max(1, Math.min(Math.round(frame.width()), bitmap.getWidth() - left));
        int h = Math.max(1, Math.min(Math.round(frame.height()), bitmap.getHeight() - top));
        Bitmap out = Bitmap.createBitmap(bitmap, left, top, w, h);
        // A whole-image frame gives back the shown bitmap itself; the caller may recycle the result.
        return out != bitmap ? out : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The largest centred frame of the mode's ratio; free mode takes the whole image. */
    private void resetFrame() {
        if (bitmap == null) {
            frame.setEmpty();
            return;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (cropMode.x > 0) {
            if (w * cropMode.y > h * cropMode.x) {
                w = h * cropMode.x / cropMode.y;
            } else {
                h = w * cropMode.y / cropMode.x;
            }
        }
        float left = (bitmap.getWidth() - w) / 2;
        float top = (bitmap.getHeight() - h) / 2;
        frame.set(left, top, left + w, top + h);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF shown = new RectF(frame);
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(shown, paint);
    }

    /** Dragging moves the frame inside the image. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null) {
            return false;
        }
        // Only moving is handled: there are no corner or edge handles to resize the frame, unlike
        // the library's crop view, where dragging a handle resizes it.
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            float[] v = new float[9];
            getImageMatrix().getValues(v);
            float scale = v[Matrix.MSCALE_X] == 0 ? 1 : v[Matrix.MSCALE_X];
            float dx = (e.getX() - lastX) / scale;
            float dy = (e.getY() - lastY) / scale;
            dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
            dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
            frame.offset(dx, dy);
            invalidate();
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }
}
