/*
 * Stand-in for the Live2D SDK's OpenGL helper, which no package registry serves. Textures are
 * decoded with BitmapFactory and uploaded through the given GL10, so a missing or broken image fails
 * as on a phone; drawImage issues one textured quad.
 */
package jp.live2d.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class UtOpenGL {

	public static int loadTexture(GL10 gl, Context context, String path, boolean mipmap) throws IOException {
		InputStream in = context.getAssets().open(path);
		try {
			return loadTexture(gl, in, mipmap);
		} finally {
			in.close();
		}
	}

	public static int loadTexture(GL10 gl, InputStream in, boolean mipmap) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		if (bitmap == null) throw new IOException("not an image");

		int[] name = new int[1];
		gl.glGenTextures(1, name, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, name[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				mipmap ? GL10.GL_LINEAR_MIPMAP_LINEAR : GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(pixels);
		pixels.position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
		bitmap.recycle();
		return name[0];
	}

	public static void drawImage(GL10 gl, int texture, float x, float y, float w, float h,
			float sx, float sy, float sw, float sh) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floats(x, y, x + w, y, x + w, y + h, x, y + h));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floats(sx, sy, sx + sw, sy, sx + sw, sy + sh, sx, sy + sh));
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
	}

	private static FloatBuffer floats(float... values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
