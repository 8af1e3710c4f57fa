/*
 * Starts MainActivity through Robolectric and gives tests its manager, renderer and a GL10 from
 * StubGL at 1080x1920. The constructor runs two frames before a test begins. Helpers build
 * multi-finger touch events, open the next started activity, click list rows and answer the latest
 * dialog.
 */
package jp.pritelin.mirai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.ALive2DModel;
import jp.pritelin.mirai.live2d.LAppLive2DManager;
import jp.pritelin.mirai.live2d.view.LAppRenderer;
import jp.pritelin.mirai.stubs.StubGL;
import jp.pritelin.mirai.view.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the app starts it, with its renderer driven by the GL10 stand-in.
 */
public class MainScreen {
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /**
     * Read from the static field that the activity's onCreate just set.
     */
    public final LAppLive2DManager live2DMgr = MainActivity.getLive2DMgr();
    public final LAppRenderer renderer = live2DMgr.getGlView().getRenderer();
    public final GL10 gl = StubGL.attach(renderer, WIDTH, HEIGHT);

    public MainScreen() {
        frames(2);
    }

    public void frames(int count) {
        StubGL.frames(renderer, gl, count);
    }

    public ALive2DModel model() throws Exception {
        // Passing the same gl the renderer draws with returns the existing model; another GL10
        // would make getModel build a new one.
        return live2DMgr.getModel(gl).getModel();
    }

    /** A touch event on the GL view with one finger per (x, y) pair, in view pixels. */
    public void touch(int action, int... xy) {
        // Each finger gets id i, the order of its pair. Example: touch(ACTION_DOWN, 492, 480)
        // gives {0, 492, 480}.
        int[] idXY = new int[xy.length / 2 * 3];
        for (int i = 0; i < xy.length / 2; i++) {
            idXY[3 * i] = i;
            idXY[3 * i + 1] = xy[2 * i];
            idXY[3 * i + 2] = xy[2 * i + 1];
        }
        // The event goes to the GL view's onTouchEvent, as the platform would deliver it.
        live2DMgr.getGlView().onTouchEvent(fingers(action, idXY));
    }

    /** A touch event with one finger per (id, x, y) triple. */
    public static MotionEvent fingers(int action, int... idXY) {
        int count = idXY.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = idXY[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
        }
        // Both times are 0, precision is 1, and meta, button, device, edge, source and flags are
        // 0. The action is passed as given, so callers must encode any pointer index in it
        // themselves.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Opens the screen that the activity started last. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Robolectric's shadow hands back the next recorded started intent, or null when there is
        // none.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent and one for another class both fail with the intent in the message.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("did not start " + type.getSimpleName() + ": " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static void clickRow(Activity menu, int row) {
        ListView list = (ListView) menu.findViewById(R.id.listView1);
        // The row's view comes fresh from the adapter, and the row number serves as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Chooses a row of the dialog shown last (none when -1) and presses one of its buttons. */
    public static AlertDialog answer(int item, int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Skipping the item with -1 lets a test press a button on a dialog without a list.
        if (item >= 0) shadowOf(dialog).clickOnItem(item);
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the button's click posted before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
