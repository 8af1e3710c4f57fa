/*
 * Runs the whole main screen through the MainScreen harness: it checks the stored background and
 * the character after start, a background chosen through the menu, a redraw in a fresh GL context
 * after a pause, pinch zoom and pan limits, and settings that outlive a restart.
 */
package jp.pritelin.mirai.live2d.view;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.ALive2DModel;
import jp.live2d.type.LDPointF;
import jp.pritelin.mirai.MainScreen;
import jp.pritelin.mirai.R;
import jp.pritelin.mirai.live2d.util.TouchManager;
import jp.pritelin.mirai.stubs.StubGL;
import jp.pritelin.mirai.util.Capture;
import jp.pritelin.mirai.util.PreferencesManager;
import jp.pritelin.mirai.view.MainActivity;
import jp.pritelin.mirai.view.MenuActivity;
import jp.pritelin.mirai.view.SelectBackGroundActivity;
import twitter4j.auth.AccessToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startLoadsTheStoredBackgroundAndDrawsTheCharacterEveryFrame() throws Exception {
        MainScreen main = new MainScreen();
        // The renderer must be a Capture so the pause test can read the drawn frame back as a
        // bitmap.
        assertTrue(main.renderer instanceof Capture);
        assertEquals("back_ground/android_miraiclock3_spring.png", main.renderer.backImagePath);
        // A texture name above 0 shows the background was uploaded, since GL uses 0 for no
        // texture.
        assertTrue(main.renderer.backImage > 0);

        ALive2DModel model = main.model();
        assertTrue(main.live2DMgr.getModel(main.gl).isModelInitialized());
        // The first arm shows and the second is hidden; the breath moves from frame to frame.
        assertEquals(1f, model.getPartsOpacity("PARTS_01_ARM_R_01"), 0);
        assertEquals(0f, model.getPartsOpacity("PARTS_01_ARM_R_02"), 0);
        float breath = model.getParamFloat("PARAM_BREATH");
        // The pause lets animation time advance, so the next frame's breath value differs from the
        // first.
        Thread.sleep(50);
        main.frames(1);
        assertTrue(breath != model.getParamFloat("PARAM_BREATH"));
    }

    @Test
    public void aBackgroundButtonStoresLoadsAndClosesBothScreens() {
        MainScreen main = new MainScreen();
        main.activity.findViewById(R.id.btn_menu).performClick();
        ActivityController<MenuActivity> menu = MainScreen.next(main.activity, MenuActivity.class);
        // Row 6 of the menu opens the background screen.
        MainScreen.clickRow(menu.get(), 6);
        SelectBackGroundActivity backgrounds = MainScreen.next(menu.get(), SelectBackGroundActivity.class).get();
        int oldTexture = main.renderer.backImage;

        backgrounds.findViewById(R.id.bg3).performClick();
        // The choice reaches the GL side only through a frame, so the path and the texture are
        // checked after one.
        main.frames(1);
        assertEquals(3, MainActivity.getSelectedBG());
        assertEquals("back_ground/android_miraiclock3_city.png", main.renderer.backImagePath);
        // A larger texture name shows that a new texture was made rather than the old one kept.
        assertTrue(main.renderer.backImage > oldTexture);
        assertTrue(backgrounds.isFinishing());
        // Pausing and resuming the menu, as when the background screen closes over it, makes the
        // menu finish too.
        menu.pause().resume();
        assertTrue(menu.get().isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterAPauseTheNewContextDrawsTheBackgroundAndTheCharacterWithItsOwnTextures() {
        MainScreen main = new MainScreen();
        // The pause drops the old context; attach gives a new one of the screen's size, and
        // doCapture before the frame makes that frame's pixels available through
        // getCapturedBitmap.
        main.controller.pause().resume();
        GL10 gl = StubGL.attach(main.renderer, MainScreen.WIDTH, MainScreen.HEIGHT);
        ((Capture) main.renderer).doCapture();
        StubGL.frames(main.renderer, gl, 1);

        StubGL context = StubGL.of(gl);
        // Five quads: the background and the character's four, each using a texture created in
        // this new context.
        assertEquals(5, context.drawn.size());
        assertTrue(context.textures.keySet().containsAll(context.drawn));
        // The stored background (spring) fills the screen; the character stands at its top left.
        Bitmap screen = Capture.getCapturedBitmap();
        assertEquals(0xFFF8BBD0, screen.getPixel(MainScreen.WIDTH - 1, MainScreen.HEIGHT - 1));
        // This is the same colour as CameraViewActivityTest.UNIFORM, the uniform's placeholder.
        assertEquals(0xFF1A237E, screen.getPixel(MainScreen.WIDTH / 8, MainScreen.HEIGHT / 8));
    }

    @Test
    public void pinchZoomsWithinTheScaleLimitsAndPanStopsAtTheBounds() {
        MainScreen main = new MainScreen();
        TouchManager view = main.renderer.getTouchManager();
        main.touch(MotionEvent.ACTION_DOWN, 400, 800);
        // The fingers start 200 apart and then 400 apart; doubling the gap gives a scale of 2 to
        // the power 0.75, about 1.682, not 2.
        main.touch(MotionEvent.ACTION_MOVE, 400, 800, 600, 800);
        main.touch(MotionEvent.ACTION_MOVE, 300, 800, 700, 800);
        assertEquals(Math.pow(2, 0.75), view.getScale(), 1e-4);

        main.touch(MotionEvent.ACTION_MOVE, 100, 800, 900, 800);
        // A gap of 800 ends exactly at getMaxScale.
        assertEquals(view.getMaxScale(), view.getScale(), 0);

        // Both fingers far to the right: the bounds' left edge stops at the visible left edge.
        main.touch(MotionEvent.ACTION_MOVE, 2100, 800, 2900, 800);
        // The gap stays 800, so only the 2000-pixel shift of the midpoint acts, and the result
        // -110 is the bounds' left edge, the same as in TouchTest.
        LDPointF topLeft = new LDPointF(190, 0);
        view.invertTransformPt(topLeft, topLeft);
        assertEquals(190 - 300, topLeft.x, 1e-3);
    }

    @Test
    public void settingsAndLoginSurviveARestart() throws Exception {
        MainScreen first = new MainScreen();
        MainActivity.setSelectedBG(5);
        MainActivity.setMode(true);
        PreferencesManager.setSelectModel(MainActivity.getSharedPreferences(), false);
        PreferencesManager.setAccessToken(MainActivity.getSharedPreferences(), new AccessToken("1-token", "secret"));
        // Destroying the first screen and idling the main looper lets its pending work run before
        // the second screen reads the settings.
        first.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        MainScreen main = new MainScreen();
        // Background 5 is the beach picture, mode true is rest mode, and select-model false shows
        // the swimsuit parts.
        assertEquals("back_ground/android_miraiclock3_beach.png", main.renderer.backImagePath);
        assertTrue(MainActivity.isRestMode);
        assertEquals(1f, main.model().getPartsOpacity("PARTS_01_ARM_R_01_SWIMSUIT"), 0);
        assertEquals("1-token", PreferencesManager.getOAuthToken(MainActivity.getSharedPreferences()));
    }
}
