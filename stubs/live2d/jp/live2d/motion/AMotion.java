/*
 * Stand-in for the Live2D SDK's motion base class, which no package registry serves. A motion plays
 * out over time: MotionQueueManager calls updateParam with the time since it started and a weight
 * that its fade-in and fade-out give.
 */
package jp.live2d.motion;

import jp.live2d.ALive2DModel;

public abstract class AMotion {
	int fadeInMSec = 0;
	int fadeOutMSec = 0;

	public void setFadeIn(int msec) {
		fadeInMSec = msec;
	}

	public void setFadeOut(int msec) {
		fadeOutMSec = msec;
	}

	/** The motion's length in ms, or -1 when it lasts until another motion replaces it. */
	protected abstract long getDurationMSec();

	protected abstract void updateParam(ALive2DModel model, long elapsedMSec, float weight);
}
