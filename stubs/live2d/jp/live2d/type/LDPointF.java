/*
 * Stand-in for the Live2D SDK's point type, which no package registry serves.
 */
package jp.live2d.type;

public class LDPointF {
	public float x;
	public float y;

	public LDPointF() {
	}

	public LDPointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
