/*
 * Draws the current Live2D model over a surface cleared to transparent, and can grab one rendered
 * frame as a Bitmap. A caller sets a request with doCapture. The next onDrawFrame, after the base
 * class has drawn, reads the framebuffer through savePixels, replaces any earlier bitmap, notifies
 * the listener and clears the request. The capture fields are guarded by this object's lock, which
 * onDrawFrame, doCapture and the bitmap accessors all take.
 */
package jp.pritelin.mirai.live2d.view;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.pritelin.mirai.live2d.LAppLive2DManager;
import jp.pritelin.mirai.live2d.model.LAppModel;

public class OverlayRenderer extends LAppRenderer{
	private Bitmap bitmap = null;
	private boolean captureFlag = false;
	private OnCaptureListener onCaptureListener = null;
	
	public OverlayRenderer(LAppLive2DManager live2DMgr, LAppGLView glView) {
		super(live2DMgr, glView);
		// The transparent clear lets whatever sits behind the GL view show around the model.
		this.setClearColor(Color.TRANSPARENT);
	}
	
	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		if (captureFlag){
			// 現在のフレームをビットマップとして取得
			if ( bitmap != null ){
		       bitmap.recycle();
		       bitmap = null;
			}

			// The previous capture was recycled just above, so a Bitmap obtained earlier from
			// getCapturedBitmap must not be used after this point.
			bitmap = savePixels(0, 0, backingWidth, backingHeight, gl);
			if (onCaptureListener!=null){
				// The listener runs while the lock is still held, so it can call getCapturedBitmap
				// on the same thread and get the new bitmap.
				onCaptureListener.onCapture();
			}
			captureFlag = false;
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
	    logicalH=1280.f;
	    // Logical height stays at 1280 and width follows the surface aspect, e.g. a 1080x1920
	    // surface gives 1280*1080/1920 = 720.
	    logicalW=logicalH*backingWidth/backingHeight;
	}

	void renderMain(GL10 gl)
	{
		gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
		// Source factor ONE with ONE_MINUS_SRC_ALPHA blends colours that already carry their
		// alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    gl.glDisable(GL10.GL_CULL_FACE);
	    gl.glEnable(GL10.GL_TEXTURE_2D);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glLoadIdentity();

	    gl.glPushMatrix();
	    touchManager.transform(gl);

	    gl.glPushMatrix();
	    
	    try {
	    	LAppModel appModel= live2DMgr.getModel(gl);
	    	// Drawing is skipped while the manager reports an update or the model is not
	    	// initialized. Exceptions are only printed, so both glPopMatrix calls still run and
	    	// the matrix stack stays balanced.
	    	if(    appModel !=null
	    			&& ! live2DMgr.isModelUpdating()
	    			&& appModel.isModelInitialized() )
	    	{
	    		appModel.setAccelerationValue(accel);
	    		
	    		try {
	    			appModel.drawModel(gl);
	    		} catch (Exception e) {
		    		e.printStackTrace();
		    	}
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    gl.glPopMatrix(); // ModelView を元に戻す



	    gl.glPopMatrix();
	}
	
	public synchronized void doCapture(){
		captureFlag = true;
	}
	
	public synchronized Bitmap getCapturedBitmap(){
		return this.bitmap;
	}
	
	public synchronized void recycleCapturedBitmap(){
		if ( bitmap != null ){
		   bitmap.recycle();
		   bitmap = null;
		}
	}

	/**
	 * 現在のフレームを読み取りビットマップとして返す関数
	 */
	private Bitmap savePixels(int x, int y, int w, int h, GL10 gl) {
	    int b[]=new int[w * h];
	    IntBuffer ib = IntBuffer.wrap(b);
	    ib.position(0);

	    gl.glReadPixels(x, y, w, h, GL10.GL_RGBA,
	        GL10.GL_UNSIGNED_BYTE, ib);


	    // GL10 colors in big endian (ABGR) and
	    // Android Bitmaps in little endian (ARGB)
	    int loopCount;
	    // Odd heights include the middle row, e.g. h=5 gives 3 passes and row 2 is paired with
	    // itself, so its red and blue are swapped exactly once.
	    if( (h%2)==0 ){
	    	loopCount = (h/2);
	    }else{
	    	loopCount = (h/2)+1;
	    }

	    // 上下逆転
	    for (int i = 0; i < loopCount; i++)
	    {
	        for (int j = 0; j < w; j++)
	        {
	        	//swapping the Red and Blue components at present i line
	            int pix1 = b[i * w + j];
	            int pb1 = (pix1 >> 16) & 0xff;
	            int pr1 = (pix1 << 16) & 0x00ff0000;
	            // Keeps alpha and green and exchanges bits 0-7 with bits 16-23, e.g. 0xFF0000FF
	            // becomes 0xFFFF0000.
	            int pix2 = (pix1 & 0xff00ff00) | pr1 | pb1;

	            //swapping the Red and Blue components at (h-i-1) line
	            int pix0 = b[((h - i - 1) * w) + j];
	            int pb0 = (pix0 >> 16) & 0xff;
	            int pr0 = (pix0 << 16) & 0x00ff0000;
	            int pix11 = (pix0 & 0xff00ff00) | pr0 | pb0;
	            
	            //putting the swapped ARGB values into the target array
	            b[(h - i - 1) * w + j] = pix2;
	            b[i * w + j] = pix11;
	        }
        }
	    
	    return Bitmap.createBitmap(b, w, h, Bitmap.Config.ARGB_8888);
	}
	
	public void setOnCaptureListener(OnCaptureListener onCaptureListener) {
		this.onCaptureListener = onCaptureListener;
	}
	
	public interface OnCaptureListener{
		public void onCapture();
	}
}
