package jp.pritelin.mirai.live2d.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the app's assets: the models, textures, motions and expressions.
 */
public class FileManager {
	private final Context context;

	public FileManager(Context context) {
		this.context = context;
	}

	public InputStream open_resource(String path) throws IOException {
		return context.getAssets().open(path);
	}
}
