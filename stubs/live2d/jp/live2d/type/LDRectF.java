/*
 * Stand-in for the Live2D SDK's float rectangle, which no package registry serves.
 */
package jp.live2d.type;

public class LDRectF {
	public float x;
	public float y;
	public float width;
	public float height;

	public LDRectF() {
	}

	public LDRectF(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public float getRight() {
		return x + width;
	}

	public float getBottom() {
		return y + height;
	}
}
