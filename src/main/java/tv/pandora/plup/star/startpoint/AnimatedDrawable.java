/*
 * Wraps another drawable and, on each draw, samples an optional view Animation at the current
 * animation clock. The animation's alpha goes to the wrapped drawable and its matrix goes to the
 * canvas before drawing. Callers poll hasStarted and hasEnded; with no animation it draws plainly
 * and counts as ended.
 */
package tv.pandora.plup.star.startpoint;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

public class AnimatedDrawable extends DrawableProxy {
	
	private Animation animation;
	/**
	 * Reused on every frame, because getTransformation overwrites it in place.
	 */
	private Transformation transformation = new Transformation();

	public AnimatedDrawable(Drawable dr) {
		super(dr);
	}
	
	public AnimatedDrawable(Drawable dr, Animation anim) {
		super(dr);
		this.animation = anim;
	}

	public Animation getAnimation() {
		return animation;
	}
	
	public void setAnimation(Animation anim) {
		animation = anim;
	}
	
	public boolean hasStarted() {
		return animation != null && animation.hasStarted();
	}
	
	public boolean hasEnded() {
		return animation == null || animation.hasEnded();
	}
	
	@Override
	public void draw(Canvas canvas) {
		Drawable dr = getProxy();
		if (dr != null) {
			int sc = canvas.save();
			// The field is read once, so the null check and the use see the same object.
			final Animation anim = animation;
			if (anim != null) {
				anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), 
						transformation);
				// Alpha 0..1 becomes 0..255 by truncation, so 0.5 gives 127.
				dr.setAlpha((int) (transformation.getAlpha() * 255));
				Matrix ss = transformation.getMatrix();
				canvas.concat(ss);
			}
			dr.draw(canvas);
			// Restoring to the saved count undoes the concat, so later drawing on this canvas is
			// not transformed.
			canvas.restoreToCount(sc);
		}
	}

}
