package jp.pritelin.mirai.live2d.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import javax.microedition.khronos.opengles.GL10;

import jp.pritelin.mirai.stubs.StubGL;
import jp.pritelin.mirai.util.PreferencesManager;
import jp.pritelin.mirai.view.MainActivity;

/**
 * The app's start with Robolectric as its host: launches MainActivity, does the part of
 * GLSurfaceView's thread (the surface callbacks and frames, with the GL10 stand-in), and prints
 * what the main screen then holds. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final int FRAMES = 60;

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        LAppRenderer renderer = MainActivity.getLive2DMgr().getGlView().getRenderer();
        GL10 gl = StubGL.attach(renderer, 1080, 1920);
        StubGL.frames(renderer, gl, FRAMES);

        boolean uniform = PreferencesManager.getSelectModel(MainActivity.getSharedPreferences());
        System.out.println("main screen:");
        System.out.println("  renderer: " + renderer.getClass().getSimpleName());
        System.out.println("  background " + MainActivity.getSelectedBG() + ": " + renderer.backImagePath
                + " (texture " + renderer.backImage + ")");
        System.out.println("  clothes: " + (uniform ? "uniform" : "swimsuit") + ", model initialized: "
                + MainActivity.getLive2DMgr().getModel(gl).isModelInitialized());
        System.out.println("  rest mode: " + MainActivity.isRestMode);
        System.out.println("  frames drawn: " + FRAMES);
    }
}
