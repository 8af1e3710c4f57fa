/*
 * Stand-in for the Live2D SDK's model class, which no package registry serves. A plain store of
 * named parameters and part opacities, with only the members the app calls. It draws nothing itself.
 */
package jp.live2d;

import java.util.HashMap;
import java.util.Map;

public abstract class ALive2DModel {
	/** Parameters come into being when first set; an unset parameter reads 0. */
	protected final Map<String, Float> params = new HashMap<String, Float>();
	/** Only the parts that the model file declares hold an opacity. */
	protected final Map<String, Float> parts = new HashMap<String, Float>();
	private Map<String, Float> savedParams = null;

	public void setParamFloat(String id, float value) {
		params.put(id, value);
	}

	public float getParamFloat(String id) {
		Float value = params.get(id);
		return (value == null) ? 0 : value;
	}

	public void addToParamFloat(String id, float value, float weight) {
		setParamFloat(id, getParamFloat(id) + value * weight);
	}

	public void setPartsOpacity(String id, float opacity) {
		if (parts.containsKey(id)) parts.put(id, opacity);
	}

	public float getPartsOpacity(String id) {
		Float opacity = parts.get(id);
		return (opacity == null) ? 0 : opacity;
	}

	public void saveParam() {
		savedParams = new HashMap<String, Float>(params);
	}

	public void loadParam() {
		if (savedParams != null) {
			params.clear();
			params.putAll(savedParams);
		}
	}

	public abstract void update();

	public abstract void draw();
}
