package tv.pandora.plup.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that counts up (or down) to a number: withNumber sets the target, setDuration the
 * time, start runs it from the number shown now (digits only, commas ignored). The text shows plain
 * digits while counting; the end listener hears when the target is reached.
 */
public class RiseNumberTextView extends TextView {

	public interface RiseNumberEndListener {
		void onEndFinish();
	}

	private int number;
	private long duration = 1000L;
	private RiseNumberEndListener endListener;
	private ValueAnimator animator;

	public RiseNumberTextView(Context context) {
		super(context);
	}

	public RiseNumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RiseNumberTextView withNumber(int number) {
		this.number = number;
		return this;
	}

	public RiseNumberTextView setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public void setOnEnd(RiseNumberEndListener listener) {
		endListener = listener;
	}

	public void start() {
		// Listeners are removed before cancel so the old run's end text and end callback never
		// fire. Only the newest start reports its end.
		if (animator != null) {
			animator.removeAllListeners();
			animator.cancel();
		}
		int from;
		try {
			// Text that is not an integer once commas are removed, such as an empty view, makes
			// the count start from 0.
			from = Integer.parseInt(getText().toString().replace(",", "").trim());
		} catch (NumberFormatException e) {
			from = 0;
		}
		// Captured so that a withNumber call during the run does not change this run's final text.
		final int target = number;
		animator = ValueAnimator.ofInt(from, target);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setText(String.valueOf(animation.getAnimatedValue()));
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Writes the exact target before the listener hears of the end.
				setText(String.valueOf(target));
				if (endListener != null) {
					endListener.onEndFinish();
				}
			}
		});
		animator.start();
	}
}
