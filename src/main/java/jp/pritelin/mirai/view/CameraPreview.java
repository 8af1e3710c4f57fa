/*
 * Shows a live camera preview on a SurfaceView through the android.hardware.Camera API, sized and
 * centred so the whole preview fits the screen. Surface callbacks drive the lifecycle.
 * surfaceCreated opens the default camera; surfaceChanged stops the preview, applies picture
 * format, preview and picture sizes, rotation and layout, then restarts it; surfaceDestroyed
 * releases the camera. Camera ids and orientations are found once in the constructor, and
 * changeCamera uses them, with the format remembered from surfaceChanged, to switch between back
 * and front. The context must be an Activity, which is finished when no camera can be used.
 */
package jp.pritelin.mirai.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	protected Context context = null;
	private SurfaceHolder holder = null;
	protected Camera camera = null;
	private int defaultCameraId;
	private int defaultCameraOrientation;
	private int frontCameraId;
	private int frontCameraOrientation;
	private int numberOfCameras;
	private int currentCameraId;
	private int pixel_format;

	CameraPreview(Context context)
	{
		super(context);

		this.context = context;

	 	this.holder = getHolder();
		this.holder.addCallback(this);
		// Camera previews need push-buffer surfaces on old Android versions; later versions ignore
		// this setting.
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		this.defaultCameraId = 0;
		this.defaultCameraOrientation = 90;
		// -1 marks that no front camera was found; changeCamera checks for it before switching.
		this.frontCameraId = -1;
		this.frontCameraOrientation = 0;

		// getNumberOfCameras and getCameraInfo exist from API level 9. If several cameras face the
		// same way, the last one in the loop wins.
		if (Build.VERSION.SDK_INT >= 9)
		{
			this.numberOfCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < this.numberOfCameras; i++)
			{
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					this.defaultCameraId = i;
					this.defaultCameraOrientation = cameraInfo.orientation;
				}
				else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					this.frontCameraId = i;
					this.frontCameraOrientation = cameraInfo.orientation;
				}
			}
		}
		else
		{
			this.numberOfCameras = 1;
		}
		this.currentCameraId = this.defaultCameraId;
		this.pixel_format=PixelFormat.UNKNOWN;
	}

	private boolean createCamera(int cameraId)
	{
		// An already open camera is reused, so a new id only takes effect after destroyCamera.
		if (this.camera == null)
		{
			try
			{
				if (Build.VERSION.SDK_INT >= 9)
				{
					this.camera = Camera.open(cameraId);
				}
				else
				{
					this.camera = Camera.open();
				}
				this.currentCameraId = cameraId;
			}
			catch (RuntimeException e)
			{
				((Activity) this.context).finish();

				return false;
			}
		}

        if (this.camera != null)
        {
			try
			{
				this.camera.setPreviewDisplay(this.holder);
				// Display rotation is fixed at 90 degrees for every camera; the orientation value
				// only affects picture rotation in setCameraParameters.
				this.camera.setDisplayOrientation(90);
			}
			catch (IOException e)
			{
				return false;
			}
		}
        return true;
	}

	public void destroyCamera()
	{
		if (this.camera != null)
		{
			this.camera.stopPreview();
			this.camera.release();
			// Clearing the reference lets createCamera open a camera again.
			this.camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Also resets currentCameraId, so a recreated surface starts on defaultCameraId.
		createCamera(this.defaultCameraId);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (this.camera != null)
		{
			// Remembered so changeCamera can reapply parameters without a new surface change.
			this.pixel_format =format;
			// Parameters are changed with the preview stopped, and the preview is restarted
			// afterwards.
			this.camera.stopPreview();
			setCameraParameters(format, isUsingFrontCamera() ? this.frontCameraOrientation : this.defaultCameraOrientation);
			this.camera.startPreview();
		}
		else
		{
			((Activity) this.context).finish();
		}
	}

	public boolean isPortrait()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		destroyCamera();
	}

	@SuppressWarnings("deprecation")
	protected void setPictureFormat(int format)
	{
		try
		{
			Camera.Parameters params = this.camera.getParameters();

			List<Integer> supported = params.getSupportedPictureFormats();

			if (supported != null && supported.contains(format))
			{
				params.setPictureFormat(format);
				this.camera.setParameters(params);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h)
	{
		// The first pass keeps only sizes whose ratio is within 0.1 of w/h and picks the one whose
		// height is nearest h, with earlier entries winning ties; e.g. a target of 1920x1080 skips
		// 640x480 (1.33) and takes 1280x720. If none qualify, the second pass takes the nearest
		// height over all sizes and breaks ties by nearest width.
		double targetRatio = (double)w / h;

		if (sizes == null || sizes.isEmpty()) return null;

		Camera.Size optimalSize = null;
		int minDiff = Integer.MAX_VALUE;
		int targetWidth = w;
		int targetHeight = h;

		for (Camera.Size size : sizes)
		{
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > 0.1)
			{
				continue;
			}

			if (Math.abs(size.height - targetHeight) < minDiff)
			{
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		if (optimalSize == null)
		{
			minDiff = Integer.MAX_VALUE;
			for (Camera.Size size : sizes)
			{
				if (Math.abs(size.height - targetHeight) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
				else
				{
					if (Math.abs(size.height - targetHeight) == minDiff)
					{
						if (Math.abs(size.width - targetWidth) < Math.abs(optimalSize.width - targetWidth))
						{
							optimalSize = size;
						}
					}
				}
			}
		}
		return optimalSize;
	}

	protected void setPreviewSize(int width, int height)
	{
		Camera.Parameters params = this.camera.getParameters();
		List<Camera.Size> supported = params.getSupportedPreviewSizes();

		if (supported != null)
		{
			for (Camera.Size size : supported)
			{
				// Takes the first size in list order that fits inside width x height, and leaves
				// the parameters unchanged when none fits.
				if (size.width <= width && size.height <= height)
				{
					params.setPreviewSize(size.width, size.height);
					this.camera.setParameters(params);
					return;
				}
			}
		}
	}

	private Point getAspectRatio(int width, int height) {
		BigInteger sizeX = new BigInteger( String.valueOf( width ) );
		BigInteger sizeY = new BigInteger( String.valueOf( height ) );
		
		// Reduces by the greatest common divisor, e.g. 1920x1080 (gcd 120) gives 16:9; the divisor
		// is 0 only when both sides are 0.
		int divisor = sizeX.gcd( sizeY ).intValue();
		
		return (divisor == 0)? null: new Point( width / divisor, height / divisor );
	}

	protected Camera.Size getOptimalPictureSize(int width, int height) {
		Camera.Parameters params = this.camera.getParameters();
		List<Camera.Size> supported = params.getSupportedPictureSizes();

		Camera.Size pictureSize = null;
		
		// An empty list gives null; otherwise only sizes at least width x height with the same
		// reduced ratio are considered.
		if( supported != null && supported.isEmpty() ) return null;
		
		Point previewSizeRatio = getAspectRatio( width, height );
		for (Camera.Size size: supported) {
			if ( width <= size.width && height <= size.height ) {
				Point ratio = getAspectRatio( size.width, size.height );
				if (previewSizeRatio.x == ratio.x && previewSizeRatio.y == ratio.y) {
					if ( pictureSize == null )
						pictureSize = supported.get(0);
					
					pictureSize.width = size.width;
					pictureSize.height = size.height;
				}
			}
		}
		
		return pictureSize;
	}

	private void setCameraParameters(int format, int orientation)
	{
		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		setPictureFormat(format);

		Camera.Parameters params = this.camera.getParameters();

		// 撮影サイズと同じアスペクト比のプレビューサイズのみを対象とする
		List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
		List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
		// Drops each preview size that has no picture size of the same reduced ratio, e.g.
		// 1280x720 stays when 1920x1080 is offered. This changes the list obtained above.
		for( Iterator<Camera.Size> it = supportedPreviewSizes.iterator(); it.hasNext(); ) {
			boolean remove = true;
			
			Camera.Size previewSize = it.next();
			Point previewSizeRatio = getAspectRatio( previewSize.width, previewSize.height );
			for (Camera.Size size:supportedPictureSizes) {
				Point ratio = getAspectRatio( size.width, size.height );
				if ( previewSizeRatio.equals(ratio) ) {
					remove = false;
					break;
				}
			}
			
			if ( remove )
				it.remove();
		}
		
		// Display height and width are passed swapped because camera sizes are landscape, so a
		// portrait 1080x1920 screen gives a target of 1920x1080.
		Camera.Size previewSize = getOptimalSize(supportedPreviewSizes, height, width);
			
		if ( previewSize == null ) {
			// If no filtered size is chosen, the choice is made again from a fresh
			// getSupportedPreviewSizes call.
			supportedPreviewSizes = params.getSupportedPreviewSizes();
			previewSize = getOptimalSize(supportedPreviewSizes, height, width);
		}
		params.setPreviewSize(previewSize.width, previewSize.height);
		
		// The picture size is chosen to match the chosen preview size's ratio and height.
		Camera.Size pictureSize = getOptimalSize(supportedPictureSizes, previewSize.width, previewSize.height);
		params.setPictureSize(pictureSize.width, pictureSize.height);
			
		// setRotation sets the orientation recorded for taken pictures, using the value for the
		// current camera.
		params.setRotation(orientation);
		this.camera.setParameters(params);

		// ズレの補正
		float tmpLayoutHeight, tmpLayoutWidth;
		// In portrait, the landscape preview width runs along the screen height.
		if (isPortrait())
		{
			tmpLayoutHeight = previewSize.width;
			tmpLayoutWidth = previewSize.height;
		}
		else
		{
			tmpLayoutHeight = previewSize.height;
			tmpLayoutWidth = previewSize.width;
		}

		float factH = height / tmpLayoutHeight;
		float factW = width / tmpLayoutWidth;
		float fact;
		// The smaller scale keeps the whole preview on screen; e.g. a 640x480 preview on a
		// 1080x1920 portrait screen gives factH 3.0 and factW 2.25, so 2.25, a 1080x1440 view, a
		// top margin of 960-720 = 240 and a left margin of 0.
		if (factH < factW)
		{
			fact = factH;
		}
		else
		{
			fact = factW;
		}

		// The cast requires the parent to be a RelativeLayout.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		int layoutHeight = (int) (tmpLayoutHeight*fact);
		int layoutWidth = (int) (tmpLayoutWidth*fact);
		int mCenterPosX = dm.widthPixels / 2;
		int mCenterPosY = dm.heightPixels / 2;

		// Layout params are reset only when the computed size differs from the current one.
		if ((layoutWidth != this.getWidth()) || (layoutHeight != this.getHeight()))
		{
			layoutParams.height = layoutHeight;
			layoutParams.width = layoutWidth;
			if (mCenterPosX >= 0)
			{
				layoutParams.topMargin = mCenterPosY - (layoutHeight / 2);
				layoutParams.leftMargin = mCenterPosX - (layoutWidth / 2);
			}
			setLayoutParams(layoutParams);
		}
	}

	public void changeCamera()
	{
		// Switching needs more than one camera and a front id that exists and differs from the
		// back id; otherwise nothing happens.
		if ((this.numberOfCameras > 1) && (this.defaultCameraId != this.frontCameraId) && (this.frontCameraId >= 0) && (this.frontCameraId < this.numberOfCameras))
		{
			destroyCamera();
			int selectedCameraId;
			int cameraOrientation;
			if (this.currentCameraId == this.defaultCameraId)
			{
				selectedCameraId = this.frontCameraId;
				cameraOrientation = this.frontCameraOrientation;
			}
			else if (this.currentCameraId == this.frontCameraId)
			{
				selectedCameraId = this.defaultCameraId;
				cameraOrientation = this.defaultCameraOrientation;
			}
			else
			{
				// An id that matches neither known camera returns to the back camera.
				selectedCameraId = this.defaultCameraId;
				cameraOrientation = this.defaultCameraOrientation;
			}
			// createCamera finishes the Activity and returns false when opening fails, and in that
			// case the preview is not restarted.
			if (createCamera(selectedCameraId))
			{
				setCameraParameters(this.pixel_format, cameraOrientation);
				this.camera.startPreview();
			}

		}
	}

	public boolean isUsingFrontCamera()
	{
		// False when no front camera was found, because currentCameraId is only ever set to a
		// valid id and so is never -1.
		return this.currentCameraId == this.frontCameraId;
	}
}
