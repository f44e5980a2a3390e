package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * ImageView for a picture sent in a chat or comment bubble: the image is drawn with rounded
 * corners (8dp) like the text bubbles beside it.
 */
public class FamTalkImageView extends ClipImageView {

	private final float radius;

	public FamTalkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 8 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void addShape(Path path, int w, int h) {
		path.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
	}
}
