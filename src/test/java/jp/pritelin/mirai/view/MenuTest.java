/*
 * Drives the menu screen over a MainScreen harness: the menu button opens it and its back button
 * closes it, six rows open pages, the clothes dialog stores the choice and rebuilds the character,
 * the rest-mode dialog controls sleeping, and the battery's plugged state decides whether the
 * screen stays on. openMenu is shared with the camera and tweet tests.
 */
package jp.pritelin.mirai.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jp.pritelin.mirai.MainScreen;
import jp.pritelin.mirai.R;
import jp.pritelin.mirai.live2d.model.LAppModel;
import jp.pritelin.mirai.live2d.motion.LAppAnimation;
import jp.pritelin.mirai.util.PreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    static MenuActivity openMenu(MainScreen main) {
        main.activity.findViewById(R.id.btn_menu).performClick();
        return MainScreen.next(main.activity, MenuActivity.class).get();
    }

    @Test
    public void theMenuButtonOpensTheMenuAndItsBackButtonClosesIt() {
        MenuActivity menu = openMenu(new MainScreen());
        assertEquals(12, ((ListView) menu.findViewById(R.id.listView1)).getCount());
        menu.onClick_btnBack(null);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void theLinkRowsOpenTheirPages() {
        MenuActivity menu = openMenu(new MainScreen());
        int[] rows = { 0, 1, 4, 5, 10, 11 };
        String[] pages = { "http://creator.example/MiraiClock3_about", "http://creator.example/miraiclock3",
                "https://play.google.com/store/apps/details?id=jp.pritelin.mirai", "http://creator.example/MiraiClock3_MMOP",
                "http://creator.example/mobile", "market://search?q=Live2D" };
        for (int i = 0; i < rows.length; i++) {
            MainScreen.clickRow(menu, rows[i]);
            // getNextStartedActivity takes each intent off the queue, so each pass sees only its
            // own row's page.
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], intent.getDataString());
        }
    }

    @Test
    public void theClothesDialogPreselectsStoresAndRebuildsTheCharacter() throws Exception {
        MainScreen main = new MainScreen();
        MenuActivity menu = openMenu(main);
        LAppModel uniform = main.live2DMgr.getModel(main.gl);

        MainScreen.clickRow(menu, 2);
        // The uniform is the default, so the dialog starts on row 0.
        assertEquals(0, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getCheckedItemPosition());
        // Row 1 stores false, builds a new model object and closes the menu; the swimsuit parts
        // show only after the next frame.
        MainScreen.answer(1, AlertDialog.BUTTON_POSITIVE);
        assertFalse(PreferencesManager.getSelectModel(MainActivity.getSharedPreferences()));
        assertNotSame(uniform, main.live2DMgr.getModel(main.gl));
        main.frames(1);
        assertEquals(1f, main.model().getPartsOpacity("PARTS_01_ARM_R_01_SWIMSUIT"), 0);
        assertTrue(menu.isFinishing());

        menu = openMenu(main);
        MainScreen.clickRow(menu, 2);
        // The stored choice now checks row 1 when the dialog opens.
        assertEquals(1, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getCheckedItemPosition());
        MainScreen.answer(0, AlertDialog.BUTTON_POSITIVE);
        main.frames(1);
        assertTrue(PreferencesManager.getSelectModel(MainActivity.getSharedPreferences()));
        assertEquals(0f, main.model().getPartsOpacity("PARTS_01_ARM_R_01_SWIMSUIT"), 0);

        menu = openMenu(main);
        MainScreen.clickRow(menu, 2);
        // Choice -1 keeps the preset row 0, so the uniform stays.
        MainScreen.answer(-1, AlertDialog.BUTTON_POSITIVE);
        main.frames(1);
        assertTrue(PreferencesManager.getSelectModel(MainActivity.getSharedPreferences()));
        assertEquals(0f, main.model().getPartsOpacity("PARTS_01_ARM_R_01_SWIMSUIT"), 0);
    }

    @Test
    public void inRestModeSheFallsAsleepWhenLeftAloneAndATouchWakesHer() {
        MainScreen main = new MainScreen();
        MenuActivity menu = openMenu(main);
        MainScreen.clickRow(menu, 7);
        // In row 7's dialog, choice 1 turns rest mode on and shows description_true.
        MainScreen.answer(1, AlertDialog.BUTTON_POSITIVE);
        assertTrue(MainActivity.getMode());
        assertEquals(menu.getString(R.string.description_true), ShadowToast.getTextOfLatestToast());

        leaveAlone(main);
        assertTrue(LAppAnimation.isRest);
        main.frames(1);
        // While she sleeps, the renderer turns on its frame rate control after a frame.
        assertTrue(main.renderer.isCtrlFps());

        // A touch at (72, 120) wakes her and turns the control off again.
        main.touch(MotionEvent.ACTION_DOWN, 72, 120);
        assertFalse(LAppAnimation.isRest);
        assertFalse(main.renderer.isCtrlFps());

        MainScreen.clickRow(menu, 7);
        // Choice 0 turns rest mode off, after which being left alone no longer puts her to sleep.
        MainScreen.answer(0, AlertDialog.BUTTON_POSITIVE);
        assertFalse(MainActivity.getMode());
        leaveAlone(main);
        assertFalse(LAppAnimation.isRest);
    }

    static void leaveAlone(MainScreen main) {
        // Moving the last touch time back by SLEEP_WAIT_MSEC and advancing the main looper by as
        // much lets work posted with that delay run and see that much idle time.
        main.live2DMgr.getAnimation().lngLastTouchTime -= MainActivity.SLEEP_WAIT_MSEC;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SLEEP_WAIT_MSEC));
    }

    @Test
    public void onACOrUSBPowerTheMenuAndBackgroundScreensKeepTheScreenOn() {
        MainScreen main = new MainScreen();
        plug(BatteryManager.BATTERY_PLUGGED_USB);
        MenuActivity menu = openMenu(main);
        MainScreen.clickRow(menu, 6);
        ActivityController<SelectBackGroundActivity> backgrounds = MainScreen.next(menu, SelectBackGroundActivity.class);
        // Each screen is checked on USB, then unplugged (0), then on AC; the loop ends on AC, so
        // the second screen starts plugged in too.
        for (Activity screen : new Activity[] { menu, backgrounds.get() }) {
            assertTrue(keepsScreenOn(screen));
            plug(0);
            assertFalse(keepsScreenOn(screen));
            plug(BatteryManager.BATTERY_PLUGGED_AC);
            assertTrue(keepsScreenOn(screen));
        }
    }

    static void plug(int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // The broadcast is sticky, so a receiver registered later still gets the latest plugged
        // state; the idle delivers it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean keepsScreenOn(Activity screen) {
        // Only the FLAG_KEEP_SCREEN_ON bit of the window flags is tested.
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
