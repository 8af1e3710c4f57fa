/*
 * Loads a Live2D character model and its four textures from packaged resources, picking the
 * uniform or swimsuit set from a stored preference, and draws it each frame under a fixed
 * translate and scale. setupModel must run with a GL context before drawing; drawModel_core
 * returns early while no model is loaded. Each frame applies animation parameters, adds tilt
 * offsets when acceleration values are set, fades between two right-arm parts over elapsed time,
 * mirrors their opacity onto swimsuit parts, then updates and draws. The static frame clock is
 * shared by all instances and reset by setupModel.
 */
package jp.pritelin.mirai.live2d.model;

import android.util.Log;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import jp.pritelin.mirai.live2d.LAppLive2DManager;
import jp.pritelin.mirai.live2d.motion.LAppAnimation;
import jp.pritelin.mirai.util.PreferencesManager;
import jp.pritelin.mirai.view.MainActivity;
import jp.live2d.ALive2DModel;
import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.android.UtOpenGL;
import jp.live2d.util.UtSystem;

public class LAppModel{

	Live2DModelAndroid live2DModel;
	transient LAppLive2DManager live2DManager;
	/**
	 * Time of the previous frame in milliseconds; zero means no previous frame, which makes the
	 * next frame's elapsed time zero.
	 */
	private static long lastTime = 0;

	/**
	 * Kept by reference from setAccelerationValue; only indices 0 and 1 are read, and null turns
	 * the tilt offsets off.
	 */
	transient float[] accel = null;
	transient boolean modelInitialized = false;
	LAppAnimation live2dAnimation;


	//********************************************************
	// コンストラクター・初期化
	//********************************************************
	public LAppModel (LAppLive2DManager mgr) {
		live2DModel     = null;
		accel           = null;
		live2dAnimation = null;
		live2DManager   = mgr;
	}

	//==================================================================
	//  LAppModel.setupModel();
	//  処理 : 表示モデルの初期化
	//		テクスチャの読み込み
	//==================================================================
	public void setupModel(LAppLive2DManager mgr ,GL10 gl) throws Exception
	{
		if( mgr != null ) {
			// The model and textures load only once; later calls skip loading but still re-run
			// parameter setup and the arm visibility reset.
			if( live2DModel == null ) {
				//----------- Live2Dモデルを読み込みます -----------
				Log.d("" , "isUniform = " + PreferencesManager.getSelectModel(MainActivity.getSharedPreferences()) );
				if ( PreferencesManager.getSelectModel(MainActivity.getSharedPreferences()) ) {
					String MODEL_FILE = "mirai_uniform/mirai_UNIFORM.moc";
					String[] tex      = {
							"mirai_UNIFORM.1024/texture_00.png",
							"mirai_UNIFORM.1024/texture_01.png",
							"mirai_UNIFORM.1024/texture_02.png",
							"mirai_UNIFORM.1024/texture_03.png"
					};

					// Resources are opened through the manager given to the constructor, not the
					// mgr argument, which here only gates the whole setup.
					InputStream in = live2DManager.getFileManager().open_resource(MODEL_FILE);
					live2DModel = Live2DModelAndroid.loadModel(in);
					in.close();

					for (int j = 0; j < tex.length; j++) {
						InputStream tin = live2DManager.getFileManager().open_resource("mirai_uniform/" + tex[j]);
						// Texture slot j follows the array order, so texture_00 goes to slot 0 and
						// so on.
						int texNo = UtOpenGL.loadTexture(gl, tin, true);
						tin.close();
						live2DModel.setTexture(j, texNo);
					}
				} else {
					String MODEL_FILE = "mirai_swimsuit/mirai_SWIMSUIT.moc";
					//読み込むテクスチャファイル名
					String[] tex = {
							"mirai_SWIMSUIT.1024/texture_00.png",
							"mirai_SWIMSUIT.1024/texture_01.png",
							"mirai_SWIMSUIT.1024/texture_02.png",
							"mirai_SWIMSUIT.1024/texture_03.png"
					};

					InputStream in = live2DManager.getFileManager().open_resource(MODEL_FILE);
					live2DModel = Live2DModelAndroid.loadModel(in);
					in.close();

					for (int j = 0; j < tex.length; j++) {
						InputStream tin = live2DManager.getFileManager().open_resource("mirai_swimsuit/" + tex[j]);
						int texNo = UtOpenGL.loadTexture(gl, tin, true);
						tin.close();
						live2DModel.setTexture(j, texNo);
					}
				}
			}

			//モデルの表示パラメータの初期化
			if ( live2dAnimation != null ) live2dAnimation.initParam(live2DModel);

			String[] ARM_VISIBLE_R = {
					"VISIBLE:PARTS_01_ARM_R_01" ,
					"VISIBLE:PARTS_01_ARM_R_02" ,
					null
			};
			// The null entry ends the loop, so the 999 bound is never reached; the first arm part
			// gets VISIBLE 1 and the second 0, so ARM_R_01 starts shown.
			for (int i = 0; i < 999; i++) {
				String visibleID = ARM_VISIBLE_R[i];
				if (visibleID == null) break;
				live2DModel.setParamFloat(visibleID, (i == 0) ? 1 : 0);
			}

			// Forces the next frame's elapsed time to zero, so opacities snap to their VISIBLE
			// values instead of fading.
			lastTime = 0;
			modelInitialized = true;
		}

	}


	public void setupAnimation(LAppLive2DManager manager){
		// Works in either order with setupModel: whichever runs second applies initParam once both
		// the model and the animation exist.
		live2dAnimation = new LAppAnimation(manager);
		if ( live2DModel != null ) live2dAnimation.initParam(live2DModel);
	}

	//********************************************************
	//  LAppModel.drawModel();
	//  処理 : 表示モデルの描画
	//********************************************************

	public void drawModel(GL10 gl) throws Exception
	{
		// Push and pop keep the translate and scale from leaking into whatever the caller draws
		// next.
		gl.glPushMatrix();

		// 中央位置修正
		gl.glTranslatef(-120f,0f,0f);
		gl.glScalef(0.65f, 0.65f , 1f);

		// Live2D モデルを描画
		drawModel_core(gl);

		gl.glPopMatrix();
	}

	public void drawModel_core(GL10 gl) throws Exception
	{
		if (live2DModel == null) return ;

		//----------- ここから Live2D の処理 -----------
		//	モデルの状態を更新します。
		if ( live2dAnimation != null ) {
			live2dAnimation.updateParam(live2DModel);
		}

		// 加速度によるパラメータ変更
		if(accel != null){
			// With accel[0] = 0.1 the head angle X offset is 3 * 60 * 0.1 = 18, the body angle X
			// offset 6 and the base X offset -20, each added with weight 0.5.
			float rate_x = 3f;
			float rate = 0.5f;
			live2DModel.addToParamFloat("PARAM_ANGLE_X"     , rate_x * 60  *accel[0] ,rate );
			live2DModel.addToParamFloat("PARAM_ANGLE_Y"     , rate_x * 60  *accel[1] ,rate );

			live2DModel.addToParamFloat("PARAM_BODY_ANGLE_X"     , rate_x * 20  *accel[0] ,rate );

			live2DModel.addToParamFloat("PARAM_BASE_X", -200*accel[0],0.5f );
			live2DModel.addToParamFloat("PARAM_BASE_Y", -100*accel[1],0.5f );
		}

		String[] ARM_VISIBLE_R = {
				"VISIBLE:PARTS_01_ARM_R_01" ,
				"VISIBLE:PARTS_01_ARM_R_02" ,
				null
		};
		// 経過時間[sec]を取得
		long curTime = UtSystem.getTimeMSec() ;
		// For example lastTime 1000 and curTime 1016 give 0.016 seconds.
		float deltaTimeSec = (lastTime == 0) ? 0 : (float)(curTime - lastTime) / 1000f;
		lastTime = curTime;

		// 経過時間[sec]からパーツのOpacityを設定
		normalizePartsOpacityGroup(live2DModel, ARM_VISIBLE_R, deltaTimeSec);
		// 水着用パーツへ透過率をコピー
		copyOpacityOtherParts();

		// GLを設定
		live2DModel.setGL(gl);

		// Live2Dモデル更新
		live2DModel.update();


		// Live2Dモデルを描画する
		live2DModel.draw();

	}

	public boolean isModelInitialized(){ return modelInitialized; }

	public void setAccelerationValue(float[] accel){ this.accel = accel; }

	public LAppAnimation getAnimation(){ return live2dAnimation;}

	public ALive2DModel getModel(){ return live2DModel; }


	/**
	 * パラメータグループ内で表示中のパーツのOpacityをCHANGE_TIME_SEC秒で1に近づけ、
	 * それ以外のパーツのOpacityを表示中パーツのOpacityに応じて下げる。
	 * 経過時間が0の場合はVISIBLE値に従ってOpacityを0か1にする。
	 */
	public void normalizePartsOpacityGroup(Live2DModelAndroid myLive2DModel , String[] paramGroup , float deltaTimeSec ){
		if ( myLive2DModel == null ) return;
		{
			final float CHANGE_TIME_SEC = 0.5f;
			final float PHI = 0.5f;
			final float BACK_OPACITY = 0.15f;

			//Opacityを設定するメイン対象インデックス
			int visibleParts = -1;
			float visibleOpacity = 0f ;

			// With no elapsed time there is no fade: each part's opacity is set straight to 1 or 0
			// from its VISIBLE parameter.
			if ( deltaTimeSec == 0 ) {
				for (int i = 0; i < 999; i++) {
					final String partsVisibleID = paramGroup[i];
					if (partsVisibleID == null) break;
					// substring(8) removes the eight-character "VISIBLE:" prefix to get the part
					// ID.
					final String partsID = partsVisibleID.substring(8);//"VISIBLE:"を抜く

					final boolean isVisible = (myLive2DModel.getParamFloat(partsVisibleID) != 0);
					myLive2DModel.setPartsOpacity(partsID , (isVisible) ? 1f : 0f );
				}
				return ;
			}

			//現在選択されているパーツ配列の添え字。なければ１にする。
			// Visible値が0でないparts配列の添え字を探す。見つからなければ1にして、その場合Opacityは1にしておく。
			for( int i = 0 ; i < 999;i++ ){
				final String partsVisibleID = paramGroup[i];
				if (partsVisibleID == null) break;
				final boolean isVisible = (myLive2DModel.getParamFloat(partsVisibleID) != 0);

				// Selected の時
				if (isVisible) {
					// Only the first part with a nonzero VISIBLE value is used; a second visible
					// part stops the scan.
					if(visibleParts >= 0) break;
					visibleParts = i;


					final String partsID = partsVisibleID.substring(8);//"VISIBLE:"を抜く
					visibleOpacity = myLive2DModel.getPartsOpacity(partsID);
					// The shown part fades in over CHANGE_TIME_SEC: an elapsed 0.1 seconds adds
					// 0.2 opacity, capped at 1.
					visibleOpacity = visibleOpacity + (deltaTimeSec / CHANGE_TIME_SEC);
					if (visibleOpacity > 1) visibleOpacity = 1;
				}
			}

			// visible parts が無かった場合は1にして Opacityも1にしておく
			if(visibleParts < 0){
				// With no visible part, index 1 is treated as shown at full opacity; in the arm
				// group that is ARM_R_02.
				visibleParts = 1;
				visibleOpacity = 1f;
			}

			for( int i = 0 ; i < 999;i++ ){
				final String partsVisibleID = paramGroup[i];
				if (partsVisibleID == null) break;

				final String partsID = paramGroup[i].substring(8);//"VISIBLE:"を抜く

				// メイン対象のparts
				if (visibleParts == i) {
					myLive2DModel.setPartsOpacity(partsID, visibleOpacity);
				}
				// 非選択(vis==0)のものはOpacityをCHANGE_TIME_SEC秒以内にvisibleOpacityに従い設定する
				else {
					float opacity = myLive2DModel.getPartsOpacity(partsID);

					// Example: visibleOpacity 0.2 gives 0.8 here, backOpacity 0.8 * 0.8... no, (1
					// - 0.8) * (1 - 0.2) = 0.16 exceeds 0.15, so the cap becomes 1 - 0.15 / 0.8 =
					// 0.8125; visibleOpacity 0.8 gives 0.2, backOpacity 0.16, cap 1 - 0.15 / 0.2 =
					// 0.25.
					float nonVisibleOpacity = (visibleOpacity < PHI)
							? (PHI - 1f) * visibleOpacity / PHI + 1f
							: (1f - visibleOpacity) * PHI / (1f - PHI);

					// 背景下の透過率を算出(非選択のものだけ)
					float backOpacity = (1f - nonVisibleOpacity)
							* (1f - visibleOpacity);
					// 背景下の透過率が0.15よりも大きい時の対応
					if (backOpacity > BACK_OPACITY) {
						// 背景下の透過率が0.15になるOpacity値を算出
						nonVisibleOpacity = 1f - BACK_OPACITY
								/ (1f - visibleOpacity);
					}
					// 現在の Opacity が 補正後の nonVisibleOpacityより大きかったら補正する
					if(opacity > nonVisibleOpacity) opacity = nonVisibleOpacity;

					// Hidden parts are only ever lowered to the cap, never raised, so they fade
					// out as the shown part fades in.
					myLive2DModel.setPartsOpacity(partsID, opacity);
				}
			}
		}
	}

	public void 	copyOpacityOtherParts(){
		// Each swimsuit arm part copies the opacity of its matching arm part, so both sets fade
		// together after normalizePartsOpacityGroup has run.
		final float opacity_R_01 = live2DModel.getPartsOpacity("PARTS_01_ARM_R_01");
		live2DModel.setPartsOpacity("PARTS_01_ARM_R_01_SWIMSUIT", opacity_R_01);
		final float opacity_R_02 = live2DModel.getPartsOpacity("PARTS_01_ARM_R_02");
		live2DModel.setPartsOpacity("PARTS_01_ARM_R_02_SWIMSUIT", opacity_R_02);
	}
}
