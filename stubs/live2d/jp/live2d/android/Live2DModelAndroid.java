/*
 * Stand-in for the Live2D SDK's Android model, which no package registry serves. The model file is
 * a plain properties text: "parts" lists the model's part IDs, comma-separated. Drawing issues one
 * textured quad per texture over the model's canvas through the GL10 it is given.
 */
package jp.live2d.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.ALive2DModel;

public class Live2DModelAndroid extends ALive2DModel {
	static final float CANVAS_SIZE = 1280;

	private final int[] textures = new int[16];
	private GL10 gl;

	public static Live2DModelAndroid loadModel(InputStream in) throws IOException {
		Properties file = new Properties();
		file.load(in);
		String partIDs = file.getProperty("parts");
		if (partIDs == null) throw new IOException("not a model file");

		Live2DModelAndroid model = new Live2DModelAndroid();
		for (String id : partIDs.split(",")) {
			model.parts.put(id.trim(), 1f);
		}
		return model;
	}

	public void setTexture(int no, int textureName) {
		textures[no] = textureName;
	}

	public void setGL(GL10 gl) {
		this.gl = gl;
	}

	@Override
	public void update() {
	}

	@Override
	public void draw() {
		for (int texture : textures) {
			if (texture > 0) {
				UtOpenGL.drawImage(gl, texture, 0, 0, CANVAS_SIZE, CANVAS_SIZE, 0, 0, 1, 1);
			}
		}
	}
}
