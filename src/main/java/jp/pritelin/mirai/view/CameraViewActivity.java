/*
 * Lays the character over a camera preview or a picked image and saves both as one photo. onCreate
 * puts the back view at index 0 of the root and a GL view drawn by an OverlayRenderer at index 1.
 * The shutter asks the renderer to capture; its capture listener then runs takePicture on the UI
 * thread. takePicture gets the back layer from the camera or the loaded image. savePicture draws
 * that layer fitted to its view and the captured frame over it, writes a JPEG and recycles the
 * capture.
 */
package jp.pritelin.mirai.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import jp.pritelin.mirai.R;
import jp.pritelin.mirai.live2d.LAppLive2DManager;
import jp.pritelin.mirai.live2d.view.LAppGLView;
import jp.pritelin.mirai.live2d.view.OverlayRenderer;

/**
 * The character over the camera's preview (extra useCamera true) or over a picked image (extra
 * imageFilename). The shutter saves one picture of both where the gallery sees it.
 */
public class CameraViewActivity extends Activity {

    boolean useCamera;
    CameraPreview cameraPreview;
    View backView;
    Bitmap backImage;
    LAppGLView glView;
    OverlayRenderer overlayRenderer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is laid out from the top of the display, as CameraPreview centres itself on
        // the display; the buttons sit below the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.camera_view);

        Intent intent = getIntent();
        // Without the extra the camera is used, so only an intent that sets useCamera to false
        // reads imageFilename.
        useCamera = intent.getBooleanExtra("useCamera", true);
        // The top padding is the statusBarHeight extra, or 0 when the caller sends none.
        findViewById(R.id.camera_buttons).setPadding(0, intent.getIntExtra("statusBarHeight", 0), 0, 0);

        RelativeLayout root = findViewById(R.id.camera_root);
        if (useCamera) {
            cameraPreview = new CameraPreview(this);
            backView = cameraPreview;
        } else {
            // There is no camera to switch in image mode.
            findViewById(R.id.btn_switch).setVisibility(View.GONE);
            try {
                // If opening or decoding fails, the trace is printed and backImage stays null, so
                // the ImageView shows nothing.
                InputStream in = getContentResolver().openInputStream(Uri.parse(intent.getStringExtra("imageFilename")));
                backImage = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(backImage);
            backView = imageView;
        }
        // Index 0 keeps the back layer under the GL view added at index 1.
        root.addView(backView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        LAppLive2DManager live2DMgr = MainActivity.getLive2DMgr();
        overlayRenderer = new OverlayRenderer(live2DMgr, null);
        overlayRenderer.setOnCaptureListener(new OverlayRenderer.OnCaptureListener() {
            @Override
            public void onCapture() {
                // takePicture touches views, the camera and toasts, so it is posted to the UI
                // thread whichever thread calls onCapture.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        takePicture();
                    }
                });
            }
        });
        // This view has its own GL, so the shared manager's getModel sees a different gl and
        // builds the model again on it.
        glView = new LAppGLView(live2DMgr, this, overlayRenderer);
        // A media-overlay surface is drawn above the camera preview's surface, which lets the
        // character show over the live picture.
        glView.setZOrderMediaOverlay(true);
        root.addView(glView, 1, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();
        // Only camera mode has a preview; its camera is given up while the screen is hidden.
        if (cameraPreview != null) {
            cameraPreview.destroyCamera();
        }
    }

    /**
     * The character's frame is captured first; then the back layer is added under it.
     */
    public void onClick_btnShutter(View v) {
        overlayRenderer.doCapture();
    }

    public void onClick_btnSwitch(View v) {
        cameraPreview.changeCamera();
    }

    public void onClick_btnBack(View v) {
        Intent intent = new Intent();
        intent.putExtra("main screen", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    void takePicture() {
        if (!useCamera) {
            savePicture(backImage);
            return;
        }
        // Only the third callback, which receives the JPEG bytes, is set; the shutter and raw
        // callbacks are null.
        cameraPreview.camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                // The front camera's preview shows a mirror image; the picture matches it.
                if (photo != null && cameraPreview.isUsingFrontCamera()) {
                    Matrix mirror = new Matrix();
                    mirror.preScale(-1, 1);
                    // Scaling x by -1 flips the photo left to right; createBitmap returns a new
                    // bitmap, and filtering is off.
                    photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mirror, false);
                }
                savePicture(photo);
                // The camera stops its preview after a picture, so the preview is started again
                // once the photo is saved.
                camera.startPreview();
            }
        });
    }

    /**
     * Draws the back layer where the screen shows it, fitted to its view, and the character over
     * it, and saves the JPEG in the public pictures folder for the gallery.
     */
    void savePicture(Bitmap back) {
        Bitmap front = overlayRenderer.getCapturedBitmap();
        try {
            // The saved picture takes the captured frame's size, and the frame is drawn at 0, 0
            // over the back layer.
            Bitmap picture = Bitmap.createBitmap(front.getWidth(), front.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            // This fits the back layer inside its view and centres it. Example: a 1080x1920 view
            // and a 4000x3000 photo give scale 0.27, so it is drawn 1080x810 at left 0, top 555.
            float scale = Math.min((float) backView.getWidth() / back.getWidth(), (float) backView.getHeight() / back.getHeight());
            int width = Math.round(back.getWidth() * scale);
            int height = Math.round(back.getHeight() * scale);
            int left = backView.getLeft() + (backView.getWidth() - width) / 2;
            int top = backView.getTop() + (backView.getHeight() - height) / 2;
            canvas.drawBitmap(back, null, new Rect(left, top, left + width, top + height), null);
            canvas.drawBitmap(front, 0, 0, null);

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File file = new File(dir, "mirai_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            // The composed bitmap is no longer needed once the JPEG is written.
            picture.recycle();
            // The media scan adds the new file to the gallery's index.
            MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, new String[] { "image/jpeg" }, null);
            Toast.makeText(this, R.string.photo_saved, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.photo_failed, Toast.LENGTH_LONG).show();
        }
        // This runs after both success and failure, so each capture is recycled once the picture
        // has been attempted.
        overlayRenderer.recycleCapturedBitmap();
    }
}
