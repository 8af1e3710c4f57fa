/*
 * Stand-in for the Live2D SDK's hair physics, which no package registry serves. A damped pendulum:
 * the source parameters move its pivot (SRC_TO_X) and tilt its gravity (SRC_TO_G_ANGLE, degrees);
 * its swing in degrees is added to the target parameters.
 */
package jp.live2d.physics;

import java.util.ArrayList;

import jp.live2d.ALive2DModel;

public class PhysicsHair {
	public enum Src { SRC_TO_X, SRC_TO_G_ANGLE }

	public enum Target { TARGET_FROM_ANGLE }

	private static class Param {
		final Enum<?> type;
		final String id;
		final float scale;
		final float weight;

		Param(Enum<?> type, String id, float scale, float weight) {
			this.type = type;
			this.id = id;
			this.scale = scale;
			this.weight = weight;
		}
	}

	static final float GRAVITY = 9.8f;

	private final ArrayList<Param> sources = new ArrayList<Param>();
	private final ArrayList<Param> targets = new ArrayList<Param>();
	private float length = 0.2f;
	private float airResistance = 0.5f;
	private float mass = 0.1f;

	private float angle = 0;
	private float angularVelocity = 0;
	private float pivotX = 0;
	private float pivotVelocity = 0;
	private long lastTimeMSec = -1;

	public void setup(float length, float airResistance, float mass) {
		this.length = length;
		this.airResistance = airResistance;
		this.mass = mass;
	}

	public void addSrcParam(Src type, String id, float scale, float weight) {
		sources.add(new Param(type, id, scale, weight));
	}

	public void addTargetParam(Target type, String id, float scale, float weight) {
		targets.add(new Param(type, id, scale, weight));
	}

	public void update(ALive2DModel model, long timeMSec) {
		float x = 0;
		float gravityAngle = 0;
		for (Param src : sources) {
			float v = model.getParamFloat(src.id) * src.scale * src.weight;
			if (src.type == Src.SRC_TO_X) x += v;
			else gravityAngle += (float) Math.toRadians(v);
		}

		float dt = (lastTimeMSec < 0) ? 0 : (timeMSec - lastTimeMSec) / 1000f;
		lastTimeMSec = timeMSec;
		if (dt > 0 && dt < 0.5f) {
			float velocity = (x - pivotX) / dt;
			float pivotAccel = (velocity - pivotVelocity) / dt;
			pivotVelocity = velocity;

			float angularAccel = -GRAVITY / length * (float) Math.sin(angle - gravityAngle)
					- pivotAccel / length * (float) Math.cos(angle)
					- airResistance / mass * angularVelocity;
			angularVelocity += angularAccel * dt;
			angle += angularVelocity * dt;
		}
		pivotX = x;

		for (Param target : targets) {
			model.addToParamFloat(target.id, (float) Math.toDegrees(angle) * target.scale, target.weight);
		}
	}
}
