package jp.pritelin.mirai.live2d;

/**
 * Constants of the character's view.
 */
public interface LAppDefine {
	/** The view's zoom stays between these scales. */
	float VIEW_MIN_SCALE = 1.0f;
	float VIEW_MAX_SCALE = 2.0f;
}
