/*
 * Opens the camera and routes its preview into the TextureView's surface. The owner's start and
 * stop calls and the surface callbacks both drive it; start does nothing unless no camera is open,
 * a surface exists and the permission is held, so calling it from several places is harmless.
 * front is the wanted facing until a camera opens and then that camera's actual facing.
 * pictureRotation sets both the preview orientation and the turn applied to captured pictures.
 */
package tv.pandora.plup.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * The camera shown on a TextureView for the camera screens: the preview runs while the view's
 * surface exists (and the camera permission is granted), can switch between front and back, and
 * takes upright pictures (the front camera's mirrored like its preview). Without a camera, a
 * picture is the frame the view shows, if any.
 */
@SuppressWarnings("deprecation")
class CameraPreview implements TextureView.SurfaceTextureListener {

    interface PictureCallback {
        /** bitmap is null when nothing could be taken. */
        void onPicture(Bitmap bitmap);
    }

    private static final String TAG = "CameraPreview";

    private final Activity activity;
    private final TextureView view;
    /**
     * Set by the constructor or onSurfaceTextureAvailable and cleared when the surface is
     * destroyed.
     */
    private SurfaceTexture surface;
    private Camera camera;
    /**
     * Index of the opened camera; takePicture reads its info again to rotate the result.
     */
    private int cameraId;
    private boolean front;

    CameraPreview(Activity activity, TextureView view, boolean front) {
        this.activity = activity;
        this.view = view;
        this.front = front;
        view.setSurfaceTextureListener(this);
        // When the surface already exists, its availability callback has passed, so the surface is
        // taken here.
        if (view.isAvailable()) {
            surface = view.getSurfaceTexture();
        }
    }

    boolean isFront() {
        return front;
    }

    boolean isRunning() {
        return camera != null;
    }

    /** The open camera, null while the preview does not run. */
    Camera getCamera() {
        return camera;
    }

    void start() {
        if (camera != null || surface == null
                || activity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The first camera becomes the fallback and the first one with the wanted facing wins.
        // With back at 0 and front at 1 and front wanted, 0 is kept first and then 1 is chosen.
        // With no cameras the index stays −1 and start returns.
        cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            boolean isFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            if (cameraId < 0 || isFront == front) {
                cameraId = i;
                if (isFront == front) {
                    break;
                }
            }
        }
        if (cameraId < 0) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.getCameraInfo(cameraId, info);
            // Reset from the opened camera, so after a fallback to the other facing front matches
            // the real camera.
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The system mirrors the front preview, so its turn is inverted. A front sensor at 270
            // on an unrotated display gives a picture rotation of 270 and a display orientation of
            // 90.
            camera.setDisplayOrientation(front ? (360 - pictureRotation(info)) % 360 : pictureRotation(info));
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera " + cameraId + " unavailable", e);
            // Releases a camera that opened but failed later, leaving camera null so start can be
            // tried again.
            stop();
        }
    }

    void stop() {
        if (camera != null) {
            try {
                // A failing stopPreview is ignored so the camera is still released.
                camera.stopPreview();
            } catch (RuntimeException e) {
            }
            camera.release();
            camera = null;
        }
    }

    void switchCamera() {
        stop();
        // With only one camera, start falls back to it and resets front to its real facing.
        front = !front;
        start();
    }

    /** Clockwise turn that makes the sensor image upright on the current display. */
    private int pictureRotation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // A back sensor at 90 on a display turned 90 gives (90−90+360)%360 = 0. A front sensor at
        // 270 on the same display gives (270+90)%360 = 0.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
    }

    /** The frame now on the view. */
    Bitmap snapshot() {
        // Null when the view has no surface.
        return view.isAvailable() ? view.getBitmap() : null;
    }

    void takePicture(final PictureCallback callback) {
        // With no open camera the callback runs at once with the shown frame.
        if (camera == null) {
            callback.onPicture(snapshot());
            return;
        }
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, info);
                        Matrix m = new Matrix();
                        // The picture is turned upright first and then, for the front camera,
                        // flipped left to right, matching the mirrored preview.
                        m.postRotate(pictureRotation(info));
                        if (front) {
                            m.postScale(-1, 1);
                        }
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    }
                    try {
                        // The preview stops after a capture and is restarted so the view shows
                        // live frames again.
                        cam.startPreview();
                    } catch (RuntimeException e) {
                    }
                    // If the bytes could not be decoded, the frame on the view is returned
                    // instead.
                    callback.onPicture(bitmap != null ? bitmap : snapshot());
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "takePicture", e);
            callback.onPicture(snapshot());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = texture;
        start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        stop();
        surface = null;
        // The camera is stopped first so nothing writes to the surface; returning true lets the
        // view release it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
