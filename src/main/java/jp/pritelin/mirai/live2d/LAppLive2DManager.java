package jp.pritelin.mirai.live2d;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

import jp.pritelin.mirai.live2d.model.LAppModel;
import jp.pritelin.mirai.live2d.motion.LAppAnimation;
import jp.pritelin.mirai.live2d.util.FileManager;
import jp.pritelin.mirai.live2d.view.LAppGLView;

/**
 * Owns the character: its model, built on the first frame in the stored clothes, and the main
 * screen's view. Textures live in one GL context only, so a frame drawn with another GL (the camera
 * screen's view, or the main view's new context after a pause) builds the model again on that GL.
 */
public class LAppLive2DManager {
	private final FileManager fileManager;
	private final LAppGLView glView;
	private volatile LAppModel model;
	private GL10 modelGL;
	private volatile boolean modelUpdating = false;

	public LAppLive2DManager(Context context) {
		fileManager = new FileManager(context);
		glView = new LAppGLView(this, context);
	}

	public FileManager getFileManager() {
		return fileManager;
	}

	public LAppGLView getGlView() {
		return glView;
	}

	public synchronized LAppModel getModel(GL10 gl) throws Exception {
		if (model == null || gl != modelGL) {
			LAppModel newModel = new LAppModel(this);
			newModel.setupAnimation(this);
			newModel.setupModel(this, gl);
			model = newModel;
			modelGL = gl;
		}
		return model;
	}

	public LAppAnimation getAnimation() {
		LAppModel current = model;
		return (current == null) ? null : current.getAnimation();
	}

	/** Rebuilds the model in the stored clothes; the renderers skip drawing meanwhile. */
	public synchronized void changeModel(GL10 gl) throws Exception {
		modelUpdating = true;
		try {
			model = null;
			getModel(gl);
		} finally {
			modelUpdating = false;
		}
	}

	public boolean isModelUpdating() {
		return modelUpdating;
	}
}
