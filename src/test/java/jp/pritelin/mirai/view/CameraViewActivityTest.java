/*
 * Tests the camera screen opened from menu row 3: the preview with the character drawn over it in
 * its own GL context, the shutter's saved picture, switching cameras, a picked image as
 * background, the back button and a device with no camera. StubCamera replaces the camera through
 * Robolectric's shadows, and setUp clears ShadowCamera's list so each test adds only the cameras
 * it needs; native graphics mode lets the saved JPEG be decoded into real pixels.
 */
package jp.pritelin.mirai.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import jp.pritelin.mirai.MainScreen;
import jp.pritelin.mirai.R;
import jp.pritelin.mirai.stubs.StubCamera;
import jp.pritelin.mirai.stubs.StubGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraViewActivityTest {
    /**
     * A fresh menu over a fresh main screen, made by setUp before each test.
     */
    MenuActivity menu;

    @Before
    public void setUp() {
        ShadowCamera.clearCameraInfo();
        menu = MenuTest.openMenu(new MainScreen());
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The menu's camera row, with the dialog's row chosen; gives the screen that it opened. */
    ActivityController<CameraViewActivity> open(int choice) {
        MainScreen.clickRow(menu, 3);
        // Choice -1 keeps the dialog's preset row and opens the camera screen; choice 1 starts an
        // image picker instead, as the picked-image test shows.
        MainScreen.answer(choice, AlertDialog.BUTTON_POSITIVE);
        return MainScreen.next(menu, CameraViewActivity.class);
    }

    /** What the phone does when the screen shows: the preview's surface, then the overlay's. */
    static GL10 show(CameraViewActivity camera) {
        // The preview can be null, so the surface calls are made only when it exists, at a size of
        // 320 by 240.
        if (camera.cameraPreview != null) {
            SurfaceHolder holder = camera.cameraPreview.getHolder();
            camera.cameraPreview.surfaceCreated(holder);
            camera.cameraPreview.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        }
        // Idling runs the layout, so the root view has a size before the GL surface is attached at
        // that size.
        shadowOf(Looper.getMainLooper()).idle();
        View root = camera.findViewById(R.id.camera_root);
        GL10 gl = StubGL.attach(camera.overlayRenderer, root.getWidth(), root.getHeight());
        StubGL.frames(camera.overlayRenderer, gl, 1);
        return gl;
    }

    /**
     * Presses the shutter and checks that the saved picture shows the character at the screen's top
     * left; gives the picture's colour three quarters across its back layer, beside her.
     */
    static int shoot(CameraViewActivity camera, GL10 gl) throws Exception {
        // Paths already saved are copied first so that exactly one new path can be picked out
        // after the shot.
        Set<String> paths = new HashSet<String>(ShadowMediaScannerConnection.getSavedPaths());
        camera.onClick_btnShutter(null);
        // One frame is drawn after the shutter, and the idle then runs the saving and the toast.
        StubGL.frames(camera.overlayRenderer, gl, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> added = new HashSet<String>(ShadowMediaScannerConnection.getSavedPaths());
        added.removeAll(paths);
        assertEquals(1, added.size());
        assertEquals(camera.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        byte[] jpeg = Files.readAllBytes(Paths.get(added.iterator().next()));
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View root = camera.findViewById(R.id.camera_root);
        assertEquals(root.getWidth(), picture.getWidth());
        assertEquals(root.getHeight(), picture.getHeight());
        assertEquals(null, camera.overlayRenderer.getCapturedBitmap());
        assertTrue(near(UNIFORM, picture.getPixel(root.getWidth() / 8, root.getHeight() / 8)));
        View back = camera.backView;
        return picture.getPixel(back.getLeft() + back.getWidth() * 3 / 4, back.getTop() + back.getHeight() / 2);
    }

    /** The colour of the uniform's placeholder textures. */
    static final int UNIFORM = 0xFF1A237E;

    static boolean near(int expected, int color) {
        // Each channel must differ by less than 40, which lets the small colour shifts of JPEG
        // saving pass; for Color.BLUE (0, 0, 255), a pixel of (30, 10, 220) passes.
        return Math.abs(Color.red(expected) - Color.red(color)) < 40 && Math.abs(Color.green(expected) - Color.green(color)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(color)) < 40;
    }

    @Test
    public void theShutterSavesTheCameraPictureWithTheCharacterOverIt() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<CameraViewActivity> screen = open(-1);
        CameraViewActivity camera = screen.get();
        GL10 gl = show(camera);
        // The overlay is a GL context of its own: the character's 4 quads use textures made in it.
        StubGL overlay = StubGL.of(gl);
        assertEquals(4, overlay.drawn.size());
        assertTrue(overlay.textures.keySet().containsAll(overlay.drawn));
        Camera device = camera.cameraPreview.camera;
        // The back camera is previewing once shown, and pausing the screen releases it.
        assertTrue(shadowOf(device).isPreviewing());
        assertTrue(near(Color.BLUE, shoot(camera, gl)));
        screen.pause();
        assertTrue(shadowOf(device).isReleased());
    }

    @Test
    public void theSwitchButtonChangesCamerasAndAFrontPictureIsMirrored() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraViewActivity camera = open(-1).get();
        GL10 gl = show(camera);

        camera.findViewById(R.id.btn_switch).performClick();
        assertTrue(camera.cameraPreview.isUsingFrontCamera());
        // After the switch the front camera gives red at the sample point, and switching again
        // brings back blue.
        assertTrue(near(Color.RED, shoot(camera, gl)));

        camera.findViewById(R.id.btn_switch).performClick();
        assertFalse(camera.cameraPreview.isUsingFrontCamera());
        assertTrue(near(Color.BLUE, shoot(camera, gl)));
    }

    @Test
    public void aPickedImageShowsBehindTheCharacterAndIsSavedWithIt() throws Exception {
        MainScreen.clickRow(menu, 3);
        // Choice 1 starts ACTION_PICK instead of the camera screen.
        MainScreen.answer(1, AlertDialog.BUTTON_POSITIVE);
        Intent pick = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri image = Uri.parse("content://media/external/images/media/7");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 40 by 30 red PNG is registered for the picked Uri, so the resolver can read it back
        // when the result arrives.
        shadowOf(menu.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        CameraViewActivity camera = MainScreen.next(menu, CameraViewActivity.class).get();
        // The picked image is held at its own width of 40, not scaled to the screen.
        assertEquals(40, camera.backImage.getWidth());
        // No camera is added in this test, so the red must come from the picked image.
        assertTrue(near(Color.RED, shoot(camera, show(camera))));
    }

    @Test
    public void backReturnsToTheMainScreenClosingTheMenu() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        MainScreen.clickRow(menu, 3);
        MainScreen.answer(-1, AlertDialog.BUTTON_POSITIVE);
        // peek leaves the intent in place for next and keeps it, so the camera screen's result can
        // be fed back to the menu.
        Intent intent = shadowOf(menu).peekNextStartedActivityForResult().intent;
        ActivityController<CameraViewActivity> camera = MainScreen.next(menu, CameraViewActivity.class);
        assertTrue(camera.get().getIntent().getBooleanExtra("useCamera", false));

        camera.get().findViewById(R.id.btn_back).performClick();
        assertTrue(camera.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
        // The menu gets RESULT_OK back and closes as well, so the user lands on the main screen.
        shadowOf(menu).receiveResult(intent, Activity.RESULT_OK, shadowOf(camera.get()).getResultIntent());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void withNoCameraToOpenTheScreenCloses() {
        // setUp cleared the camera list and none is added, so the screen finishes once shown.
        CameraViewActivity camera = open(-1).get();
        show(camera);
        assertTrue(camera.isFinishing());
    }
}
