// Stand-in for the native AR engine, libarblocks (a renderer, not rebuilt here): a Robolectric
// shadow that implements SurfaceViewEVI's native methods by logging each call and its arguments
// under the tag "arblocks". start() also starts the camera feed, as the engine's render thread does.
package ru.branero.android.arblocks;

import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceViewEVI.class)
public class ShadowSurfaceViewEVI extends ShadowSurfaceView {
	
	public static final String TAG = "arblocks";
	
	/** The texture id the stand-in hands to startCamera. */
	public static final int TEXTURE_ID = 1;
	
	@RealObject
	SurfaceViewEVI m_View;
	
	@Implementation
	protected void construct(String aFilesDir)
	{
		Log.i(TAG, "construct " + aFilesDir);
	}
	
	@Implementation
	protected void destruct()
	{
		Log.i(TAG, "destruct");
	}
	
	@Implementation
	protected void cameraFrameAvailable(byte[] data)
	{
		Log.i(TAG, "cameraFrameAvailable " + data.length);
	}
	
	@Implementation
	protected void setupCamera(int width, int height, double fx, double fy)
	{
		Log.i(TAG, String.format("setupCamera %d %d %f %f", width, height, fx, fy));
	}
	
	@Implementation
	protected void setSurface(Surface aSurface)
	{
		Log.i(TAG, "setSurface " + aSurface);
	}
	
	@Implementation
	protected void start()
	{
		Log.i(TAG, "start");
		m_View.startCamera(TEXTURE_ID);
		m_View.resumeCamera();
	}
	
	@Implementation
	protected void stop()
	{
		Log.i(TAG, "stop");
	}
	
	@Implementation
	protected void touchBegan(int aTouchId, int aTouchPhase, float aX, float aY, double aTime)
	{
		Log.i(TAG, String.format("touchBegan %d %d %.1f %.1f %.3f", aTouchId, aTouchPhase, aX, aY, aTime));
	}
	
	@Implementation
	protected void touchMoved(int aTouchId, int aTouchPhase, float aX, float aY)
	{
		Log.i(TAG, String.format("touchMoved %d %d %.1f %.1f", aTouchId, aTouchPhase, aX, aY));
	}
	
	@Implementation
	protected void touchEnded(int aTouchId, int aTouchPhase, float aX, float aY, int aTapCount, double aTime)
	{
		Log.i(TAG, String.format("touchEnded %d %d %.1f %.1f %d %.3f", aTouchId, aTouchPhase, aX, aY, aTapCount, aTime));
	}
	
	@Implementation
	protected void addTouchPoint(int aTouchId, int aTouchPhase, float aX, float aY)
	{
		Log.i(TAG, String.format("addTouchPoint %d %d %.1f %.1f", aTouchId, aTouchPhase, aX, aY));
	}
}
