/*
 * Stand-in for the Live2D SDK's keyframe motion, which no package registry serves. The motion file
 * format is not rebuilt: loadMotion refuses every file, so the app falls back to an empty motion,
 * which ends as soon as it starts.
 */
package jp.live2d.motion;

import java.io.IOException;

import jp.live2d.ALive2DModel;

public class Live2DMotion extends AMotion {

	public static Live2DMotion loadMotion(byte[] buf) throws IOException {
		throw new IOException("the motion file format is not rebuilt in this stand-in");
	}

	/** Starts the motion again from its beginning; an empty motion holds no playback state. */
	public void reinit() {
	}

	@Override
	protected long getDurationMSec() {
		return 0;
	}

	@Override
	protected void updateParam(ALive2DModel model, long elapsedMSec, float weight) {
	}
}
