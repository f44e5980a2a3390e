/*
 * Shows a yes/no dialog with a title, a message and two buttons, built from a custom layout, and
 * set up either through the constructor or through the nested Builder, which gathers the same
 * values and passes them on in create(). All fields are read only in onCreate, which inflates the
 * layout and fills it in. So the hide flags, the choice list and the extra content view must be
 * set before the dialog is first shown, or they are not reflected. Each button and the close
 * control dismiss the dialog before calling their listener. The close control and cancel() also
 * call the cancel listener.
 */
package tv.pandora.plup.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tv.pandora.plup.R;

public class ConfirmDialog2 extends Dialog {
    Context context;

    String title;
    String message;
    String positiveText;
    String negativeText;
    View contentView;
    private ListView listView;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Both buttons show by default; setting a flag to true replaces that button with GONE in
     * onCreate.
     */
    private boolean hidePositiveButton = false;
    private boolean hideNegativeButton = false;
    LinearLayout infoLayout;

    public ConfirmDialog2(Context context, String title, String desc, String btntitle1, String btntitle2,
                          DialogInterface.OnClickListener posi, DialogInterface.OnClickListener nega, OnCancelListener cancel) {
        super(context);
        this.context = context;
        this.title = title;
        this.message = desc;
        this.positiveText = btntitle1;
        this.negativeText = btntitle2;
        this.positiveListener = posi;
        this.negativeListener = nega;
        this.cancelListener = cancel;
    }

    public void setHidePositiveButton(boolean isHide) {
        this.hidePositiveButton = isHide;
    }

    public void setHideNegativeButton(boolean isHide) {
        this.hideNegativeButton = isHide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the platform title bar, since the layout draws its own title; it has to run
        // before any content view is added at the end of this method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A color of 0 is fully transparent, so only the inflated layout's own background is
        // visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Inflated with a null root, so the root's XML layout params are not used; the width is
        // set explicitly in addContentView below.
        final View view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.custom_yesno_dialog, null);
        infoLayout = (LinearLayout) view.findViewById(R.id.lay_info);

        TextView tv_info = (TextView) view.findViewById(R.id.tv_info);
        tv_info.setPaintFlags(tv_info.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        tv_info.setText(title);

        TextView tv_desc = (TextView) view.findViewById(R.id.tv_desc);
        tv_desc.setText(message);

        // A single-choice list replaces the description text
        if (listView != null) {
            // The list is added before the extra content view, so the content view ends up below
            // the list inside the info layout.
            infoLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            tv_desc.setVisibility(View.GONE);
        }
        if (infoLayout != null && contentView != null) {
            infoLayout.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        View ok1 = view.findViewById(R.id.layout_finish);
        ok1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses first, then reports the tap to the cancel listener, so this control
                // counts as a cancel rather than a button choice.
                ConfirmDialog2.this.dismiss();
                if (cancelListener != null) {
                    cancelListener.onCancel(ConfirmDialog2.this);
                }
            }
        });

        TextView btn_ok = (TextView) view.findViewById(R.id.btn_ok);
        if (hidePositiveButton == true) {
            btn_ok.setVisibility(View.GONE);
        } else {
            // A null or empty text keeps whatever label the layout defines for the button.
            if (!TextUtils.isEmpty(positiveText)) {
                btn_ok.setText(positiveText);
            }
            ViewUtils.set(btn_ok, null);
            btn_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ConfirmDialog2.this.dismiss();

                    if (positiveListener != null) {
                        // Both buttons pass 0 as the second argument; callers tell them apart by
                        // which listener is called, not by that value.
                        positiveListener.onClick(ConfirmDialog2.this, 0);
                    }
                }
            });
        }

        TextView btn_ok2 = (TextView) view.findViewById(R.id.btn_ok2);
        if (hideNegativeButton == true) {
            btn_ok2.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(negativeText)) {
                btn_ok2.setText(negativeText);
            }
            ViewUtils.set(btn_ok2, null);
            btn_ok2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ConfirmDialog2.this.dismiss();
                    if (negativeListener != null) {
                        negativeListener.onClick(ConfirmDialog2.this, 0);
                    }
                }
            });
        }

        Display display = getWindow().getWindowManager().getDefaultDisplay();

        // Dialog width is the screen width minus a 70dp margin
        float densitys = getContext().getResources().getDisplayMetrics().density;
        // Converts 70dp to pixels with rounding, e.g. density 2.0 gives (int)(140 + 0.5) = 140 px,
        // so on a 1080 px wide display the dialog is 940 px wide; density 1.5 gives (int)(105 +
        // 0.5) = 105 px.
        int edge = (int) (70 * densitys + 0.5f);
        addContentView(view, new LinearLayout.LayoutParams(display.getWidth() - edge,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds the list right away but only attaches it in onCreate, so this must be called before
     * the first show. Tapping an item passes its position to the listener and does not dismiss the
     * dialog. The listener is called without a check, so it must be non-null.
     */
    public void setSingleChoiceItems(ListAdapter adapter, int curCount,
                                     final DialogInterface.OnClickListener listener) {
        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listener.onClick(ConfirmDialog2.this, i);
            }
        });
        listView.setAdapter(adapter);
        listView.smoothScrollToPosition(curCount);
    }

    /**
     * Only stores the view; onCreate adds it to the info layout at full width and wrapped height.
     */
    public void addViewContentss(View v) {
        this.contentView = v;
    }

    /**
     * The back key and a touch outside also arrive here. The listener is kept in a field instead
     * of being registered with setOnCancelListener, so this method calls it itself before
     * super.cancel().
     */
    @Override
    public void cancel() {
        if (cancelListener != null) {
            cancelListener.onCancel(ConfirmDialog2.this);
        }
        super.cancel();
    }

    /**
     * Collects the same settings as the dialog's fields and copies them into a new dialog in
     * create(), so later Builder calls do not affect a dialog already created.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private View contentView;
        private boolean hidePositiveButton = false;
        private boolean hideNegativeButton = false;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The int overloads resolve a string resource id through the context when they are called,
         * not when the dialog is created.
         */
        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = context.getString(message);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int name, DialogInterface.OnClickListener listener) {
            this.positiveText = context.getString(name);
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(String name, DialogInterface.OnClickListener listener) {
            this.positiveText = name;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int name, DialogInterface.OnClickListener listener) {
            this.negativeText = context.getString(name);
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String name, DialogInterface.OnClickListener listener) {
            this.negativeText = name;
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder addViewContentss(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setHidePositiveButton(boolean isHide) {
            this.hidePositiveButton = isHide;
            return this;
        }

        public Builder setHideNegativeButton(boolean isHide) {
            this.hideNegativeButton = isHide;
            return this;
        }

        public ConfirmDialog2 create() {
            ConfirmDialog2 dialog = new ConfirmDialog2(context, title, message,
                    positiveText, negativeText, positiveListener, negativeListener,
                    cancelListener);
            if (contentView != null) {
                dialog.addViewContentss(contentView);
            }
            // Only true is forwarded, since false is already the dialog's default.
            if (hidePositiveButton == true) {
                dialog.setHidePositiveButton(true);
            }
            if (hideNegativeButton == true) {
                dialog.setHideNegativeButton(true);
            }
            return dialog;
        }

        /**
         * Creates and shows in one step, and returns the dialog so the caller can dismiss it
         * later.
         */
        public ConfirmDialog2 show() {
            ConfirmDialog2 dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
