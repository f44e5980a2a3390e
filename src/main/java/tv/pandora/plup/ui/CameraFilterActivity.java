/*
 * Builds a CameraPreview on the texture view and keeps one ColorMatrix that both the live preview
 * (through the view's layer paint) and the saved picture are drawn through, so the saved colours
 * match what was shown. The shutter and the gallery pick both end in savePicture, which crops,
 * redraws through the filter, writes the JPEG and finishes with its path. The camera permission is
 * asked for in onCreate; the preview starts in onResume and again after the permission answer, and
 * stops in onPause.
 */
package tv.pandora.plup.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;

/**
 * Takes a picture with the camera, or picks one from the gallery, in one of three colour filters
 * (original, mono, sepia) seen live on the preview. The filtered picture is saved as a JPEG in the
 * profile folder and returned with RESULT_OK as "imgPath". With "is_feed" the picture is cut to a
 * square, as feed posts are shown.
 */
public class CameraFilterActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * The two request codes only have to differ, so the gallery result and the permission answer
     * can be told apart.
     */
    private static final int REQUEST_GALLERY = 3301;
    private static final int REQUEST_CAMERA_PERMISSION = 3302;

    private CameraPreview preview;
    private TextureView previewView;
    private boolean isFeed;
    /**
     * Null means the original picture. savePicture reads this field when the picture arrives, so
     * the filter applied is the one selected at that moment.
     */
    private ColorMatrix filter;
    private TextView[] filterTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.camera_filter_ui);
        ((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

        isFeed = getIntent().getBooleanExtra("is_feed", false);

        previewView = (TextureView) findViewById(R.id.texture_preview);
        // front is false, so the preview prefers a back camera when it starts.
        preview = new CameraPreview(this, previewView, false);

        filterTabs = new TextView[]{(TextView) findViewById(R.id.tv_filter_original),
                (TextView) findViewById(R.id.tv_filter_mono), (TextView) findViewById(R.id.tv_filter_sepia)};
        for (TextView tab : filterTabs) {
            tab.setOnClickListener(this);
        }
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.iv_shoot).setOnClickListener(this);
        findViewById(R.id.tv_gallery).setOnClickListener(this);
        findViewById(R.id.tv_switch_camera).setOnClickListener(this);
        // Runs before the first frame so the original tab is highlighted and the layer has no
        // colour filter.
        selectFilter(0);

        // Without the permission CameraPreview.start returns early, so the preview only starts
        // once onRequestPermissionsResult calls start again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        preview.start();
    }

    @Override
    protected void onPause() {
        preview.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Called whatever the user answered: start checks the permission itself and does
            // nothing when it was denied.
            preview.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.tv_filter_original:
                selectFilter(0);
                break;
            case R.id.tv_filter_mono:
                selectFilter(1);
                break;
            case R.id.tv_filter_sepia:
                selectFilter(2);
                break;
            case R.id.tv_switch_camera:
                preview.switchCamera();
                break;
            case R.id.tv_gallery:
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, REQUEST_GALLERY);
                break;
            case R.id.iv_shoot:
                // The button stays disabled until the picture callback runs, so a second tap
                // cannot start another capture while one is pending.
                v.setEnabled(false);
                preview.takePicture(new CameraPreview.PictureCallback() {
                    @Override
                    public void onPicture(Bitmap bitmap) {
                        findViewById(R.id.iv_shoot).setEnabled(true);
                        savePicture(bitmap);
                    }
                });
                break;
        }
    }

    /** 0 original, 1 mono, 2 sepia; the preview is drawn through the same filter. */
    private void selectFilter(int index) {
        filter = null;
        if (index > 0) {
            filter = new ColorMatrix();
            // Saturation 0 turns each pixel grey. For sepia that grey is then scaled per channel:
            // a grey of 200 becomes red 200, green 178, blue 142.
            filter.setSaturation(0);
            if (index == 2) {
                ColorMatrix tint = new ColorMatrix();
                tint.setScale(1f, 0.89f, 0.71f, 1f);
                filter.postConcat(tint);
            }
        }
        Paint paint = null;
        if (filter != null) {
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(filter));
        }
        // A hardware layer drawn with this paint puts the colour filter over the whole preview; a
        // null paint draws it unfiltered.
        previewView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        for (int i = 0; i < filterTabs.length; i++) {
            // Only the tab at index gets the accent colour; the others are reset to the light text
            // colour.
            filterTabs[i].setTextColor(ContextCompat.getColor(this, i == index ? R.color.layout_accent : R.color.layout_text_light));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one that returns no URI, does nothing and the screen stays open.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap bitmap = null;
            try {
                // If opening or decoding fails, bitmap stays null and savePicture shows the
                // failure toast.
                InputStream in = getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
            }
            savePicture(bitmap);
        }
    }

    private void savePicture(Bitmap picture) {
        if (picture == null) {
            Toast.makeText(this, R.string.broadcast_share_popup_screenshot_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // For a feed the centred square is kept: a 1080×1920 picture gives side 1080, x 0 and y
        // 420. Drawing at (0, −420) then puts the middle square into the 1080×1080 output.
        int x = 0, y = 0, w = picture.getWidth(), h = picture.getHeight();
        if (isFeed) {
            int side = Math.min(w, h);
            x = (w - side) / 2;
            y = (h - side) / 2;
            w = side;
            h = side;
        }
        // The filter is drawn into a new bitmap, so the colour change is written into the saved
        // pixels and the source bitmap is left as it was.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (filter != null) {
            paint.setColorFilter(new ColorMatrixColorFilter(filter));
        }
        new Canvas(out).drawBitmap(picture, -x, -y, paint);

        // The name is the current time in milliseconds, so each save makes a new file in the
        // profile folder.
        File file = new File(PlupPreferences.getProfileFile(this), System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream stream = new FileOutputStream(file);
            out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();
        } catch (Exception e) {
            Toast.makeText(this, R.string.broadcast_share_popup_screenshot_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // The caller reads the saved file from the "imgPath" extra.
        setResult(RESULT_OK, new Intent().putExtra("imgPath", file.getAbsolutePath()));
        finish();
    }
}
