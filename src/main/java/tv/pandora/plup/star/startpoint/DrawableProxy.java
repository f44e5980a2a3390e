package tv.pandora.plup.star.startpoint;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable that stands for another one (the proxy): drawing, bounds, size, alpha and colour filter
 * all go to the wrapped drawable. Subclasses such as AnimatedDrawable change how it is drawn.
 */
public class DrawableProxy extends Drawable {

	private final Drawable proxy;

	public DrawableProxy(Drawable target) {
		// The field is set before setBounds below, because setBounds calls onBoundsChange, which
		// hands the bounds back to the wrapped drawable.
		proxy = target;
		if (target != null) {
			setBounds(target.getBounds());
		}
	}

	public Drawable getProxy() {
		return proxy;
	}

	@Override
	public void draw(Canvas canvas) {
		if (proxy != null) {
			proxy.draw(canvas);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		if (proxy != null) {
			proxy.setBounds(bounds);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		// -1 means no intrinsic size, so a layout gives this drawable whatever bounds it has.
		return proxy != null ? proxy.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return proxy != null ? proxy.getIntrinsicHeight() : -1;
	}

	@Override
	public int getOpacity() {
		// With nothing wrapped nothing is drawn, so the drawable reports itself as transparent.
		return proxy != null ? proxy.getOpacity() : PixelFormat.TRANSPARENT;
	}

	@Override
	public void setAlpha(int alpha) {
		if (proxy != null) {
			proxy.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (proxy != null) {
			proxy.setColorFilter(cf);
		}
	}
}
