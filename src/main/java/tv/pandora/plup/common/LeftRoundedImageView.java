package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for the profile picture at the left end of a chat row: its two left corners are
 * rounded (radius half the view height, so the left side is a half circle), the right side stays
 * square against the message.
 */
public class LeftRoundedImageView extends ImageView {

	private final Path clipPath = new Path();

	public LeftRoundedImageView(Context context) {
		super(context);
	}

	public LeftRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LeftRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float r = Math.min(w, h) / 2f;
		clipPath.reset();
		clipPath.addRoundRect(new RectF(0, 0, w, h), new float[] { r, r, 0, 0, 0, 0, r, r }, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
