/*
 * Stand-in for the Live2D SDK's motion queue, which no package registry serves. A started motion
 * fades in over its fade-in time; the motions it replaces fade out over theirs and are then dropped.
 */
package jp.live2d.motion;

import java.util.ArrayList;
import java.util.Iterator;

import jp.live2d.ALive2DModel;
import jp.live2d.util.UtSystem;

public class MotionQueueManager {
	private static class Entry {
		final AMotion motion;
		final long startMSec;
		long endMSec;

		Entry(AMotion motion, long startMSec) {
			this.motion = motion;
			this.startMSec = startMSec;
			long duration = motion.getDurationMSec();
			endMSec = (duration < 0) ? Long.MAX_VALUE : startMSec + duration;
		}
	}

	private final ArrayList<Entry> entries = new ArrayList<Entry>();

	public void startMotion(AMotion motion, boolean autoDelete) {
		long now = UtSystem.getUserTimeMSec();
		for (Entry entry : entries) {
			entry.endMSec = Math.min(entry.endMSec, now + entry.motion.fadeOutMSec);
		}
		entries.add(new Entry(motion, now));
	}

	public boolean isFinished() {
		removeFinished(UtSystem.getUserTimeMSec());
		return entries.isEmpty();
	}

	/** Applies the playing motions; false when none is playing. */
	public boolean updateParam(ALive2DModel model) {
		long now = UtSystem.getUserTimeMSec();
		removeFinished(now);
		for (Entry entry : entries) {
			long elapsed = now - entry.startMSec;
			float weight = fade(elapsed, entry.motion.fadeInMSec) * fade(entry.endMSec - now, entry.motion.fadeOutMSec);
			entry.motion.updateParam(model, elapsed, weight);
		}
		return !entries.isEmpty();
	}

	private static float fade(long msec, int fadeMSec) {
		return (fadeMSec <= 0 || msec >= fadeMSec) ? 1 : (float) msec / fadeMSec;
	}

	private void removeFinished(long now) {
		for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
			if (now >= it.next().endMSec) it.remove();
		}
	}
}
