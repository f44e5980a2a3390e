package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * ImageView that shows its image clipped to the largest circle centred in the view.
 */
public class CircleImageView extends ClipImageView {

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void addShape(Path path, int w, int h) {
		// Float halves keep odd sizes centred: 101 by 60 gives centre (50.5, 30) and radius 30.
		path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}
}
