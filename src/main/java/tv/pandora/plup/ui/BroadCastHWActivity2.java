package tv.pandora.plup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.chat.ChatFragment2;

/**
 * The camera broadcast with the newer chat screen (ChatFragment2): the broadcaster can also edit
 * the title while live and choose a camera effect.
 */
public class BroadCastHWActivity2 extends BroadCastHWActivity {

    /**
     * Adapts the parent's CaptureCallback, so callers of this screen get the captured frame
     * without depending on that type.
     */
    public interface CaptureListener {
        void onCaptureImageBitmap(Bitmap bitmap);
    }

    @Override
    protected Fragment createChatFragment(Bundle args) {
        ChatFragment2 fragment = new ChatFragment2();
        // A channel key starting with "P" makes the chat fragment treat the broadcast as private.
        if (channelKey.startsWith("P")) {
            fragment.setBroadCastPrivate();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** Opens the title editor (the chat's title was tapped). */
    @Override
    public void changeTitle(String title, int visibility) {
        // Without liveInfo there is nothing to rename, so no dialog is opened.
        if (liveInfo == null) {
            return;
        }
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(title);
        new AlertDialog.Builder(this)
                .setTitle(R.string.screen_recorder_menu03)
                .setView(input)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are dropped; a title that is empty after trimming is
                        // ignored by applyTitle.
                        applyTitle(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    private void applyTitle(String title) {
        // liveInfo is checked again because the OK tap comes after the dialog opened.
        if (liveInfo == null || TextUtils.isEmpty(title)) {
            return;
        }
        // A title containing a blocked word is refused before anything is written, so liveInfo,
        // the database and the chat header keep the old title.
        if (CommonUtils.getSpecialBlock(DBManager.createInstnace(this).getBlockWordList(), title)) {
            Toast.makeText(this, R.string.blockword_err, Toast.LENGTH_SHORT).show();
            return;
        }
        liveInfo.setTitle(title);
        liveRef().child("title").setValue(title);
        // Only ChatFragment2 shows a title header.
        if (chatFragment instanceof ChatFragment2) {
            ((ChatFragment2) chatFragment).setTitle(title);
        }
    }

    public void getCaptureImage(final CaptureListener listener) {
        getCaptureImage(new CaptureCallback() {
            @Override
            public void onCaptureImageBitmap(Bitmap bitmap) {
                listener.onCaptureImageBitmap(bitmap);
            }
        });
    }

    /**
     * Applies a camera effect from the effect menu and keeps it as the broadcast filter. The
     * mirror ("mirror") and upside-down ("up_down") effects flip the preview; the others need a GL
     * filter pipeline this screen does not have, so they leave the picture as it is.
     */
    public void setEffect(int sort, String key) {
        PlupPreferences.setBroadcastFilter(this, key);
        // Both axes are set on every call, so picking another effect undoes an earlier flip.
        // "mirror" turns only X and "up_down" only Y.
        previewView.setScaleX("mirror".equals(key) ? -1f : 1f);
        previewView.setScaleY("up_down".equals(key) ? -1f : 1f);
    }

    /**
     * Called by the result popup (context) when the broadcaster keeps the video: the VOD that
     * endLive handed the popup is written as a screen broadcast's.
     */
    @SuppressWarnings("unchecked")
    public static void setVODRecordSave(Context context) {
        // context must be an Activity whose intent carries "VODHistoryData", "LiveInfo" and
        // "title"; any other context throws ClassCastException.
        Intent result = ((Activity) context).getIntent();
        BroadCastResultPopupActivity.saveVod(context, (HashMap<String, Object>) result.getSerializableExtra("VODHistoryData"),
                (LiveInfo) result.getParcelableExtra("LiveInfo"), result.getStringExtra("title"));
    }
}
