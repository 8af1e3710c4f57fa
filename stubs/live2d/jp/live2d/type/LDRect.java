/*
 * Stand-in for the Live2D SDK's integer rectangle, which no package registry serves.
 */
package jp.live2d.type;

public class LDRect {
	public int x;
	public int y;
	public int width;
	public int height;

	public int getRight() {
		return x + width;
	}

	public int getBottom() {
		return y + height;
	}
}
