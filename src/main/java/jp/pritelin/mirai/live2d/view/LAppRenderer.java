/*
 * Draws each frame of the Live2D scene: a background texture shifted by smoothed device
 * acceleration, then the manager's model, both under the TouchManager's zoom and pan.
 * onSurfaceChanged sets a 900-unit-wide logical view centred in a 1280-unit space, and onDrawFrame
 * draws nothing until it has run. Sensor readings arrive through setCurAccel, which stores a
 * target and detects shakes, while updateAccel eases toward that target once per frame. Background
 * changes only record a path and a flag; the texture loads on the GL thread during the next frame.
 */
package jp.pritelin.mirai.live2d.view;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.pritelin.mirai.live2d.LAppDefine;
import jp.pritelin.mirai.live2d.LAppLive2DManager;
import jp.pritelin.mirai.live2d.model.LAppModel;
import jp.pritelin.mirai.live2d.motion.LAppAnimation;
import jp.pritelin.mirai.live2d.util.TouchManager;
import jp.pritelin.mirai.view.MainActivity;
import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.android.UtOpenGL;
import jp.live2d.type.LDPointF;
import jp.live2d.type.LDRect;
import jp.live2d.type.LDRectF;
import jp.live2d.util.UtSystem;

/**
 * 
 * GLSurfaceViewのために拡張したRenderer
 * 
 * 
 */
public class LAppRenderer implements GLSurfaceView.Renderer, LAppDefine {
	/**
	 * 
	 * 最後の移動分
	 */
	static float lastMove;

	/**
	 * 
	 * 最終時間
	 */
	static long lastTimeMSec = -1;

	/**
	 * 
	 * x
	 */
	static float acceleration_x = 0;

	/**
	 * 
	 * y
	 */
	static float acceleration_y = 0;

	/**
	 * 
	 * z
	 */
	static float acceleration_z = 0;

	/**
	 * 
	 * 移動先の加速度
	 */
	static float dst_acceleration_x = 0;

	/**
	 * 
	 * 移動先の加速度
	 */
	static float dst_acceleration_y = 0;

	/**
	 * 
	 * 移動先の加速度
	 */
	static float dst_acceleration_z = 0;

	/**
	 * 
	 * 最後の移動先の加速度
	 */
	static float last_dst_acceleration_x = 0;

	/**
	 * 
	 * 最後の移動先の加速度
	 */
	static float last_dst_acceleration_y = 0;

	/**
	 * 
	 * 最後の移動先の加速度
	 */
	static float last_dst_acceleration_z = 0;

	public static float tmp_x = -200;
	public static float tmp_s = 1700;
	public static float tmp_y = -200;

	protected LAppLive2DManager live2DMgr;// マネージャ
	protected LAppGLView view;// 描画先のView

	int renderCount;
	Live2DModelAndroid model;
	/**
	 * Texture name of the background; renderMain deletes it before a reload only when it is
	 * greater than 0.
	 */
	int backImage;
	String backImagePath;

	long endTime;
	boolean backImageUpdated;

	GL10 gl; // 有効なGL

	/**
	 * 
	 * @return 有効なGL
	 */
	public GL10 getGL() {
		return gl;
	}

	/**
	 * 
	 * ディスプレイXサイズ
	 */
	protected int backingWidth;

	/**
	 * 
	 * ディスプレイYサイズ
	 */
	protected int backingHeight;

	float logicalW, logicalH; // 論理的なデバイスサイズ

	float targetX, targetY;

	LDRect visibleRect = new LDRect();
	protected float[] accel = new float[3];
	float[] lastAccel = new float[3];

	LDRectF backSrcR = new LDRectF(0, 0, 1, 1);
	LDRectF backDstR = new LDRectF(0, 0, 1, 1);

	/**
	 * Shared with LAppGLView, which changes it on pinch; renderMain applies it and viewToModel
	 * inverts it.
	 */
	protected TouchManager touchManager = new TouchManager();

	/**
	 * 
	 * @return 現在のタッチマネージャの取得
	 */
	public TouchManager getTouchManager() {
		return touchManager;
	}

	/**
	 * Values 1 to 5 pick a named background; any other value gives the default path, the same
	 * spring image as case 1.
	 */
	public void backGroundSelect(int bg) {
		switch (bg) {
		case 1:
			setBackgroundImage("back_ground/android_miraiclock3_spring", 0, 0,
					1, 1, 0, 0, 1, 1);
			break;
		case 2:
			setBackgroundImage("back_ground/android_miraiclock3_gates", 0, 0,
					1, 1, 0, 0, 1, 1);
			break;
		case 3:
			setBackgroundImage("back_ground/android_miraiclock3_city", 0, 0, 1,
					1, 0, 0, 1, 1);
			break;
		case 4:
			setBackgroundImage("back_ground/android_miraiclock3_autumn", 0, 0,
					1, 1, 0, 0, 1, 1);
			break;

		case 5:
			setBackgroundImage("back_ground/android_miraiclock3_beach", 0, 0,
					1, 1, 0, 0, 1, 1);
			break;

		default:
			setBackgroundImage(null, 0, 0, 1, 1, 0, 0, 1, 1);
		}
	}

	int renderCountB = 0;

	/**
	 * 
	 * @param v
	 * @return vの絶対値
	 */
	float fabs(float v) {
		if (v > 0)
			return v;
		else
			return -v;
	}

	/**
	 * 
	 * アニメーションの取得
	 * 
	 * @return LAppAnimation（マネージャがない場合はnull）
	 */
	private LAppAnimation getAnimation() {
		return (live2DMgr == null) ? null : live2DMgr.getAnimation();
	}

	/**
	 * 移動量の登録
	 */
	public void setCurAccel(float a1, float a2, float a3) {
		dst_acceleration_x = a1;
		dst_acceleration_y = a2;
		dst_acceleration_z = a3;

		float move = fabs(dst_acceleration_x - last_dst_acceleration_x)
				+ fabs(dst_acceleration_y - last_dst_acceleration_y)
				+ fabs(dst_acceleration_z - last_dst_acceleration_z);

		float f = 0.7f;
		lastMove = lastMove * f + move * (1 - f);

		last_dst_acceleration_x = dst_acceleration_x;
		last_dst_acceleration_y = dst_acceleration_y;
		last_dst_acceleration_z = dst_acceleration_z;

		// 一定以上の揺れでシェイクイベントを通知する
		if (lastMove > 1.5f) {
			LAppAnimation anim = getAnimation();
			if (anim != null)
				anim.shakeEvent();

			lastMove = 0;
		}
	}

	/**
	 * Caps each frame's step toward the target, so moving one axis from 0 to 1 takes 25 frames.
	 */
	final private float MAX_ACCEL_D = 0.04f; // 1回の更新での加速度の最大変化量

	void updateAccel() {
		float dx = dst_acceleration_x - acceleration_x;
		float dy = dst_acceleration_y - acceleration_y;
		float dz = dst_acceleration_z - acceleration_z;

		if (dx > MAX_ACCEL_D)
			dx = MAX_ACCEL_D;
		if (dx < -MAX_ACCEL_D)
			dx = -MAX_ACCEL_D;

		if (dy > MAX_ACCEL_D)
			dy = MAX_ACCEL_D;
		if (dy < -MAX_ACCEL_D)
			dy = -MAX_ACCEL_D;

		if (dz > MAX_ACCEL_D)
			dz = MAX_ACCEL_D;
		if (dz < -MAX_ACCEL_D)
			dz = -MAX_ACCEL_D;

		acceleration_x += dx;
		acceleration_y += dy;
		acceleration_z += dz;

		// The blend weight grows with frame time: 16.7 ms gives 0.2, and 50 ms gives 0.6, which is
		// capped to 0.5; the first call, with lastTimeMSec at -1, also hits the cap.
		long time = UtSystem.getUserTimeMSec();
		long timeDiff = time - lastTimeMSec;
		lastTimeMSec = time;

		float rate = 0.2f * timeDiff * 60f / 1000f; // 60FPSなら0.2

		if (rate > 0.5f) // 0.5以上にはしない
			rate = 0.5f;

		accel[0] = acceleration_x * rate + accel[0] * (1 - rate);
		accel[1] = acceleration_y * rate + accel[1] * (1 - rate);
		accel[2] = acceleration_z * rate + accel[2] * (1 - rate);
	}

	private int fps = 60;

	private boolean ctrlFps = false;

	@Override
	// GL context
	public void onDrawFrame(GL10 gl) {

		// FPS制御
		if (isCtrlFps()) {
			// Whole milliseconds: 30 fps gives 33 ms, so a frame 20 ms after startTime sleeps 13
			// ms; startTime starts at 0, so the first frame never sleeps.
			int interval = 1000 / fps;
			try {
				endTime = System.currentTimeMillis();
				long dt = endTime - startTime;
				if (dt < interval) {
					Thread.sleep(interval - dt);
				}
				startTime = System.currentTimeMillis();
			} catch (InterruptedException e) {
				throw new Error(); // inner error
			}
		}

		if (logicalW <= 0 || logicalH <= 0)
			return;

		// repeat 60
		if ((renderCount++) % 60 == 0) {
			// Only frames 0, 60, 120 and so on reset viewport, projection and clear colour, so a
			// new clear colour shows at the next such frame; onSurfaceChanged zeroes renderCount
			// so a new size applies at once.
			gl.glViewport(0, 0, backingWidth, backingHeight);

			// Projection
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(visibleRect.x, visibleRect.getRight(),
					visibleRect.getBottom(), visibleRect.y, 0.5f, -0.5f);

			// ModelView
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			gl.glClearColor(clearColorR, clearColorG, clearColorB, clearColorA);
		}

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		renderMain(gl);

	}

	void renderMain(GL10 gl) {
		gl.glEnable(GL10.GL_BLEND);

		gl.glDisable(GL10.GL_DEPTH_TEST);

		// Adds the source colour unscaled and scales the destination by one minus source alpha,
		// the blend for premultiplied-alpha textures.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glColor4f(1, 1, 1, 1);

		gl.glDisable(GL10.GL_CULL_FACE);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// 有効化
		gl.glEnable(GL10.GL_TEXTURE_2D);

		// BackBuffer
		{
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

			// 背景画像が変更されていれば読み込み直す
			if (backImageUpdated) {
				// Loading waits for this point because texture calls need the GL thread's context;
				// the flag is cleared even when loading throws, so a failing path is not retried
				// every frame.
				if (backImage > 0)
					gl.glDeleteTextures(1, new int[] { backImage }, 0);

				try {
					backImage = UtOpenGL.loadTexture(gl, view.getContext(),
							backImagePath, true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				backImageUpdated = false;
			}

			// Background(0番)
			touchManager.transform(gl);

			// touchManager.transform has just put zoom and pan on the modelview matrix; the
			// background's push and pop return to that state, so the model is drawn under it too.
			// updateAccel runs once per frame here.
			updateAccel();

			// ・画面の見えるサイズをlogicalW,logicalHとする
			// ・LIVE2Dの左右の画面の通常のずれをACCEL_PIXとする。これは画面縦スクしても変わらない
			// logicalWがACCEL_PIXの・画面通常のずれだけ、振れるようにする。
			final float ACCEL_PIX = logicalW / 6f;

			// At the 900 width this is 150 units, so an accel of 1 shifts the background 150 units
			// along x and 120 along y after the 0.8 factor.
			gl.glPushMatrix();
			{
				final float SCALE_X = 1.0f;
				final float SCALE_Y = 0.8f; // 0.8くらい？

				// SCROLL_XY including RESPECT,scaleX,Y
				gl.glTranslatef(-SCALE_X * ACCEL_PIX * accel[0], SCALE_Y
						* ACCEL_PIX * accel[1], 0);

				// With the 0..1 rect that backGroundSelect sets, the background spans x -640 to
				// 1560 and y -190 to 2010 before that shift.
				gl.glTranslatef(-640, -190, 0);
				gl.glScalef(2200f, 2200f, 1f);

				{

					//切られている部分はsx,sy,swidth,sheightに指定した数字。
					UtOpenGL.drawImage(gl, backImage, backDstR.x, backDstR.y,
							backDstR.width, backDstR.height, backSrcR.x, backSrcR.y,
							backSrcR.width, backSrcR.height);
                    
				}
			}

			gl.glPopMatrix();

		}

		// 最終描画
		gl.glPushMatrix();
		{
			try {
				// Nothing is drawn while the manager reports an update or the model is
				// uninitialised; exceptions are printed and swallowed so they do not leave
				// onDrawFrame.
				LAppModel appModel = live2DMgr.getModel(gl);
				if (appModel != null && !live2DMgr.isModelUpdating()) // 変更中はfalseになる
				{
					if (appModel.isModelInitialized()) // モデル初期化されている
					{
						appModel.setAccelerationValue(accel);

						try {
							appModel.drawModel(gl);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		gl.glPopMatrix();

	}

	/**
	 * 
	 * 画面サイズ変更時に呼ばれる
	 * 
	 * @param gl
	 *            GL contex
	 * @param width
	 *            Xサイズ
	 * @param height
	 *            Yサイズ
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Example: 1080x1920 gives logicalH 900*1920/1080 = 1600 and visibleRect (190, 0, 900,
		// 1600); the bounds add 300 on each side and 100 to the height, giving (-110, 0, 1500,
		// 1700).
		backingWidth = width;
		backingHeight = height;

		logicalW = 900;// logicalWは横スクロール的な画面。
		logicalH = logicalW * backingHeight / backingWidth;// logicalHは画面の縦横比から決める。

		float marginW = (1280 - logicalW) * 0.5f;
		visibleRect.x = (int) marginW;
		visibleRect.y = 0;
		visibleRect.width = (int) logicalW;
		visibleRect.height = (int) logicalH;

		LDRectF boundsRect = new LDRectF();
		int MW = 300;
		boundsRect.x = visibleRect.x - MW;
		boundsRect.y = visibleRect.y;
		boundsRect.width = visibleRect.width + MW * 2;
		boundsRect.height = visibleRect.height + 100;

		touchManager.setVisibleRect(visibleRect);
		touchManager.setBoundsRect(boundsRect);

		renderCount = 0;

	}

	/**
	 * Only records the chosen background path; the texture loads once a GL context exists.
	 */
	public LAppRenderer(LAppLive2DManager live2DMgr, LAppGLView view) {
		this.live2DMgr = live2DMgr;
		this.view = view;

		backGroundSelect(MainActivity.getSelectedBG());

	}

	/**
	 * 
	 * GL contex初期化
	 * 
	 * @param gl
	 *            GL contex
	 * @param config
	 *            config
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		this.gl = gl;
		// A new context holds none of the old textures: the background loads again on the next frame.
		backImageUpdated = true;
	}

	/**
	 * 
	 * 背景画像をセット
	 * 
	 * @param filepath
	 *            ファイルパス（拡張子なし、nullの場合は既定の画像）
	 * @param sx
	 *            テクスチャ領域のX
	 * @param sy
	 *            テクスチャ領域のY
	 * @param swidth
	 *            テクスチャ領域のWIDTH
	 * @param sheight
	 *            テクスチャ領域のHEIGHT
	 * @param dx
	 *            表示領域のX（未使用）
	 * @param dy
	 *            表示領域のY（未使用）
	 * @param dwidth
	 *            表示領域のWIDTH（未使用）
	 * @param dheight
	 *            表示領域のHEIGHT（未使用）
	 * @return 常にtrue
	 */
	public boolean setBackgroundImage(String filepath, float sx, float sy,
			float swidth, float sheight, // テクスチャ画像の領域指定（左上原点）
			float dx, float dy, float dwidth, float dheight // 表示領域の指定
	) {
		backSrcR.x = sx;
		backSrcR.y = sy;
		backSrcR.width = swidth;
		backSrcR.height = sheight;

		// 表示領域にもテクスチャ領域と同じ値を使う
		backDstR.x = sx;
		backDstR.y = sy;
		backDstR.width = swidth;
		backDstR.height = sheight;

		if (filepath == null) {
			filepath = "back_ground/android_miraiclock3_spring.png";

		} else {
			filepath = filepath + ".png";
		}

		backImagePath = filepath;

		backImageUpdated = true;

		return true;
	}

	long startTime = 0;

	/**
	 * 
	 * 
	 * Screen座標をLogical座標に変換
	 * 
	 * @param viewPt
	 *            Screen座標
	 */
	public void viewToLogical(LDPointF viewPt) {
		// Example with that surface: view (540, 960) becomes (190 + 540*900/1080, 960*1600/1920) =
		// (640, 800).
		viewPt.x = visibleRect.x + viewPt.x * visibleRect.width / backingWidth;
		viewPt.y = visibleRect.y + viewPt.y * visibleRect.height / backingHeight;
	}

	/**
	 * 
	 * スクリーン座標をモデル座標に変換
	 * 
	 * @param viewPt
	 *            Screen座標
	 */
	public void viewToModel(LDPointF viewPt) {
		viewToLogical(viewPt);
		touchManager.invertTransformPt(viewPt, viewPt);
	}

	/**
	 * 
	 * スクリーンのスケール
	 * 
	 * @return Screen座標からLogical座標への倍率
	 */
	public float getScaleViewToLogical() {
		// 900 logical units over 1080 pixels gives about 0.833; LAppGLView scales pinch pan deltas
		// by it.
		return (float) (visibleRect.width) / (backingWidth);
	}

	public void setGlView(LAppGLView view) {
		this.view = view;
	}

	/**
	 * FPS制御を有効にする
	 */
	public void enableCtrlFps() {
		ctrlFps = true;
	}

	/**
	 * FPS制御を無効にする
	 */
	public void disableCtrlFps() {
		ctrlFps = false;
	}

	/**
	 * FPS制御中か否か
	 * 
	 * @return trueの場合、FPS制御中
	 */
	public boolean isCtrlFps() {
		return ctrlFps;
	}

	/**
	 * FPS設置
	 * 
	 * @param fps
	 *            1以上のFPS（それ以外は無視）
	 */
	public void setFPS(int fps) {
		if (fps > 0) {
			this.fps = fps;
		}
	}

	private float clearColorA = 1, clearColorR = 1, clearColorG = 1,
			clearColorB = 1;

	/**
	 * クリアカラーを設定する
	 * 
	 * @param argb
	 *            ARGBのカラー
	 */
	public void setClearColor(int argb) {
		// Each byte becomes a 0..1 float: 0x80FF0000 gives alpha about 0.502, red 1, green and
		// blue 0; the default is opaque white.
		clearColorA = ((argb >> 24) & 0xFF) / 255f;
		clearColorR = ((argb >> 16) & 0xFF) / 255f;
		clearColorG = ((argb >> 8) & 0xFF) / 255f;
		clearColorB = ((argb >> 0) & 0xFF) / 255f;
	}
}
