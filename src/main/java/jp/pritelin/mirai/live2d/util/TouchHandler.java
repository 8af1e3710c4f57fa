package jp.pritelin.mirai.live2d.util;

import android.view.MotionEvent;

import java.util.ArrayList;

import jp.live2d.type.LDPointF;

/**
 * Tracks the fingers on the view in the order they went down, up to maxPoints of them. A finger's
 * point follows it only once it has moved at least slop pixels, so a resting finger's jitter does
 * not read as movement.
 */
public class TouchHandler {
	private static class Pointer {
		final int id;
		final LDPointF point;

		Pointer(int id, float x, float y) {
			this.id = id;
			this.point = new LDPointF(x, y);
		}
	}

	private final int maxPoints;
	private final float slop;
	private final ArrayList<Pointer> pointers = new ArrayList<Pointer>();

	public TouchHandler(int maxPoints, int slop) {
		this.maxPoints = maxPoints;
		this.slop = slop;
	}

	public void touchesBegan(MotionEvent event) {
		pointers.clear();
		touchesMoved(event);
	}

	/**
	 * Follows the event's fingers: new ones join while there is room, lifted ones leave.
	 */
	public void touchesMoved(MotionEvent event) {
		ArrayList<Pointer> current = new ArrayList<Pointer>();
		for (Pointer pointer : pointers) {
			int index = event.findPointerIndex(pointer.id);
			if (index < 0) continue;
			float x = event.getX(index);
			float y = event.getY(index);
			if (Math.hypot(x - pointer.point.x, y - pointer.point.y) >= slop) {
				pointer.point.x = x;
				pointer.point.y = y;
			}
			current.add(pointer);
		}
		for (int i = 0; i < event.getPointerCount() && current.size() < maxPoints; i++) {
			if (find(current, event.getPointerId(i)) == null) {
				current.add(new Pointer(event.getPointerId(i), event.getX(i), event.getY(i)));
			}
		}
		pointers.clear();
		pointers.addAll(current);
	}

	public void touchesEnded(MotionEvent event) {
		pointers.clear();
	}

	/**
	 * @return the i-th tracked finger's point, or null when fewer fingers are down
	 */
	public LDPointF getPoint(int i) {
		return (i < pointers.size()) ? pointers.get(i).point : null;
	}

	private static Pointer find(ArrayList<Pointer> list, int id) {
		for (Pointer pointer : list) {
			if (pointer.id == id) return pointer;
		}
		return null;
	}
}
