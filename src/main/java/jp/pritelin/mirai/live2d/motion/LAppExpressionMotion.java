package jp.pritelin.mirai.live2d.motion;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import jp.pritelin.mirai.live2d.LAppLive2DManager;
import jp.live2d.ALive2DModel;
import jp.live2d.motion.AMotion;
import jp.live2d.util.UtFile;

/**
 * An expression: parameter values set on the model until another expression replaces it.
 */
public class LAppExpressionMotion extends AMotion {
	private final HashMap<String, Float> params = new HashMap<String, Float>();

	/**
	 * Reads dir/file, a JSON object that maps each expression's ID to its parameters and values.
	 * A missing or broken file gives no expressions.
	 */
	public static HashMap<String, LAppExpressionMotion> loadExpressionJson(LAppLive2DManager mgr, String dir, String file) {
		HashMap<String, LAppExpressionMotion> expressions = new HashMap<String, LAppExpressionMotion>();
		try {
			InputStream in = mgr.getFileManager().open_resource(dir + "/" + file);
			JSONObject json = new JSONObject(new String(UtFile.load(in), "UTF-8"));
			for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
				String id = ids.next();
				JSONObject values = json.getJSONObject(id);
				LAppExpressionMotion expression = new LAppExpressionMotion();
				for (Iterator<String> names = values.keys(); names.hasNext(); ) {
					String name = names.next();
					expression.params.put(name, (float) values.getDouble(name));
				}
				expressions.put(id, expression);
			}
		} catch (Exception e) {
			e.printStackTrace();
			expressions.clear();
		}
		return expressions;
	}

	@Override
	protected long getDurationMSec() {
		return -1;
	}

	@Override
	protected void updateParam(ALive2DModel model, long elapsedMSec, float weight) {
		for (String name : params.keySet()) {
			float current = model.getParamFloat(name);
			model.setParamFloat(name, current + (params.get(name) - current) * weight);
		}
	}
}
