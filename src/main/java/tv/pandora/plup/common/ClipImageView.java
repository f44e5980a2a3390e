package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image clipped to a shape its subclass lays out for the view's size.
 */
public abstract class ClipImageView extends ImageView {

	private final Path clipPath = new Path();

	public ClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Adds the clip shape for a view of w by h to path (which starts empty). */
	protected abstract void addShape(Path path, int w, int h);

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The path is reset first, since addShape only adds to it.
		clipPath.reset();
		addShape(clipPath, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saved and restored so the clip applies to the image only, not to later drawing on the
		// same canvas.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
