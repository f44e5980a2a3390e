/*
 * Pairs a LinearLayout with a PaymentItemType and a time value, which stays -1 until setTime is
 * called; all three are plain fields with getters and setters.
 */
package tv.pandora.plup.data;

import android.widget.LinearLayout;

public class PaymentItemAnimationData
{
	LinearLayout view =null;
	long time=-1;
	PaymentItemType data;
	public LinearLayout getView() {
		return view;
	}
	public void setView(LinearLayout view) {
		this.view = view;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public PaymentItemType getData() {
		return data;
	}
	public void setData(PaymentItemType data) {
		this.data = data;
	}
	
}
