/*
 * Tests the character's animation on the main screen. watch swaps the animation's main motion
 * queue for one that records the last motion started, so each test can see which motion a touch or
 * shake started. Touches go through MainScreen in view pixels of a 1080x1920 screen. Accelerometer
 * readings go through Robolectric's sensor shadow to the activity's listener. Expressions are
 * checked by the parameter values the model reads after a frame.
 */
package jp.pritelin.mirai.live2d.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import jp.live2d.motion.AMotion;
import jp.live2d.motion.EyeBlinkMotion;
import jp.live2d.motion.MotionQueueManager;
import jp.pritelin.mirai.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    /** Keeps the main motion that the animation starts last. */
    static class StartedMotion extends MotionQueueManager {
        AMotion started;

        @Override
        public void startMotion(AMotion motion, boolean autoDelete) {
            started = motion;
            // The motion is still queued as usual, so the model keeps animating during the test.
            super.startMotion(motion, autoDelete);
        }
    }

    static StartedMotion watch(LAppAnimation anim) {
        StartedMotion queue = new StartedMotion();
        // The animation reads its queue from this field, so the starts that follow are recorded.
        anim.mainMotionMgr = queue;
        return queue;
    }

    @Test
    public void aTouchStartsTheFaceOrTheBodyMotionAndNoneElsewhere() {
        MainScreen main = new MainScreen();
        LAppAnimation anim = main.live2DMgr.getAnimation();
        StartedMotion queue = watch(anim);

        // These points are taken as the face, then the body; the corner point below starts no
        // motion.
        main.touch(MotionEvent.ACTION_DOWN, 492, 480);
        assertTrue(anim.motionTouchList.contains(queue.started));
        main.touch(MotionEvent.ACTION_UP, 492, 480);

        main.touch(MotionEvent.ACTION_DOWN, 492, 1080);
        assertTrue(anim.motionTouchBodyList.contains(queue.started));
        main.touch(MotionEvent.ACTION_UP, 492, 1080);

        // Cleared first, so a null afterwards shows that this touch started nothing.
        queue.started = null;
        main.touch(MotionEvent.ACTION_DOWN, 72, 120);
        assertNull(queue.started);
    }

    @Test
    public void theFaceFollowsTheFingerAndBlinksComeFasterWhileTouching() {
        MainScreen main = new MainScreen();
        LAppAnimation anim = main.live2DMgr.getAnimation();
        final ArrayList<Integer> intervals = new ArrayList<Integer>();
        // The subclass records each interval before passing it on, in call order.
        anim.eyeMotion = new EyeBlinkMotion() {
            @Override
            public void setInterval(int msec) {
                intervals.add(msec);
                super.setInterval(msec);
            }
        };

        main.touch(MotionEvent.ACTION_DOWN, 492, 480);
        main.touch(MotionEvent.ACTION_MOVE, 1000, 480);
        assertTrue(anim.faceTargetX > 0.5f);
        main.touch(MotionEvent.ACTION_MOVE, 100, 480);
        assertTrue(anim.faceTargetX < 0);
        main.touch(MotionEvent.ACTION_UP, 100, 480);
        // The finger's lift brings the face back to the centre.
        assertEquals(0, anim.faceTargetX, 0);
        // Exactly two entries: one interval when the finger goes down and one when it lifts, with
        // none from the moves.
        assertEquals("[1500, 4000]", intervals.toString());
    }

    @Test
    public void aShakeMakesHerDizzyOnceIn3SecondsAndATiltMovesTheScene() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor must exist before MainScreen is built, because onResume registers only when a
        // default accelerometer is found.
        shadowOf(sensors).addSensor(accelerometer);
        MainScreen main = new MainScreen();
        LAppAnimation anim = main.live2DMgr.getAnimation();
        StartedMotion queue = watch(anim);

        // The activity divides by -g, so 9.8 on y becomes about -1 g; holding still starts no
        // motion.
        read(sensors, accelerometer, 0, 9.8f, 0);
        assertNull(queue.started);
        // This reading becomes about (-2, 1, 2) g, a large jump from the last one.
        read(sensors, accelerometer, 19.6f, -9.8f, 19.6f);
        assertTrue(anim.motionKurakuraList.contains(queue.started));
        queue.started = null;
        // An equal shake right after starts nothing, as the dizzy motion waits 3 seconds between
        // starts.
        read(sensors, accelerometer, -19.6f, 9.8f, -19.6f);
        assertNull(queue.started);

        // Held tilted to the right, the character and the background lean to the left.
        read(sensors, accelerometer, -4.9f, 0, 0);
        // The same reading is sent twice. -4.9 becomes +0.5 g on x.
        read(sensors, accelerometer, -4.9f, 0, 0);
        for (int i = 0; i < 20; i++) {
            // Twenty frames about 40 ms apart give the scene about 0.8 s to follow the tilt.
            Thread.sleep(40);
            main.frames(1);
        }
        assertTrue(main.model().getParamFloat("PARAM_BASE_X") < -10);
    }

    static void read(SensorManager sensors, Sensor accelerometer, float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
    }

    @Test
    public void aKnownExpressionIsAppliedAndAnUnknownOneIsReportedAndChangesNothing() throws Exception {
        MainScreen main = new MainScreen();
        LAppAnimation anim = main.live2DMgr.getAnimation();

        anim.setExpression("smile");
        main.frames(1);
        assertEquals(1f, main.model().getParamFloat("PARAM_SMILE"), 0);

        PrintStream err = System.err;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // The unknown expression's report is printed to System.err, so it is captured here.
        System.setErr(new PrintStream(report, true));
        try {
            anim.setExpression("wink");
        } finally {
            // Restored in finally so later tests print to the real stream even if setExpression
            // throws.
            System.setErr(err);
        }
        main.frames(1);
        assertTrue(report.toString().contains("expression[wink] is null"));
        // PARAM_SMILE keeps its value, so the unknown ID left the current expression in place.
        assertEquals(1f, main.model().getParamFloat("PARAM_SMILE"), 0);
    }

    @Test
    public void expressionsLoadByIdAndAMissingFileGivesNone() {
        MainScreen main = new MainScreen();
        assertEquals(2, LAppExpressionMotion.loadExpressionJson(main.live2DMgr, "live2d_motion", "expression.json").size());
        // Opening the missing asset throws, and loadExpressionJson catches it and returns an empty
        // map.
        assertTrue(LAppExpressionMotion.loadExpressionJson(main.live2DMgr, "live2d_motion", "missing.json").isEmpty());
    }
}
