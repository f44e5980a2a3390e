package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * ImageView for the profile picture at the left end of a chat row: its two left corners are
 * rounded (radius half the view height, so the left side is a half circle), the right side stays
 * square against the message.
 */
public class LeftRoundedImageView extends ClipImageView {

	public LeftRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void addShape(Path path, int w, int h) {
		// Radii are x,y pairs for top-left, top-right, bottom-right, bottom-left. For example,
		// 100x60 gives r = 30 on the left corners only.
		float r = Math.min(w, h) / 2f;
		path.addRoundRect(new RectF(0, 0, w, h), new float[] { r, r, 0, 0, 0, 0, r, r }, Path.Direction.CW);
	}
}
