package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Round countdown: the text (the seconds left) in the middle, a ring around it whose filled arc
 * grows clockwise from the top with progress / max.
 */
public class CountDownProgress extends TextView {

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	private int max = 100;
	private int progress = 0;

	public CountDownProgress(Context context) {
		this(context, null);
	}

	public CountDownProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		float stroke = 3 * context.getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(Color.parseColor("#66ffffff"));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(stroke);
		progressPaint.setColor(Color.parseColor("#ee145b"));
		setGravity(Gravity.CENTER);
	}

	public void setMax(int max) {
		this.max = Math.max(1, max);
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, max));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = trackPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight()) - 2 * inset;
		arcRect.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		canvas.drawOval(arcRect, trackPaint);
		canvas.drawArc(arcRect, -90, 360f * progress / max, false, progressPaint);
		super.onDraw(canvas);
	}
}
