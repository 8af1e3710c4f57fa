/*
 * Shows the Live2D scene in a GLSurfaceView and turns touches into model input. onTouchEvent sends
 * down, move and up actions to touchesBegan, touchesMoved and touchesEnded, and passes every event
 * to a GestureDetector that reports single and double taps. Each handler records the last touch
 * point in view pixels, has the renderer convert it to model coordinates, and forwards it to the
 * current LAppAnimation. Two-finger moves also pinch-zoom and pan through the renderer's
 * TouchManager.
 */
package jp.pritelin.mirai.live2d.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import jp.pritelin.mirai.live2d.LAppLive2DManager;
import jp.pritelin.mirai.live2d.motion.LAppAnimation;
import jp.pritelin.mirai.live2d.util.TouchHandler;
import jp.pritelin.mirai.live2d.util.TouchManager;
import jp.pritelin.mirai.util.Capture;
import jp.live2d.type.LDPointF;

/**
 * 
 * GLSurfaceViewを拡張したクラス
 * 
 *
 */
public class LAppGLView extends GLSurfaceView {

	/**
	 * Set when a pinch takes the TouchManager scale above 75% of its maximum and cleared when it
	 * falls back; for a maximum of 4 the switch point is 3.
	 */
	boolean isMaxScale = false;

	LAppRenderer renderer;
	LAppLive2DManager live2DMgr;
	
	/**
	 * Static scratch point shared by all instances; its values hold only until the next
	 * viewToModel call overwrites them.
	 */
	static LDPointF pt=new LDPointF();

	TouchHandler touchHandler=new TouchHandler(3,8);

	public LAppRenderer getRenderer(){
		return renderer;
	}

	/**
	 * Sets no EGL config or surface format, unlike the other constructor, which asks for 8-bit
	 * RGBA, a 16-bit depth buffer and a translucent holder.
	 */
	public LAppGLView(LAppLive2DManager live2DMgr, Context context) {
		super(context);
		setFocusable(true);
		this.live2DMgr = live2DMgr;
		renderer = new Capture(live2DMgr, this); //capture
		setRenderer(renderer);

		gestureDetector = new GestureDetector(getContext(),
				simpleOnGestureListener);
	}

	public LAppGLView(LAppLive2DManager live2DMgr, Context context,
			LAppRenderer renderer) {
		super(context);
		setFocusable(true);
		
	    this.live2DMgr=live2DMgr;
		// A null renderer gets a Capture bound to this view; a supplied one is re-pointed at this
		// view, whose context it uses to load background textures.
		if (renderer == null) {
			this.renderer = new Capture(live2DMgr, this); //capture
		} else {
			renderer.setGlView(this);
			this.renderer = renderer;
		}
		
		// SetEGLConfigChooser(8,8,8,8)の場合、EGL_DEPTH_SIZEは16, EGL_STENCIL _SIZEは0にする
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		// GLSurfaceViewのsufarceを透過するように。
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		// GLSurfaceView needs the config chooser set before setRenderer starts the render thread.
		setRenderer(this.renderer);

		gestureDetector = new GestureDetector(getContext(),
				simpleOnGestureListener);
	}
	
	public void startAnimation(){
	}

	public void stopAnimation() {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		super.surfaceDestroyed(holder);
	}
	
	/**
	 * タッチ処理を行う
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret=false;
		
		// getAction() is compared whole, so pointer-down and pointer-up actions, which carry a
		// pointer index, match no case; a second finger is first seen by touchesMoved.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ret=true;
			touchesBegan(event);
			break;
		case MotionEvent.ACTION_UP:
			touchesEnded(event);
			break;
		case MotionEvent.ACTION_MOVE:
			touchesMoved(event);
			break;
		}

		ret|=gestureDetector.onTouchEvent(event);

		return ret;
	}

	private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener 
		= new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean ret=tapEvent(2);
			ret|=super.onDoubleTap(e);
			return ret;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			super.onDown(e);
			return true;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean ret=tapEvent(1);
			ret|=super.onSingleTapUp(e);
			return ret;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
		
		// Uses the point last stored by touchesBegan or touchesMoved, not the event's coordinates;
		// tapCount is 1 for a confirmed single tap and 2 for a double tap.
		private boolean tapEvent(int tapCount)
		{
			pt.x=lastx;
			pt.y=lasty;
			renderer.viewToModel(pt);
			boolean ret=false;
			LAppAnimation anim = getMyAnimation();
			if (anim != null) 
			{
				anim.tapEvent(tapCount, pt.x, pt.y);
				ret=true;
			}
			return ret;
		}
	};
	GestureDetector gestureDetector;

	
	/**
	 * One pointer stores its position and sets lastD to -1 so no pinch is measured; two or more
	 * store the first two pointers, their midpoint as the touch point and their distance as lastD,
	 * e.g. (100,200) and (300,200) give (200,200) and 200.
	 */
	void touchesBegan(MotionEvent event) {
		touchHandler.touchesBegan(event);
		dragging = true;

		int touchNum = event.getPointerCount();
		if (touchNum == 1) {
			lastx = event.getX();
			lasty = event.getY();
			lastD = -1;
		} else if (touchNum >= 2) {
			last_p1x = event.getX(0);
			last_p1y = event.getY(0);
			last_p2x = event.getX(1);
			last_p2y = event.getY(1);
			float dist = (float) Math.sqrt((last_p1x - last_p2x)
					* (last_p1x - last_p2x) + (last_p1y - last_p2y)
					* (last_p1y - last_p2y));
			float cx = (last_p1x + last_p2x) * 0.5f;
			float cy = (last_p1y + last_p2y) * 0.5f;
			lastx = cx;
			lasty = cy;
			lastD = dist;
		}

		LAppAnimation anim = getMyAnimation();
		if (anim != null)
		{
	        pt.x=lastx;
	        pt.y=lasty;
	        renderer.viewToModel(pt);
			anim.touchesBegan(pt.x, pt.y, touchNum);
		}
	}

	/**
	 * Returns the part of two fingers' moves they share on one axis: zero for opposite directions,
	 * else the smaller magnitude with the common sign. Example: (3,5) gives 3, (-4,-2) gives -2,
	 * (3,-2) gives 0.
	 */
	float calcShift(float v1, float v2) {
		if ((v1 > 0) && (v2 < 0)) {
			return 0;
		} else if ((v1 < 0) && (v2 > 0)) {
			return 0;
		} else {
			float sign = (v1 > 0) ? 1 : -1;
			float a1 = Math.abs(v1);
			float a2 = Math.abs(v2);

			float ans = (a1 < a2) ? a1 : a2;
			return sign * ans;
		}
	}

	void touchesMoved(MotionEvent event) {
		touchHandler.touchesMoved(event);

		int touchNum = event.getPointerCount();

		if (touchNum == 1) {
			// マウスの移動
			lastx = event.getX();
			lasty = event.getY();

			lastD = -1;

		} else if (touchNum >= 2) {
			// ピンチIN・ピンチアウト処理（かつ、平行移動）

			LDPointF pt1 = touchHandler.getPoint(0);
			LDPointF pt2 = touchHandler.getPoint(1);

			float p1x = pt1.x;
			float p1y = pt1.y;
			float p2x = pt2.x;
			float p2y = pt2.y;
			float dist = (float) Math.sqrt((p1x - p2x) * (p1x - p2x) + (p1y - p2y)
					* (p1y - p2y));
			float cx = (p1x + p2x) * 0.5f;
			float cy = (p1y + p2y) * 0.5f;

			// lastD is -1 after a one-finger touch, so the first two-finger move only records
			// positions and distance; zooming starts on the next move.
			if (lastD > 0) {
				float scale;
				float dx;
				float dy;

				float t2 = 1; // 係数

				dist = dist * t2 + lastD * (1 - t2);
				cx = cx * t2 + lastx * (1 - t2);
				cy = cy * t2 + lasty * (1 - t2);

				// Zoom is the distance ratio damped by the 0.75 power: fingers going from 100 to
				// 200 px apart give 2^0.75, about 1.68.
				scale = (float) Math.pow(dist / lastD, 0.75);

				// 移動。移動量を画面左上原点のスケールにして渡す。
				LDPointF c_lg = new LDPointF(cx, cy);
				renderer.viewToLogical(c_lg);// 論理座標へ

				// 平行移動
				dx = calcShift((p1x - last_p1x), (p2x - last_p2x));
				dy = calcShift((p1y - last_p1y), (p2y - last_p2y));
				
				TouchManager tm = renderer.getTouchManager();
				float scVtoL = renderer.getScaleViewToLogical();
				// Pan deltas are scaled from view pixels to logical units, and the zoom centres on
				// the fingers' midpoint.
				tm.changeView(dx * scVtoL, dy * scVtoL, c_lg.x, c_lg.y, scale);
				
				float lastScale = tm.getScale();
				// 最大スケールの75%を超えたかどうかを記録する
				if(lastScale > tm.getMaxScale() * 0.75){
					if(!isMaxScale){
						isMaxScale = true;
					}
				}else{
					isMaxScale = false;
				}
			}

			lastx = cx;
			lasty = cy;
			last_p1x = p1x;
			last_p1y = p1y;
			last_p2x = p2x;
			last_p2y = p2y;
			lastD = dist;
		}

		LAppAnimation anim = getMyAnimation();
		if (anim != null)
		{
	        pt.x=lastx;
	        pt.y=lasty;
	        renderer.viewToModel(pt);
			anim.touchesMoved(pt.x, pt.y, touchNum);
		}
	}

	void touchesEnded(MotionEvent event) {
		touchHandler.touchesEnded(event);
		dragging = false;
		LAppAnimation anim = getMyAnimation();
		if (anim != null) {
			anim.touchesEnded();
		}
	}

	/**
	 * 
	 * タッチ座標のx
	 */
	private float lastx;

	/**
	 * 
	 * タッチ座標のy
	 */
	private float lasty;

	/**
	 * 
	 * 1つ前のx
	 */
	private float last_p1x;

	/**
	 * 
	 * 1つ前のy
	 */
	private float last_p1y;

	/**
	 * 
	 * 1つ前のx2
	 */
	private float last_p2x;

	/**
	 * 
	 * 1つ前のy2
	 */
	private float last_p2y;

	/**
	 * 
	 * 1つ前の2点間の距離
	 */
	private float lastD = -1;

	public boolean dragging = false;
			
	/**
	 * アニメーションの取得
	 * @return LAppAnimation（マネージャがない場合はnull）
	 */
	LAppAnimation getMyAnimation() {
		return (live2DMgr == null) ? null : live2DMgr.getAnimation();
	}
	
}
