/*
 * Connects the camera and the touch screen to a native library and gives that library the view's
 * drawing surface. The constructor builds the native part and sets up a gesture detector and a
 * preview callback. surfaceCreated passes the Surface to native code. The first surfaceChanged
 * calls doResume, which opens and tunes the camera, computes normalized focal lengths, allocates
 * frame buffers, calls setupCamera and then start. Frames reach native code through
 * cameraFrameAvailable only while buffers are queued by resumeCamera. Touch events are split into
 * one acting pointer plus the rest, with a tap count from the gesture listener. The Camera is held
 * in a static field, so every instance shares it.
 */
package ru.branero.android.arblocks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class SurfaceViewEVI extends SurfaceView
							implements SurfaceHolder.Callback {
	
	static {
		// This runs when the class is initialized, before the constructor calls construct, so
		// every native method below can be resolved.
		System.loadLibrary("arblocks");
	}
	
	SurfaceTexture m_CameraSurfaceTexture;
	GestureDetector m_GestureDetector;
	/**
	 * doPause sets this to null, and the other methods check for null to tell that no camera is
	 * open.
	 */
	static Camera m_Camera;
	Camera.PreviewCallback m_PreviewCallback;
	/**
	 * doResume allocates these, one frame each. resumeCamera queues them and the preview callback
	 * hands each one back after use.
	 */
	byte[][] m_CameraBuffers;
	String m_FilesDir;
	
	public SurfaceViewEVI(Context aContext)
	{
		super(aContext);
		Log.i("SurfaceViewEVI", "constructing...");
		getHolder().addCallback(this);
		m_FilesDir = aContext.getFilesDir().getAbsolutePath();
		m_GestureDetector = new GestureDetector(aContext, new GestureListener());
		m_PreviewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
            	// An exception from the native frame handler is swallowed so that the buffer below
            	// is still returned.
            	try {
            		cameraFrameAvailable(data);
            	} catch (Exception e) {
            	}
            	// With buffered callbacks a frame is delivered only into a queued buffer, so
            	// each buffer must be handed back, even when the native call throws, or preview
            	// stops after CAMERA_BUFFERS frames.
            	camera.addCallbackBuffer(data);
            }
		};
		m_Created = false;
		m_Width = 0;
		m_Height = 0;
		Log.i("SurfaceViewEVI", "Constructing native part...");
		// The native part is built before any surface callback can call setSurface.
		construct(m_FilesDir);
		Log.i("SurfaceViewEVI", "Native part constructed!");
		
		Log.i("SurfaceViewEVI", "constructed!");
	}
	
	public void startCamera(int aTextureId)
	{
		// The texture id names a GL texture. cameraUpdateTexImage later latches the newest preview
		// frame into it. This method uses m_Camera without a null check, so it belongs after a
		// doResume that opened the camera.
		m_CameraSurfaceTexture = new SurfaceTexture(aTextureId);
		try {
			// If this throws, the IOException is ignored and preview still starts.
			m_Camera.setPreviewTexture(m_CameraSurfaceTexture);
		} catch (IOException ioe) {
		}
		m_Camera.setPreviewCallbackWithBuffer(m_PreviewCallback);
		m_Camera.startPreview();
	}
	
	public void pauseCamera()
	{
		if (m_Camera != null) {
	    	// Only the frame callback is removed here; the camera stays open and keeps previewing.
	    	// resumeCamera queues every buffer again before it restores the callback.
	    	m_Camera.setPreviewCallbackWithBuffer(null);
		}
	}
	
	public void resumeCamera()
	{
		if (m_Camera != null) {
			for (int i=0; i<CAMERA_BUFFERS; ++i) {
				m_Camera.addCallbackBuffer(m_CameraBuffers[i]);
			}
	    	m_Camera.setPreviewCallbackWithBuffer(m_PreviewCallback);
		}
	}
	
	private native void construct(String aFilesDir);
	private native void destruct();
	private native void cameraFrameAvailable(byte[] data);
	
	public void cameraUpdateTexImage()
	{
		if (m_CameraSurfaceTexture != null) {
			// This is skipped until startCamera has run, and again after doPause has released the
			// texture.
			m_CameraSurfaceTexture.updateTexImage();
		}
	}
	
	public void openInBrowser(String aLink)
	{
		Log.i("SurfaceViewEVI", "Opening link in external browser...");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aLink));
		getContext().startActivity(browserIntent);
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override   
		public boolean onSingleTapUp(final MotionEvent aEvent)
		{
			// A single tap is forwarded with a tap count of 1.
			return sendEvent(aEvent, 1);
		}
		
		@Override   
		public boolean onDoubleTapEvent(final MotionEvent aEvent)
		{
			if (m_Camera != null) {
				// This triggers a one-shot focus pass. Its callback only logs the result.
				m_Camera.autoFocus(new Camera.AutoFocusCallback() {
			        @Override
			        public void onAutoFocus(boolean success, Camera camera) {
			            Log.i("SurfaceViewEVI", "Camera focused.");
			        }
			    });
			}
			// GestureDetector calls this for the down, move and up events inside a double tap, so
			// each of them is forwarded with a count of 2.
			return sendEvent(aEvent, 2);
		}
	}
	
	/**
	 * With two buffers, one can be filled by the camera while native code reads the other.
	 */
	static final int CAMERA_BUFFERS = 2;
	
	/**
	 * Keeps the largest-area supported size that fits within both limits, and returns null if none
	 * fits. Example with limits 1280x720: 1920x1080 is rejected, and 1280x720 (area 921600) beats
	 * 640x480 (area 307200).
	 */
	@SuppressLint("NewApi")
	private Camera.Size getBestPreviewSize(int maxWidth, int maxHeight, Camera.Parameters parameters)
	{
		Camera.Size result = null;
	
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= maxWidth &&
			    size.height <= maxHeight) {
	
				if (result == null) {
					result = size;
				}
				else {
					int resultArea = result.width*result.height;
					int newArea = size.width*size.height;
					if (newArea > resultArea) result = size;
				}
			}
		}
	
		return result;    
	}
	
	/**
	 * The surface size from the first surfaceChanged. Zero for both means no size has been
	 * recorded yet.
	 */
	int m_Width, m_Height;
	/**
	 * True from the camera start in surfaceChanged until surfaceDestroyed.
	 */
	boolean m_Created;
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("SurfaceViewEVI", "Creating...");
		setSurface(holder.getSurface());
		Log.i("SurfaceViewEVI", "Created!");
	}
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i("SurfaceViewEVI", String.format("Changing...(format = %d; size = [%d, %d])", format, width, height));
		// The first reported size is remembered and starts the camera. m_Created then blocks further
		// changes until the surface is destroyed; after that only a change to that size restarts it.
		if (m_Created == false) {
			if (m_Width == 0 && m_Height == 0) {
				m_Width = width;
				m_Height = height;
			}
			if (m_Width == width && m_Height == height) {
				doResume();
				m_Created = true;
			}
			Log.i("SurfaceViewEVI", "Changed!");
		}
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("SurfaceViewEVI", "Destroying...");
    	if (m_Created == true) {
    		doPause();
    		m_Created = false;
    		Log.i("SurfaceViewEVI", "Destroyed!");
    	}
    }
	
	/**
	 * Left empty because camera start and release follow the surface callbacks and
	 * onActivityStop/onActivityRestart.
	 */
	public void onActivityPause()
	{}
	
	public void onActivityResume()
	{}
	
	public void onActivityStop()
	{
		// m_Created is left true, so onActivityRestart reopens the camera for the same surface.
		if (m_Created) {
			doPause();
		}
	}
	
	public void onActivityRestart()
	{
		if (m_Created) {
			doResume();
		}
	}
	
	public void onActivityDestroy()
	{
		// This frees the native part that the constructor built.
		destruct();
		System.gc();
	}
    
	protected void doResume()
	{
		Log.i("SurfaceViewEVI", "doResume");
		
		Log.i("SurfaceViewEVI", "Opening camera...");
		try {
			// If opening fails, the method returns before setupCamera and start, so native code
			// never starts for this surface.
			m_Camera = Camera.open();
			Log.i("SurfaceViewEVI", "Camera opened!");
		}
		catch (RuntimeException re) {
			Log.i("SurfaceViewEVI", "Failed to open camera!");
			return;
		}
		
		Camera.Parameters param;
		param = m_Camera.getParameters();
		
		// The preview is matched to the surface size recorded in surfaceChanged.
		Camera.Size size = getBestPreviewSize(m_Width, m_Height, param);
		if (size != null) {
			Log.w("SurfaceViewEVI", String.format("Video camera size = [%d, %d]", size.width, size.height));
		}
		
		if (size != null) {
			param.setPreviewSize(size.width, size.height);
			
			List<String> focus_modes = param.getSupportedFocusModes();
			for (String fm : focus_modes) {
				Log.e("SurfaceViewEVI", "Supported focus mode: "+fm);
			}
			// Continuous video focus is preferred, with auto focus as the fallback.
			if (focus_modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			else if (focus_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			else {
				Log.e("SurfaceViewEVI", "Focus ContinuousAuto mode not supported.");
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				param.setRecordingHint(true);
				Log.i("SurfaceViewEVI", "Auto recording hint enabled!");
			}
			
			m_Camera.setParameters(param);
		}
		
		// The parameters are read again so later edits start from what the camera actually
		// accepted.
		param = m_Camera.getParameters();
		List<String> antibandingList = param.getSupportedAntibanding();
		if (antibandingList != null) {
			for (String a : antibandingList) {
				if (Camera.Parameters.ANTIBANDING_50HZ.equals(a)) {
					param.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
					m_Camera.setParameters(param);
					break;
				}
			}
		}

		// This picks the highest maximum rate among all ranges and pins both ends of the range to
		// it. For ranges [15000,30000] and [30000,30000] the result is 30000, giving a fixed 30
		// fps. If the camera rejects it, the default is kept.
		int desiredFrameRate = 0;
		List<int[]> fpsList = param.getSupportedPreviewFpsRange();
		for (int[] fps : fpsList) {
			desiredFrameRate = Math.max(desiredFrameRate, fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
		}
		try {
			param.setPreviewFpsRange(desiredFrameRate, desiredFrameRate);
			m_Camera.setParameters(param);
		}
		catch (RuntimeException re) {}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			param = m_Camera.getParameters();
			if (param.isVideoStabilizationSupported()) {
				param.setVideoStabilization(true);
				m_Camera.setParameters(param);
			}
		}

		Log.i("SurfaceViewEVI", "camera parameters: " + param.flatten());
		
		Camera.Size cameraSize = param.getPreviewSize();
		Log.i("SurfaceViewEVI", String.format("REAL Video camera size = [%d, %d]", cameraSize.width, cameraSize.height));
		
        float activeHorizontalAngle = param.getHorizontalViewAngle();
        float activeVerticalAngle = param.getVerticalViewAngle();
        float focusLength = param.getFocalLength();
        
        // fx is the focal length in units of image width, 1/(2·tan(hfov/2)). A 60° view gives
        // 1/(2·0.577) ≈ 0.866. fy rescales it to image heights: at 640x480, 0.866·640/480 ≈ 1.155.
        double fx = 1/(2*Math.tan(0.5*activeHorizontalAngle*Math.PI/180));
        double fy = fx * cameraSize.width / cameraSize.height;
        
        Log.i("SurfaceViewEVI", String.format("focusLength = %f; angleX = %f; angleY = %f; fx = %f; fy = %f", focusLength, activeHorizontalAngle, activeVerticalAngle, fx, fy));
        
        m_CameraBuffers = new byte[CAMERA_BUFFERS][];
		// Bytes per frame are width·height·bits-per-pixel/8. For 640x480 in the 12-bit NV21
		// format, that is 640·480·1.5 = 460800.
		int dataBufferSize = (int) (cameraSize.height * cameraSize.width * (ImageFormat.getBitsPerPixel(m_Camera.getParameters().getPreviewFormat()) / 8.0));
		for (int i=0; i<CAMERA_BUFFERS; ++i) {
			m_CameraBuffers[i] = new byte[dataBufferSize];
		}
		Log.i("SurfaceViewEVI", String.format("Buffer data size = %d", dataBufferSize));
        
        // Native code receives the real preview size and focal lengths before start is called.
        setupCamera(cameraSize.width, cameraSize.height, fx, fy);
        
        start();
	}
	
	private native void setupCamera(int width, int height, double fx, double fy);
	private native void setSurface(Surface aSurface);
	private native void start();
	private native void stop();
	
	protected void doPause()
	{
		Log.w("SurfaceViewEVI", "doPause");
		
		// Native rendering is stopped before the camera and its texture are released.
		stop();
		
		if (m_Camera != null) {
			Log.i("SurfaceViewEVI", "stopPreview");
			
	    	// The frame callback is detached before stopPreview and release, so no callback runs
	    	// on a released camera.
	    	m_Camera.setPreviewCallbackWithBuffer(null);
			m_Camera.stopPreview();
			if (m_CameraSurfaceTexture != null) {
				m_CameraSurfaceTexture.release();
				m_CameraSurfaceTexture = null;
			}
			m_Camera.release();
			m_Camera = null;
			System.gc();
		}
	}
	
	private native void touchBegan(int aTouchId, int aTouchPhase, float aX, float aY, double aTime);
	private native void touchMoved(int aTouchId, int aTouchPhase, float aX, float aY);
	private native void touchEnded(int aTouchId, int aTouchPhase, float aX, float aY, int aTapCount, double aTime);
	private native void addTouchPoint(int aTouchId, int aTouchPhase, float aX, float aY);
	
	/**
	 * These phase codes go to native code. Only BEGAN, MOVED, ENDED and UNKNOWN are ever sent.
	 */
	private static final int OSG_TOUCH_UNKNOWN = 0;
	private static final int OSG_TOUCH_BEGAN = 1;
	private static final int OSG_TOUCH_MOVED = 2;
	private static final int OSG_TOUCH_STATIONERY = 3;
	private static final int OSG_TOUCH_ENDED = 4;
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(final MotionEvent aEvent) {
		// When the detector returns true, the event is not forwarded from here. Taps and double
		// taps reach native code through the listener with counts 1 and 2, and other events are
		// sent here with a count of 0.
		return m_GestureDetector.onTouchEvent(aEvent) ? true : sendEvent(aEvent, 0);
	}
	
	private boolean sendEvent(final MotionEvent aEvent, final int aTapCount)
	{
		// Event time is converted from milliseconds to seconds.
		final double time_arrival = aEvent.getEventTime() * 1e-3;
	    final int n_points = aEvent.getPointerCount();
	    final int action = aEvent.getActionMasked();
	    final int actionIndex = aEvent.getActionIndex();
	    final int touch_id = aEvent.getPointerId(actionIndex);
	    // This is always 1, so phases resolve to BEGAN or MOVED and never to UNKNOWN.
	    final char touch_inview = 1;
	    int touch_phase;
		
	    switch (action) {
	    	// A cancel is reported the same way as a lift.
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_CANCEL:
	    		touchEnded(touch_id, OSG_TOUCH_ENDED, aEvent.getX(actionIndex), aEvent.getY(actionIndex), aTapCount, time_arrival);
	    		break;
	    	case MotionEvent.ACTION_DOWN:
	    	case MotionEvent.ACTION_POINTER_DOWN: // when either all first or second etc. finger goes down
	    	{
	    		touch_phase = touch_inview == 1 ? OSG_TOUCH_BEGAN : OSG_TOUCH_UNKNOWN;
	    		touchBegan(touch_id, touch_phase, aEvent.getX(actionIndex), aEvent.getY(actionIndex), time_arrival);
	    		break;
	    	}
	    	case MotionEvent.ACTION_POINTER_UP: // when either all first or second etc. finger goes up
	    	{
	    		touchEnded(touch_id, OSG_TOUCH_ENDED, aEvent.getX(actionIndex), aEvent.getY(actionIndex), aTapCount, time_arrival);
	    		break;
	    	}
	    	case MotionEvent.ACTION_MOVE: // when either all first or second etc. finger moves
	    	{
	    		// For ACTION_MOVE the action index is 0, so pointer 0 goes through touchMoved and
	    		// the rest through addTouchPoint.
	    		touchMoved(touch_id, (touch_inview == 1 ? OSG_TOUCH_MOVED : OSG_TOUCH_UNKNOWN), aEvent.getX(actionIndex), aEvent.getY(actionIndex));
	    		break;
	    	}
	    	// Returning here also skips reporting the other pointers.
	    	default:
	    		// other actions are ignored
	    		return true;
	    }
	    
	    // The remaining pointers follow the acting one, skipping the one already reported. Each is
	    // tagged with its own pointer id.
	    for (int pi = 0; pi < n_points; pi++) {
	      if (pi == actionIndex) {
	        continue;
	      }
	      addTouchPoint(aEvent.getPointerId(pi), OSG_TOUCH_UNKNOWN, aEvent.getX(pi), aEvent.getY(pi));
	    }

	    // Returning true keeps the rest of the gesture coming to this view.
	    return true;
	}
	
}
