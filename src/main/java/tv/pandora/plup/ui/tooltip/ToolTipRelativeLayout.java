package tv.pandora.plup.ui.tooltip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Layer laid over a screen that holds its tooltips; shown or hidden as a whole.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

	public ToolTipRelativeLayout(Context context) {
		super(context);
	}

	/**
	 * Inflation from XML uses this constructor; the attributes are handled by RelativeLayout.
	 */
	public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
