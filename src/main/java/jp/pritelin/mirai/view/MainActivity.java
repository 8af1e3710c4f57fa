/*
 * Runs the main screen and keeps static state that other screens reach through static methods.
 * onCreate loads the preferences, a main-looper handler and the rest mode, then builds the Live2D
 * manager and puts its GL view under the menu button. While the screen shows, accelerometer
 * readings go to the renderer, and a delayed task starts the rest animation after a quiet wait.
 * Tweeting runs across several calls. setCapturable marks it, and the next onResume captures a
 * frame on a worker thread and stores it as PNG. It then posts the picture, or first sends the
 * browser to Twitter's sign-in, whose callback reaches onNewIntent.
 */
package jp.pritelin.mirai.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import jp.pritelin.mirai.R;
import jp.pritelin.mirai.live2d.LAppLive2DManager;
import jp.pritelin.mirai.live2d.motion.LAppAnimation;
import jp.pritelin.mirai.util.Capture;
import jp.pritelin.mirai.util.PreferencesManager;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The main screen: the character over the chosen background, and a button that opens the menu.
 * It holds the settings and the character's state that the other screens reach statically.
 */
public class MainActivity extends Activity implements SensorEventListener {
    /** Without a touch or a shake for this long, the character rests when rest mode is on. */
    static final long SLEEP_WAIT_MSEC = 30000;
    /** How long a tweet waits for the screen's capture. */
    static final long CAPTURE_WAIT_MSEC = 5000;
    /** Where Twitter's sign-in page sends the browser back to; the manifest's intent filter. */
    static final String TWITTER_CALLBACK = "jp.pritelin.mirai://twitter";

    public static LAppLive2DManager live2DMgr;
    public static boolean isRestMode = false;
    /**
     * Cleared by sleepTask once the rest event has started, so later runs of the task do nothing.
     */
    public static boolean isSleepFlag = true;

    private static SharedPreferences sharedPreferences;
    private static Handler handler;
    /**
     * Set by setCapturable and cleared by the next onResume, so each request tweets once.
     */
    private static boolean capturable = false;
    private static Twitter twitter;
    /**
     * Kept from tweetScreen until the browser's callback reaches onNewIntent, which needs it to
     * get the access token.
     */
    private static RequestToken requestToken;
    /**
     * The PNG waiting to be posted, kept across the sign-in round trip.
     */
    private static byte[] pendingPicture;

    private SensorManager sensorManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);

        // The settings come first: the renderer and the animation read them as they are made.
        sharedPreferences = PreferencesManager.getSharedPreference(this);
        // sleepTask and sleepCancel are static and need a handler; the main looper runs the task
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        isRestMode = getMode();
        live2DMgr = new LAppLive2DManager(this);
        ((FrameLayout) findViewById(R.id.main_root)).addView(live2DMgr.getGlView(), 0);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        live2DMgr.getGlView().onResume();

        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // Without an accelerometer nothing is registered, and the character gets no shake or
            // tilt input.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        // Each return to the screen starts the rest wait from zero.
        sleepCancel();

        if (capturable) {
            // Cleared before tweeting, so a later resume does not post the same screen again.
            capturable = false;
            tweetScreen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        live2DMgr.getGlView().onPause();
        sensorManager.unregisterListener(this);
        // A hidden screen starts no rest event; onResume posts the task again through sleepCancel.
        handler.removeCallbacks(sleepTask);
    }

    public void onClick_btnMenu(View v) {
        startActivity(new Intent(this, MenuActivity.class));
    }

    /**
     * Hands each reading to the renderer in units of g, signed like gravity itself.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Example: a phone held upright reads y = 9.81 m/s², which becomes -1 g here.
        live2DMgr.getGlView().getRenderer().setCurAccel(
                -event.values[0] / SensorManager.GRAVITY_EARTH,
                -event.values[1] / SensorManager.GRAVITY_EARTH,
                -event.values[2] / SensorManager.GRAVITY_EARTH);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public static LAppLive2DManager getLive2DMgr() {
        return live2DMgr;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static int getSelectedBG() {
        return PreferencesManager.getSelectedBackGround(sharedPreferences);
    }

    public static void setSelectedBG(int bg) {
        PreferencesManager.setSelectedBackGround(sharedPreferences, bg);
    }

    public static boolean getMode() {
        return PreferencesManager.getSelectMode(sharedPreferences);
    }

    public static void setMode(boolean mode) {
        PreferencesManager.setSelectMode(sharedPreferences, mode);
        // The static copies here and in LAppAnimation are kept equal to the stored mode.
        isRestMode = mode;
        LAppAnimation.isSelectMode = mode;
        sleepCancel();
    }

    /**
     * Cancels a pending sleep and, in rest mode, starts the wait again.
     */
    public static void sleepCancel() {
        // Removing first leaves at most one pending sleepTask after each call.
        handler.removeCallbacks(sleepTask);
        if (isRestMode) {
            handler.postDelayed(sleepTask, SLEEP_WAIT_MSEC);
        }
    }

    private static final Runnable sleepTask = new Runnable() {
        @Override
        public void run() {
            if (!isRestMode || !isSleepFlag) return;
            LAppAnimation anim = live2DMgr.getAnimation();
            // With no animation yet, idle is 0 and a full wait is posted again.
            long idle = (anim == null) ? 0 : System.currentTimeMillis() - anim.lngLastTouchTime;
            if (idle < SLEEP_WAIT_MSEC) {
                // Example: a touch 12 s ago gives idle 12000, so the task runs again in 18000 ms.
                handler.postDelayed(this, SLEEP_WAIT_MSEC - idle);
                return;
            }
            // Here idle is at least 30000, which is only possible when anim is not null.
            anim.setRestEvent();
            isSleepFlag = false;
        }
    };

    /**
     * Marks the main screen to be captured and tweeted when it shows again.
     */
    public static void setCapturable() {
        capturable = true;
    }

    public static void logoutTwitter() {
        PreferencesManager.resetAccessToken(sharedPreferences);
    }

    /**
     * The Capture renderer takes the next frame; the picture is then posted, after a login when
     * there is none yet.
     */
    private void tweetScreen() {
        // The bitmap held before the capture request lets the loop below wait for a different, new
        // one.
        final Bitmap before = Capture.getCapturedBitmap();
        ((Capture) live2DMgr.getGlView().getRenderer()).doCapture();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap shot = Capture.getCapturedBitmap();
                    // The loop polls every 50 ms and throws once waited passes 5000, which is
                    // after 101 sleeps, about 5.05 s.
                    for (long waited = 0; shot == null || shot == before; waited += 50) {
                        if (waited > CAPTURE_WAIT_MSEC) throw new IllegalStateException("no frame was captured");
                        Thread.sleep(50);
                        shot = Capture.getCapturedBitmap();
                    }
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument does not matter here.
                    shot.compress(Bitmap.CompressFormat.PNG, 100, png);
                    pendingPicture = png.toByteArray();

                    if ("available".equals(PreferencesManager.getAccountLoginStatus(sharedPreferences))) {
                        postPicture();
                    } else {
                        // The request token is kept in the static fields, so onNewIntent can
                        // finish the login after the browser returns.
                        twitter = new TwitterFactory().getInstance();
                        requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK);
                        final Uri page = Uri.parse(requestToken.getAuthorizationURL());
                        // Starting an activity belongs on the UI thread, not this worker.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(Intent.ACTION_VIEW, page));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a capture timeout or a network error, ends with this
                    // toast.
                    showToast(R.string.tweet_failed);
                }
            }
        }).start();
    }

    /**
     * The sign-in page's callback: the verifier gives the access token, which is stored, and the
     * waiting picture is posted.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final Uri uri = intent.getData();
        // Other intents are ignored, as is a callback when no sign-in is pending.
        if (uri == null || !uri.toString().startsWith(TWITTER_CALLBACK) || requestToken == null) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, uri.getQueryParameter("oauth_verifier"));
                    // Clearing the token makes a repeated callback return early above.
                    requestToken = null;
                    PreferencesManager.setAccessToken(sharedPreferences, accessToken);
                    postPicture();
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.tweet_failed);
                }
            }
        }).start();
    }

    private void postPicture() throws Exception {
        // Both posting paths use the token and secret read back from the preferences, where
        // setAccessToken stored them.
        Twitter poster = new TwitterFactory().getInstance(new AccessToken(
                PreferencesManager.getOAuthToken(sharedPreferences),
                PreferencesManager.getOAuthTokenSecret(sharedPreferences)));
        StatusUpdate update = new StatusUpdate(getString(R.string.tweet_text));
        update.media("mirai.png", new ByteArrayInputStream(pendingPicture));
        poster.updateStatus(update);
        // The picture is dropped only after updateStatus succeeds; a failure reaches the caller's
        // catch with the picture still set.
        pendingPicture = null;
        showToast(R.string.tweet_done);
    }

    private void showToast(final int message) {
        // Callers run on worker threads, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
