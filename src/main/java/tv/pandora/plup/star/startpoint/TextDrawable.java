/*
 * Draws a centered white bold label with a black shadow, optionally on top of another drawable.
 * Layout is computed once in the constructor from the given width and height. The label is drawn
 * at fixed canvas coordinates, not from this drawable's bounds.
 */
package tv.pandora.plup.star.startpoint;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

	private final String text;
	private final Paint paint;
	Drawable drawable;
	int textX = 0;
	int textY = 0;
	public TextDrawable(Drawable drawable, String text, int width, int height) {
		this.drawable = drawable;
		this.text = text;

		this.paint = new Paint();
		paint.setColor(Color.WHITE);
		// Text size is half the width: width 100 gives 50, and textX 50 is the center because of
		// CENTER alignment.
		paint.setTextSize(width/2);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setShadowLayer(6f, 0, 0, Color.BLACK);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Align.CENTER);

		Rect r = new Rect();
		
		// The text must not be null, since its length is measured here.
		paint.getTextBounds(text, 0, text.length(), r);
		textX = width/2;
		// The baseline sits half the text height above the bottom: height 100 with 36-pixel bounds
		// gives 82.
		textY = height - r.height()/2;
	}
	public TextDrawable(String text, int width, int height) {
		this.text = text;

		this.paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(width/2);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setShadowLayer(6f, 0, 0, Color.BLACK);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Align.CENTER);

		Rect r = new Rect();
		
		paint.getTextBounds(text, 0, text.length(), r);
		textX = width/2;
		textY = height -( r.height()/2);
	}
	@Override
	public void draw(Canvas canvas) {
		if(drawable != null)
			drawable.draw(canvas);
		canvas.drawText(text, textX, textY, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		if(drawable != null)
			drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// Only the text is filtered; the wrapped drawable is left as it is.
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
