/*
 * Builds a dialog with no title bar, a bold title, a scrolling body and an optional confirm
 * button. The body text may embed images as JSON blocks between "<#" and "#>". onCreate splits the
 * description into text and image sections and appends them to the scroll layout in order. Text
 * sections get clickable web and e-mail links, and each image loads from its path and opens its
 * href when tapped. The close control reports through the negative listener, or through the cancel
 * listener when there is no negative listener. The button reports through the positive listener.
 */
package tv.pandora.plup.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.R;

public class NoticeDialog extends Dialog {

    String title;
    String description;
    String buttonText;
    Context context;
    View contentView;
    LinearLayout infoLayout;

    private LinearLayout scrollLayout;
    private boolean hideButton = false;

    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnCancelListener cancelListener;

    public NoticeDialog(Context context, String title, String desc, final String btntitle, OnClickListener posi, OnClickListener nega, OnCancelListener cancel) {
        super(context);
        this.context = context;
        this.title = title;
        this.description = desc;
        this.buttonText = btntitle;
        this.positiveListener = posi;
        this.negativeListener = nega;
        this.cancelListener = cancel;
    }

    /**
     * Must be called before the dialog is first shown, because onCreate reads the flag only while
     * building the views.
     */
    public void setHideButton () {
        this.hideButton = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before any content is added, and content is only added
        // at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.notice_dialog, null);

        infoLayout = (LinearLayout)view.findViewById(R.id.lay_info);

        TextView tv_info = (TextView) view.findViewById(R.id.tv_info);
        tv_info.setPaintFlags(tv_info.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        tv_info.setText(title);

        TextView tv_desc = (TextView) view.findViewById(R.id.tv_desc);
        tv_desc.setText(description);

        if (infoLayout != null && contentView != null)
            infoLayout.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.findViewById(R.id.layout_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then notifies. The listener receives 0 as the clicked item,
                // and the cancel listener is the fallback when there is no negative listener.
                dismiss();
                if (negativeListener != null)
                    negativeListener.onClick(NoticeDialog.this, 0);
                else if (cancelListener != null) {
                    cancelListener.onCancel(NoticeDialog.this);
                }
            }
        });

        TextView btn_ok = (TextView) view.findViewById(R.id.btn_ok);
        if (this.hideButton) {
            btn_ok.setVisibility(View.GONE);
        } else {
            btn_ok.setText(buttonText);
            ViewUtils.set(btn_ok, null);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (positiveListener != null)
                        positiveListener.onClick(NoticeDialog.this, 0);
                }
            });
        }

        // Content 입력.
        scrollLayout = (LinearLayout) view.findViewById(R.id.layout_scroll);

        // 이미지는 <#{json}#> 형식으로 텍스트 사이에 들어간다.
        int flag = description.indexOf("<#");
        // TextView 만 있는 경우
        if (flag <= -1) {
            addTextSection(description);
            // Image 가 포함된 경우
        } else {
            int posStart = 0;
            // Each pass adds the text before "<#" and the JSON between the markers, then resumes
            // two characters past "#>". For "Hi<#{...}#>Bye", flag is 2, so "Hi" is added and the
            // JSON starting at index 4 becomes an image. posStart then moves past "#>", no further
            // "<#" is found, and "Bye" is added after the loop.
            while (flag != -1) {
                // 텍스트 부분
                String text = description.substring(posStart, flag);
                if (!TextUtils.isEmpty(text))
                    addTextSection(text);
                flag = flag + 2;
                int start = flag;
                int end = description.indexOf("#>", flag);
                if (end > -1) {
                    String img = description.substring(start, end);
                    if (!TextUtils.isEmpty(img))
                        addImageSection(img);
                } else {
                    // 닫는 태그가 없으면 나머지는 텍스트로 처리한다.
                    posStart = start - 2;
                    // posStart was moved back to the "<#" position, so the unclosed marker and
                    // everything after it are shown as plain text.
                    break;
                }
                posStart = end + 2;
                flag = description.indexOf("<#", posStart);
            }
            // Adds the text after the last closed block; addTextSection skips an empty tail.
            addTextSection(description.substring(posStart));
        }


        Display display = getWindow().getWindowManager().getDefaultDisplay();

        float scale = getContext().getResources().getDisplayMetrics().density;

        float widthPadding = 70;

        // Width is the display width minus 70 dp rounded to pixels. At density 2.0 that is 140.5,
        // cut to 140, so a 1080-pixel display gives 940.
        addContentView(view, new LinearLayout.LayoutParams((display.getWidth() - (int) (widthPadding * scale + 0.5f)), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Depends on scrollLayout, so it must only run after onCreate has looked that layout up.
     */
    private void addTextSection(String str) {
        if (TextUtils.isEmpty(str)) return;
        TextView tv = new TextView(context);
        tv.setText(str);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(15);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        addSectionView(tv);
    }


    /**
     * Malformed JSON is ignored and the block adds no view. A missing key reads as 0 or an empty
     * string, and an empty href leaves the image without a link.
     */
    private void addImageSection(String str) {
        try {
            JSONObject obj = new JSONObject(str);
            final int width = obj.optInt("width");
            final int height = obj.optInt("height");
            final String filepath = obj.optString("filepath");
            final String href = obj.optString("href");

            // Keeps the image aspect ratio against screen width minus 130 dp; a missing or zero
            // width falls back to wrapping the image content.
            final int layoutHeight = width != 0
                    ? ((CommonUtils.getScreenWidth(context) - CommonUtils.getDpToPix(context, 130.0)) * height) / width
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            // With 690 pixels available and a block of width 600 and height 300, the height is
            // 690*300/600 = 345. Integer division drops fractions, and FIT_XY stretches the image
            // to exactly that box.
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    layoutHeight
            ));


            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(href)) {
                        Uri uri = Uri.parse(href);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(it);
                    }

                }
            });

            ImageLoader.getInstance().displayImage(filepath, iv);
            addSectionView(iv);

        } catch (JSONException e) {
        }
    }


    private void addSectionView(View v) {
        scrollLayout.addView(v);
    }


    /**
     * System cancels such as the back key arrive here. The close control and the button call
     * dismiss instead, so this listener call does not repeat theirs.
     */
    @Override
    public void cancel() {
        if (cancelListener != null)
            cancelListener.onCancel(this);
        super.cancel();
    }

}
