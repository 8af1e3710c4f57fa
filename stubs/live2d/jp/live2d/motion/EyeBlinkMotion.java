/*
 * Stand-in for the Live2D SDK's automatic blink, which no package registry serves. Every interval
 * the eyes close and open again over CLOSING_MSEC each way.
 */
package jp.live2d.motion;

import jp.live2d.ALive2DModel;
import jp.live2d.util.UtSystem;

public class EyeBlinkMotion {
	static final int CLOSING_MSEC = 100;

	private int intervalMSec = 4000;
	private long nextBlinkMSec = 0;

	public void setInterval(int msec) {
		intervalMSec = msec;
		nextBlinkMSec = Math.min(nextBlinkMSec, UtSystem.getUserTimeMSec() + msec);
	}

	public void setParam(ALive2DModel model) {
		long now = UtSystem.getUserTimeMSec();
		if (nextBlinkMSec == 0) nextBlinkMSec = now + intervalMSec;

		float open = 1;
		long sinceBlink = now - nextBlinkMSec;
		if (sinceBlink >= 2 * CLOSING_MSEC) {
			nextBlinkMSec = now + intervalMSec;
		} else if (sinceBlink >= 0) {
			open = Math.abs(sinceBlink - CLOSING_MSEC) / (float) CLOSING_MSEC;
		}
		model.setParamFloat("PARAM_EYE_L_OPEN", open);
		model.setParamFloat("PARAM_EYE_R_OPEN", open);
	}
}
