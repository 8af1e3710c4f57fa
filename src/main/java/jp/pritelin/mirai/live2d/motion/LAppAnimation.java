/*
 * Drives a Live2D model's animation on each frame. The constructor loads the motion lists, the
 * expressions, an eye-blink motion and three hair-physics objects, and updateParam then layers
 * them all onto the model. Touch and shake callbacks pick random motions from the lists, return
 * the renderer to 60 fps and clear the rest state. Touch positions also set a face target that
 * updateDragMotion eases toward with limited acceleration. When the main motion ends, updateParam
 * starts a random idle motion, or, once setRestEvent has set isRest, drops the frame rate to 10.
 * The static isRest, isSelectMode, lastShakeEvent and random generator are shared by every
 * instance.
 */
package jp.pritelin.mirai.live2d.motion;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import jp.pritelin.mirai.live2d.LAppLive2DManager;
import jp.pritelin.mirai.live2d.view.LAppRenderer;
import jp.pritelin.mirai.view.MainActivity;
import jp.live2d.ALive2DModel;
import jp.live2d.motion.AMotion;
import jp.live2d.motion.EyeBlinkMotion;
import jp.live2d.motion.Live2DMotion;
import jp.live2d.motion.MotionQueueManager;
import jp.live2d.physics.PhysicsHair;
import jp.live2d.util.UtFile;
import jp.live2d.util.UtSystem;

public class LAppAnimation {
    /**
     * Path length, in logical touch units, that a single-finger drag must exceed before the flip
     * test in touchesMoved runs. The FLIP_START rectangles are hit boxes in the same units; the
     * edges count as inside.
     */
    public static final int FLIP_LENGTH = 500;
    public static final int FLIP_START_BODY_X = 300;
    public static final int FLIP_START_BODY_Y = 600;
    public static final int FLIP_START_BODY_W = 600;
    public static final int FLIP_START_BODY_H = 600;
    public static final int FLIP_START_FACE_X = 400;
    public static final int FLIP_START_FACE_Y = 200;
    public static final int FLIP_START_FACE_W = 400;
    public static final int FLIP_START_FACE_H = 400;
    /**
     * Touch offsets from the centre are multiplied by this before clamping to -1..1. A touch two
     * thirds of the way out from the centre therefore already turns the face fully.
     */
    public static final float MOUSE_TO_FACE_TARGET_SCALE = 1.5f;
    /**
     * Blink intervals in milliseconds for eyeMotion. The touching value is set in touchesBegan and
     * the normal value is restored in touchesEnded.
     */
    public static final int EYE_INTERVAL_NORMAL = 4000;
    public static final int EYE_INTERVAL_TOUCHING = 1500;
    public static boolean isRest = false;
    public static boolean isSelectMode = false;
    public long lngLastTouchTime;
    /**
     * Static, so the 3000 ms shake cooldown is shared across all instances.
     */
    private static long lastShakeEvent = 0;
    LAppLive2DManager live2DManager;

    /**
     * Physics tuning values. The setters below add to these values instead of replacing them, so
     * repeated calls accumulate.
     */
    public float length = 0.17f;
    public float airResistance=0.5f;
    public float mass = 0.1f;

    public void setLength(float length) {
        this.length += length;
    }

    public void setAirResistance(float airResistance) {
        this.airResistance += airResistance;
    }

    public void setMass(float mass) {
        this.mass += mass;
    }

    boolean touching;

    /**
     * Each list is filled in the constructor and is never empty, because loadMotion never returns
     * null. This keeps every rand() % size() index valid.
     */
    ArrayList<Live2DMotion> motionDoubleTapList = new ArrayList<Live2DMotion>();
    ArrayList<Live2DMotion> motionTouchList = new ArrayList<Live2DMotion>();
    ArrayList<Live2DMotion> motionTouchBodyList = new ArrayList<Live2DMotion>();
    ArrayList<Live2DMotion> motionKurakuraList = new ArrayList<Live2DMotion>();
    ArrayList<Live2DMotion> motionIdle = new ArrayList<Live2DMotion>();
    ArrayList<Live2DMotion> motionRest = new ArrayList<Live2DMotion>();
    /**
     * The main motion and the expression use separate queues, so starting a new body motion does
     * not cancel the current expression.
     */
    MotionQueueManager mainMotionMgr = new MotionQueueManager();
    MotionQueueManager expressionMgr = new MotionQueueManager();
    HashMap<String, LAppExpressionMotion> expressions;
    EyeBlinkMotion eyeMotion;

    PhysicsHair pFront = new PhysicsHair(); //*前2
    PhysicsHair pSide = new PhysicsHair(); //*横2
    PhysicsHair pBack = new PhysicsHair(); //*後ろ2

    /**
     * startTimeMSec is the base time. timeMSec is the elapsed time since construction, recomputed
     * in each updateParam and reused by the physics and updateAuto.
     */
    long startTimeMSec;
    double timeDoubleSec;
    long timeMSec;

    /*====================================
    *
    * 引数:live2DManager
    * 返値:無し
    *
    * モーションと物理演算の初期化
    ====================================*/
    public LAppAnimation(LAppLive2DManager live2DManager) {
        this.live2DManager = live2DManager;

        touching = false;

        //------------------------------------------------------
        //LAppModelが管理するモーションをロード
        //------------------------------------------------------
        eyeMotion = new EyeBlinkMotion();
        // Blinking starts at the normal interval, and touches switch it to the faster one.
        eyeMotion.setInterval(EYE_INTERVAL_NORMAL);

        String dir = "live2d_motion";
        expressions = LAppExpressionMotion.loadExpressionJson(live2DManager, dir, "expression.json");

        startTimeMSec = UtSystem.getUserTimeMSec();

        timeDoubleSec = 0;
        timeMSec = 0;

        //体をタッチした時のモーションの読み込み
        String mdir = String.format("%s/%s", dir, "touch");
        motionTouchBodyList.add(loadMotion(mdir, "11"));
        motionTouchBodyList.add(loadMotion(mdir, "01"));

        //笑顔系前
        motionTouchBodyList.add(loadMotion(mdir, "06_2"));
        motionTouchBodyList.add(loadMotion(mdir, "12"));

        mdir = String.format("%s/%s", dir, "touch");

        //顔をタッチした時のモーションの読み込み
        motionTouchList.add(loadMotion(mdir, "02"));

        //笑顔系後ろ
        motionTouchList.add(loadMotion(mdir, "06"));
        motionTouchList.add(loadMotion(mdir, "10"));
        //強調系
        motionTouchList.add(loadMotion(mdir, "13"));
        motionTouchList.add(loadMotion(mdir, "14"));
        motionTouchList.add(loadMotion(mdir, "15"));
        motionTouchList.add(loadMotion(mdir, "16"));
        motionTouchList.add(loadMotion(mdir, "17"));
        motionTouchList.add(loadMotion(mdir, "18"));

        //端末を揺らした時のモーションの読み込み
        mdir = String.format("%s/%s", dir, "kurakura");
        motionKurakuraList.add(loadMotion(mdir, "kurakura1"));
        motionKurakuraList.add(loadMotion(mdir, "kurakura2"));
        motionKurakuraList.add(loadMotion(mdir, "kurakura3"));
        motionKurakuraList.add(loadMotion(mdir, "09"));

        //何もしない時のモーションの読み込み
        mdir = String.format("%s/%s", dir, "idle");
        motionIdle.add(loadMotion(mdir, "idl_00"));
        motionIdle.add(loadMotion(mdir, "idl_01"));
        motionIdle.add(loadMotion(mdir, "idle_01"));
        motionIdle.add(loadMotion(mdir, "idle_02"));
        motionIdle.add(loadMotion(mdir, "idle_03"));
        motionIdle.add(loadMotion(mdir, "idle_04"));
        motionIdle.add(loadMotion(mdir, "idle_05"));
        motionIdle.add(loadMotion(mdir, "idle_06"));
        motionIdle.add(loadMotion(mdir, "idle_07"));
        motionIdle.add(loadMotion(mdir, "idle_08"));
        motionIdle.add(loadMotion(mdir, "idle_09"));

        //笑顔系前
        motionIdle.add(loadMotion(mdir, "01"));

        //笑顔系後ろ
        motionIdle.add(loadMotion(mdir, "03"));
        motionIdle.add(loadMotion(mdir, "04"));
        motionIdle.add(loadMotion(mdir, "05"));
        motionIdle.add(loadMotion(mdir, "07"));
        motionIdle.add(loadMotion(mdir, "08"));

        //待機モーションのフェードイン・アウト時間
        for(int i =0 ; i<motionIdle.size();i++){
            // The 4000 ms fade in and out lets one idle motion blend slowly into the next, because
            // updateParam chains idle motions back to back.
            motionIdle.get(i).setFadeIn(4000);
            motionIdle.get(i).setFadeOut(4000);
        }

        //何も操作しないときに眠りに入るモーションを読み込み
        mdir = String.format("%s/%s", dir, "rest");
        motionRest.add(loadMotion(mdir, "sleep"));
        motionRest.add(loadMotion(mdir, "stretch"));

        //------------------------------------------------------
        //LAppModelで管理していない物理演算を定義
        //------------------------------------------------------
        //定数設定
        final float MOVE_SCALE = 0.15f;
        final float ANGLE_SCALE = 0.8f;
        final float TARGET_SCALE = 0.75f;

        //横ゆれ前2本の設定
        pFront.setup(0.17f, 0.5f, 0.1f); //*前2
        // Each hair group reads the head's X angle and its Z-tilt angle and writes one sway
        // parameter. Both X-angle scales are divided by 30.
        pFront.addSrcParam(PhysicsHair.Src.SRC_TO_X, "PARAM_ANGLE_X", MOVE_SCALE / 30, 0.5f);
        pFront.addSrcParam(PhysicsHair.Src.SRC_TO_G_ANGLE, "PARAM_ANGLE_Z", ANGLE_SCALE, 1.0f);
        pFront.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_YURE_CENTER", TARGET_SCALE / 30, 1.0f);

        //横ゆれのサイド2本の設定
        pSide.setup(0.2f, 0.5f, 0.1f); //*横2
        pSide.addSrcParam(PhysicsHair.Src.SRC_TO_X, "PARAM_ANGLE_X", MOVE_SCALE / 30, 1.0f);
        pSide.addSrcParam(PhysicsHair.Src.SRC_TO_G_ANGLE, "PARAM_ANGLE_Z", ANGLE_SCALE, 1.0f);
        pSide.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_YURE_SIDE", TARGET_SCALE / 30, 1.0f);

        //横ゆれの後ろ2本の設定
        pBack.setup(0.2f, 0.5f, 0.1f); //*後ろ2
        // The back group uses a negative X scale and half the angle scales, so it swings the other
        // way and less strongly than the front and side groups.
        pBack.addSrcParam(PhysicsHair.Src.SRC_TO_X, "PARAM_ANGLE_X", -MOVE_SCALE / 30, 1.0f);
        pBack.addSrcParam(PhysicsHair.Src.SRC_TO_G_ANGLE, "PARAM_ANGLE_Z", ANGLE_SCALE * 0.5f, 1.0f);
        pBack.addTargetParam(PhysicsHair.Target.TARGET_FROM_ANGLE, "PARAM_YURE_BACK", TARGET_SCALE * 0.5f / 30, 1.0f);

        //休息フラグ
        isRest = false;
        // Rest state starts cleared and the idle timer starts at construction, so the first wait
        // for rest is counted from here.
        isSelectMode = MainActivity.getMode();
        lngLastTouchTime = System.currentTimeMillis();
    }

    /*====================================
    *
    * 引数:dir モーションディレクトリ
    *      filename 読み込みファイル名
    * モーション読み込み（失敗時は空のモーション）
    ====================================*/
    Live2DMotion loadMotion(String dir, String filename) {
        // Any failure while opening, reading or parsing the file gives an empty Live2DMotion
        // instead of an exception, so the lists always get an entry.
        Live2DMotion motion;

        try {
            // アニメーション読み込み
            String path = dir + "/" + filename + ".mtn";

            InputStream in = live2DManager.getFileManager().open_resource(path);

            byte[] buf = UtFile.load(in);
            in.close();

            motion = Live2DMotion.loadMotion(buf);

        } catch (Exception e) {
            motion = new Live2DMotion();
        }
        return motion;
    }

    /*====================================
    *
    * 引数:motion
    * 返値:無し
    *
    * モーション設定
    ====================================*/
    public void setMainMotion(Live2DMotion motion) {
        // reinit lets a motion object that has already played start again from its beginning when
        // it is chosen again.
        motion.reinit();
        mainMotionMgr.startMotion(motion, false);
    }

    float mouthOpen = 0;

    public void setMouthOpen(float v01) {
        mouthOpen = v01;
    }

    public void setExpression(String expressionID) {
        AMotion motion = expressions.get(expressionID);
        // An unknown expression ID is reported on stderr and leaves the current expression
        // running.
        if (motion != null) {
            expressionMgr.startMotion(motion, false);
        } else {
            System.err.printf("expression[%s] is null  \t\t\t\t\t@@LAppAnimation\n", expressionID);
        }
    }

    public void tapEvent(int tapCount, float x, float y) {
    }

    /**
     * Per-touch gesture state: the total path length dragged, the last point, the start point,
     * whether only one finger has been seen, and whether the flip test may still fire.
     */
    float _totalD;
    float _lastX;
    float _lastY;

    float _flipStartX;
    float _flipStartY;
    boolean _touchSingle;
    boolean _flipAvailable;

    public void touchesBegan(float logicalX, float logicalY, int touchNum) {
        // A touch wakes the app: it restores 60 fps without frame control and clears the rest
        // flag, so updateParam goes back to idle motions.
        lngLastTouchTime = System.currentTimeMillis();

        //描画スピードリセット
        LAppRenderer renderer =  live2DManager.getGlView().getRenderer();
        renderer.setFPS(60);
        renderer.disableCtrlFps();

        MainActivity.isSleepFlag=true;
        MainActivity.sleepCancel();
        isRest = false;

        touching = true;
        // This maps logical 0..1280 to -1..1. For example, x = 960 gives 0.5, which the 1.5 scale
        // turns into a face target of 0.75, and x = 1280 gives 1.5, clamped to 1.
        mouseX = (logicalX - 640) * 2 / 1280;
        mouseY = (logicalY - 640) * 2 / 1280;

        faceTargetX = range(mouseX * MOUSE_TO_FACE_TARGET_SCALE, -1, 1);
        faceTargetY = range(mouseY * MOUSE_TO_FACE_TARGET_SCALE, -1, 1);

        eyeMotion.setInterval(EYE_INTERVAL_TOUCHING);

        _flipStartX = logicalX;
        _flipStartY = logicalY;
        _lastX = logicalX;
        _lastY = logicalY;
        _totalD = 0;
        _touchSingle = (touchNum == 1);

        _flipAvailable = true;

        // The face box is checked first. A point such as (600, 600) lies in both boxes and plays a
        // face motion.
        if (contains(_flipStartX, _flipStartY,
                FLIP_START_FACE_X, FLIP_START_FACE_Y, FLIP_START_FACE_W, FLIP_START_FACE_H)) {

            //*顔を触る
            int nMotionHead = rand() % motionTouchList.size();
            setMainMotion(motionTouchList.get(nMotionHead));
        } else if (contains(_flipStartX, _flipStartY,
                FLIP_START_BODY_X, FLIP_START_BODY_Y, FLIP_START_BODY_W, FLIP_START_BODY_H)) {

            //*体を触る
            int nMotionBody = rand() % motionTouchBodyList.size();
            setMainMotion(motionTouchBodyList.get(nMotionBody));
        }
    }

    /**
     * Inclusive rectangle test: the point (tx, ty) is inside when it lies within [x, x+w] by [y,
     * y+h].
     */
    private static boolean contains(float tx, float ty, float x, float y, float w, float h) {
        return (x <= tx && tx <= x + w && y <= ty && ty <= y + h);
    }

    /**
     * mouseX and mouseY are the normalised touch point. faceX and faceY chase faceTarget, with
     * faceVX and faceVY as their per-frame velocity.
     */
    float mouseX = 0;
    float mouseY = 0;
    float faceTargetX = 0;
    float faceTargetY = 0;
    float faceX = 0;
    float faceY = 0;
    float faceVX = 0;
    float faceVY = 0;

    public void touchesMoved(float logicalX, float logicalY, int touchNum) {
        mouseX = (logicalX - 640) * 2 / 1280;
        mouseY = (logicalY - 640) * 2 / 1280;

        faceTargetX = range(mouseX * MOUSE_TO_FACE_TARGET_SCALE, -1, 1);
        faceTargetY = range(mouseY * MOUSE_TO_FACE_TARGET_SCALE, -1, 1);

        // _totalD adds up the straight-line distance between successive move events, so it
        // measures path length, not the distance from the start point.
        _totalD = (float) (_totalD + Math.sqrt(
                (logicalX - _lastX) * (logicalX - _lastX) +
                        (logicalY - _lastY) * (logicalY - _lastY)));

        _lastX = logicalX;
        _lastY = logicalY;

        // Once a second finger is seen, _touchSingle stays false for the rest of the touch.
        _touchSingle = (_touchSingle && touchNum == 1);

        // The flip test fires at most once per touch, because _flipAvailable is cleared here and
        // only touchesBegan sets it again.
        if (_touchSingle && _totalD > FLIP_LENGTH && _flipAvailable) {
            _flipAvailable = false;

            if (contains(_flipStartX, _flipStartY,
                    FLIP_START_FACE_X, FLIP_START_FACE_Y, FLIP_START_FACE_W, FLIP_START_FACE_H)) {

            } else if (contains(_flipStartX, _flipStartY,
                    FLIP_START_BODY_X, FLIP_START_BODY_Y, FLIP_START_BODY_W, FLIP_START_BODY_H)) {

            }
        }
    }

    public void touchesEnded() {
        touching = false;
        // A zero target makes updateDragMotion ease the face back to centre after the finger
        // lifts.
        faceTargetX = 0;
        faceTargetY = 0;

        eyeMotion.setInterval(EYE_INTERVAL_NORMAL);
    }

    /**
     * ゆれているときのイベント（motionKurakuraListのモーションを再生）
     */
    public void shakeEvent() {
        long time = UtSystem.getUserTimeMSec();
        // Shakes within 3000 ms of the last accepted one are ignored and do not renew the
        // cooldown. Accepted shakes at 1000 ms and then 4100 ms both play, while one at 3500 ms is
        // dropped.
        if (time - lastShakeEvent < 3000) {
            return;
        }
        lastShakeEvent = time;

        int cm = rand() % motionKurakuraList.size();
        // The motion is started directly, without the reinit that setMainMotion does.
        mainMotionMgr.startMotion(motionKurakuraList.get(cm), false);
        lngLastTouchTime = System.currentTimeMillis();

        //描画スピードリセット
        LAppRenderer renderer =  live2DManager.getGlView().getRenderer();
        renderer.setFPS(60);
        renderer.disableCtrlFps();

        MainActivity.isSleepFlag=true;
        MainActivity.sleepCancel();
        isRest = false;
    }

    /**
     * おやすみモード時に休息モーションを開始する
     */
    public void setRestEvent() {
        int restMotion = rand() % motionRest.size();
        // isRest makes updateParam stop chaining idle motions. Once this motion finishes, the
        // frame rate drops to 10 until a touch or shake clears the flag.
        mainMotionMgr.startMotion(motionRest.get(restMotion), false);
        isRest = true;
    }

    /**
     * Writes a fixed starting pose, with the body and head turned and a slight smile.
     */
    public void initParam(ALive2DModel model) {
        model.setParamFloat("PARAM_BODY_DIR", 15);
        model.setParamFloat("PARAM_ANGLE_X", -15);
        model.setParamFloat("PARAM_ANGLE_Y", -3);
        model.setParamFloat("PARAM_ANGLE_Z", -15);
        model.setParamFloat("PARAM_EYE_BALL_X", 0);
        model.setParamFloat("PARAM_EYE_BALL_Y", -0.0f);
        model.setParamFloat("PARAM_EYE_L_OPEN", 1);
        model.setParamFloat("PARAM_EYE_R_OPEN", 1);
        model.setParamFloat("PARAM_SMILE", 0.5f);
        model.setParamFloat("PARAM_TERE", 0.2f);
        model.setParamFloat("PARAM_MOUTH_FORM", 0.5f);
        model.setParamFloat("PARAM_MOUTH_OPEN_Y", 0);
        model.setParamFloat("PARAM_BROW_L_Y", 0.5f);
        model.setParamFloat("PARAM_BROW_R_Y", 0.5f);
    }

    public void updateParam(ALive2DModel model) {
        if (model == null) return;

        // t is elapsed time in seconds times 2π, so sin(t / p) repeats every p seconds. For
        // example, the breath cycle lasts about 3.23 s.
        timeMSec = UtSystem.getUserTimeMSec() - startTimeMSec;

        timeDoubleSec = timeMSec / 1000.0;
        double t = (timeDoubleSec * 2 * Math.PI);

        // loadParam restores the values saved by the previous saveParam. The additive offsets
        // applied after saveParam are therefore reapplied fresh each frame instead of piling up.
        model.loadParam();

        // When the main motion ends and the model is not resting, a random idle motion starts. The
        // motion and the blink are not applied on that frame.
        if (mainMotionMgr.isFinished()) {
            if (!isRest) {
                int bm = rand() % motionIdle.size();
                model.setParamFloat("VISIBLE:PARTS_01_HAND_RIGHT_001", 1);
                model.setParamFloat("VISIBLE:PARTS_01_HAND_RIGHT_FINGER_001", 0);
                mainMotionMgr.startMotion(motionIdle.get(bm), false);
            } else {
                //休息中は描画スピードを落とす
                LAppRenderer renderer =  live2DManager.getGlView().getRenderer();
                renderer.enableCtrlFps();
                renderer.setFPS(10);
            }
        } else {
            // The blink is applied only when the main motion's updateParam returns false, so the
            // blink does not run while it returns true.
            if (!mainMotionMgr.updateParam(model)) {
                eyeMotion.setParam(model);
            }
        }
        model.saveParam();
        // The expression and everything after it are layered on top of the saved parameters.
        expressionMgr.updateParam(model);

        updateDragMotion(model);
        model.setParamFloat("PARAM_BREATH", (float) (Math.sin(t / 3.2345) * 0.5 + 0.5)); //呼吸

        // The addToParamFloat offsets use weight 0.5, so each sine adds half its amplitude. For
        // example, the head X swing peaks at 7.5.
        model.addToParamFloat("PARAM_ALL_X", (float) (0.1f * Math.sin(t / 9.5345)), 0.5f);

        model.addToParamFloat("PARAM_BODY_ANGLE_X", (float) (4 * Math.sin(t / 15.5345)), 0.5f); //全身の動き
        model.addToParamFloat("PARAM_BODY_ANGLE_Y", (float) (4 * Math.sin(t / 12.5345)), 0.5f); //全身の動き

        model.addToParamFloat("PARAM_ANGLE_X", (float) (15 * Math.sin(t / 6.5345)), 0.5f); //頭の動き
        model.addToParamFloat("PARAM_ANGLE_Y", (float) (8 * Math.sin(t / 3.5345)), 0.5f); //頭の動き
        model.addToParamFloat("PARAM_ANGLE_Z", (float) (10 * Math.sin(t / 5.5345)), 0.5f); //頭の動き

        // The hair physics run after the head angles are final, because they read PARAM_ANGLE_X
        // and PARAM_ANGLE_Z.
        pFront.update(model, timeMSec); //前2
        pSide.update(model, timeMSec); //横2
        pBack.update(model, timeMSec); //後ろ2

        updateAuto(model);

    }

    private int rand() {
        // nextInt(Integer.MAX_VALUE) is never negative, so rand() % size() always gives an index
        // from 0 to size - 1.
        return rand.nextInt(Integer.MAX_VALUE);
    }

    private static Random rand = new Random();

    long lastTimeSec = 0;

    private void updateDragMotion(ALive2DModel model) {
        // The first call only records the time, so the face does not move on the first frame.
        if (lastTimeSec == 0) {
            lastTimeSec = UtSystem.getUserTimeMSec();
            return;
        }

        long curTimeSec = UtSystem.getUserTimeMSec();
        // Scales motion to a 30 fps baseline. A frame of about 33 ms gives a weight of about 1,
        // and a 100 ms frame gives 3.
        float deltaTimeWeight = ((curTimeSec - lastTimeSec) * 30.0f) / 1000.0f;
        lastTimeSec = curTimeSec;

        final float VEL_MAX = 0.22222222f;
        final float ACCEL = VEL_MAX * deltaTimeWeight;
        final float RESIST = 4.5f;

        // 加速度を算出.
        float dx = faceTargetX - faceX;
        float dy = faceTargetY - faceY;

        // This return also avoids dividing by a zero distance d below.
        if (dx == 0 && dy == 0) return;

        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Desired velocity is VEL_MAX pointing straight at the target. The change from the current
        // velocity is then limited to MAX_A.
        float vx = VEL_MAX * dx / d;
        float vy = VEL_MAX * dy / d;
        // 現在の速度との差分→加速度.
        float ax = vx - faceVX;
        float ay = vy - faceVY;
        float a = (float) Math.sqrt(ax * ax + ay * ay);
        float MAX_A = ACCEL / RESIST;

        // a is a square root and so is never negative, so only the upper bound matters. Scaling
        // both parts by MAX_A / a keeps the direction and sets the length to MAX_A.
        if (a < -MAX_A || a > MAX_A) {
            ax *= MAX_A / a;
            ay *= MAX_A / a;
        }

        // 慣性.
        faceVX += ax;
        faceVY += ay;

        // 加速は等加速度とする.
        // 目標点までの距離が、実際に速度を出した時に減速し始める距離.
        float max_v = 0.5f * ((float) Math.sqrt(MAX_A * MAX_A + 16 * MAX_A * d - 8 * MAX_A * d) - MAX_A);
        float cur_v = (float) Math.sqrt(faceVX * faceVX + faceVY * faceVY);
        if (cur_v > max_v) {
            faceVX *= max_v / cur_v;
            faceVY *= max_v / cur_v;
        }

        faceX += faceVX;
        faceY += faceVY;

        // The product of faceX and faceY is positive when the face points at one diagonal and
        // negative at the other.
        float tilt = faceX * faceY;
        float _weight = 1.0f;

        model.addToParamFloat("PARAM_ANGLE_X", range(faceX * 30, -30, 30), _weight);
        model.addToParamFloat("PARAM_ANGLE_Y", range(-faceY * 30, -30, 30), _weight);
        // tilt leans the head when the face is pulled toward a diagonal: faceX = faceY = 0.5 gives
        // 7.5.
        model.addToParamFloat("PARAM_ANGLE_Z", range(30 * tilt, -30, 30), _weight);
        model.addToParamFloat("PARAM_BODY_ANGLE_X", range(faceX * 5, -10, 10), _weight);

        model.addToParamFloat("PARAM_EYE_BALL_X", range(faceX, -1.0f, 1.0f), _weight);
        model.addToParamFloat("PARAM_EYE_BALL_Y", range(-faceY, -1.0f, 1.0f), _weight);

        // When the face target is more than half way up, the body is also raised. For example,
        // faceY = -1 adds 10 to PARAM_BASE_Y.
        if (faceY < -0.5f) {
            model.addToParamFloat("PARAM_BASE_Y", (-faceY - 0.5f) * 20, _weight);
        }
    }

    private void updateAuto(ALive2DModel model) {
        final int _4sec = 4;
        // Halving timeMSec makes one 0..3999 cycle take 8000 ms of real time.
        int t4 = (int) (timeMSec / 2 % (_4sec * 1000));

        float loop4x = 0;
        float loop4y = 0;
        // The loop traces a unit square: x rises, then y rises, then x falls, then y falls. For
        // example, timeMSec = 3000 gives t4 = 1500, so x = 1 and y = 0.5.
        if (t4 < 1000) {
            loop4x = t4 / 1000.0f;
            loop4y = 0;
        } else if (t4 < 2000) {
            loop4x = 1.0f;
            loop4y = (t4 - 1000) / 1000.0f;
        } else if (t4 < 3000) {
            loop4x = 1.0f - (t4 - 2000) / 1000.0f;
            loop4y = 1.0f;
        } else {
            loop4x = 0;
            loop4y = 1.0f - (t4 - 3000) / 1000.0f;
        }

        model.setParamFloat("PARAM_LOOP_4_SEC_X", loop4x);
        model.setParamFloat("PARAM_LOOP_4_SEC_Y", loop4y);
    }

    /**
     * Clamps v into the range from min to max. Values below min become min, and values above max
     * become max.
     */
    private float range(float v, float min, float max) {
        if (v < min) v = min;
        return (v > max) ? max : v;
    }
}
