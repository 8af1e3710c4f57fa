package jp.pritelin.mirai.live2d.util;

import javax.microedition.khronos.opengles.GL10;

import jp.pritelin.mirai.live2d.LAppDefine;
import jp.live2d.type.LDPointF;
import jp.live2d.type.LDRect;
import jp.live2d.type.LDRectF;

/**
 * The view's zoom and pan: a point p of the model is shown at p * scale + offset, in logical
 * coordinates. The scale stays between VIEW_MIN_SCALE and VIEW_MAX_SCALE, and the shown bounds
 * rectangle always covers the visible rectangle.
 */
public class TouchManager {
	private float scale = 1;
	private float offsetX = 0;
	private float offsetY = 0;
	private LDRect visibleRect = new LDRect();
	private LDRectF boundsRect = new LDRectF();

	public void setVisibleRect(LDRect visibleRect) {
		this.visibleRect = visibleRect;
	}

	public void setBoundsRect(LDRectF boundsRect) {
		this.boundsRect = boundsRect;
	}

	public float getScale() {
		return scale;
	}

	public float getMaxScale() {
		return LAppDefine.VIEW_MAX_SCALE;
	}

	/**
	 * Pans by (dx, dy) and zooms by the factor s about the logical point (cx, cy).
	 */
	public void changeView(float dx, float dy, float cx, float cy, float s) {
		float newScale = Math.max(LAppDefine.VIEW_MIN_SCALE, Math.min(LAppDefine.VIEW_MAX_SCALE, scale * s));
		float zoom = newScale / scale;
		offsetX = (offsetX - cx) * zoom + cx + dx;
		offsetY = (offsetY - cy) * zoom + cy + dy;
		scale = newScale;

		offsetX = keepCovering(offsetX, visibleRect.x, visibleRect.getRight(), boundsRect.x, boundsRect.getRight());
		offsetY = keepCovering(offsetY, visibleRect.y, visibleRect.getBottom(), boundsRect.y, boundsRect.getBottom());
	}

	/**
	 * Clamps the offset on one axis so that the shown bounds [boundsMin, boundsMax] cover the
	 * visible [visibleMin, visibleMax]; bounds too small to cover are centred instead.
	 */
	private float keepCovering(float offset, float visibleMin, float visibleMax, float boundsMin, float boundsMax) {
		float highest = visibleMin - boundsMin * scale;
		float lowest = visibleMax - boundsMax * scale;
		if (lowest > highest) return (lowest + highest) / 2;
		return Math.max(lowest, Math.min(highest, offset));
	}

	public void transform(GL10 gl) {
		gl.glTranslatef(offsetX, offsetY, 0);
		gl.glScalef(scale, scale, 1);
	}

	/**
	 * Maps a shown point back to the model's coordinates; src and dst may be the same point.
	 */
	public void invertTransformPt(LDPointF src, LDPointF dst) {
		dst.x = (src.x - offsetX) / scale;
		dst.y = (src.y - offsetY) / scale;
	}
}
