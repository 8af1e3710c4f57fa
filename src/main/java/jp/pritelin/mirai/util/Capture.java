package jp.pritelin.mirai.util;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.pritelin.mirai.live2d.LAppLive2DManager;
import jp.pritelin.mirai.live2d.view.LAppGLView;
import jp.pritelin.mirai.live2d.view.LAppRenderer;

/**
 * State is static, so all instances share one capture flag and one captured bitmap.
 */
public class Capture extends LAppRenderer{
	private static Bitmap bitmap = null;
	private static boolean captureFlag = false;
	
	public Capture(LAppLive2DManager live2DMgr, LAppGLView glView) {
		super(live2DMgr, glView);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		if (captureFlag){
			// 現在のフレームをビットマップとして取得
			if ( bitmap != null ){
		       bitmap.recycle();
		       bitmap = null;
			}
			bitmap = savePixels(0, 0, backingWidth, backingHeight, gl);
			// The flag stays set when no bitmap was produced, so capture is retried on the next
			// frame.
			if (bitmap != null){
				captureFlag = false;
			}
		}
	}
	
	/**
	 * 次のフレームで写真を取る関数
	 */
	public void doCapture(){
		captureFlag = true;
	}
	
	/**
	 * 撮影したビットマップを返す関数
	 */
	public static Bitmap getCapturedBitmap(){
		// Returns null until a frame has been captured; the bitmap is recycled and replaced by the
		// next capture.
		return Capture.bitmap;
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
	    // For odd h the middle row is counted so it still gets its red/blue swap.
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
	            // Swaps the red and blue bytes, e.g. 0xFF0000FF becomes 0xFFFF0000.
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
}
