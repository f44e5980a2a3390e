// Stand-in for the simple-crop-image activity: crops the picture at "image-path" to the centred "aspectX":"aspectY" area, saves it back there and returns that path as "image-path".
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    private static final String IMAGE_PATH = "image-path";
    private static final String ASPECT_X = "aspectX";
    private static final String ASPECT_Y = "aspectY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String path = in.getStringExtra(IMAGE_PATH);
        Bitmap src = path == null ? null : BitmapFactory.decodeFile(path);
        if (src == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int ax = in.getIntExtra(ASPECT_X, 0);
        int ay = in.getIntExtra(ASPECT_Y, 0);
        int w = src.getWidth();
        int h = src.getHeight();
        // No crop box is shown, unlike the library's CropImage: the largest centred area of the
        // aspect is cut at once, e.g. 400x300 at 1:1 gives 300x300 from x 50.
        if (ax > 0 && ay > 0) {
            if (w * ay > h * ax) {
                w = h * ax / ay;
            } else {
                h = w * ay / ax;
            }
        }
        Bitmap out = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        finish();
    }
}
