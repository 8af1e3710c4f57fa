/*
 * Stand-in for the Live2D SDK's clock, which no package registry serves: the system clock in ms.
 */
package jp.live2d.util;

public class UtSystem {

	public static long getTimeMSec() {
		return System.currentTimeMillis();
	}

	public static long getUserTimeMSec() {
		return System.currentTimeMillis();
	}
}
