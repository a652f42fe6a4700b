// Stand-in for the device, under Robolectric (the host): it gives the camera's parameters,
// launches MainActivity, plays the window system's surface callbacks and a finger's taps.
// Its test is the README's start: mvn -q test -Dtest=Device, which prints the app's log.
package ru.branero.android.arblocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import ru.branero.android.arblocks.Tales1.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Device {
	
	/** What the back camera of a phone reports, the parameters doResume reads. */
	public static final String[] CAMERA = {
		"preview-size", "640x480",
		"preview-size-values", "1920x1080,1280x720,640x480",
		"focus-mode-values", "auto,continuous-picture,continuous-video",
		"antibanding-values", "auto,50hz,60hz,off",
		"preview-fps-range-values", "(15000,15000),(15000,30000),(24000,24000)",
		"horizontal-view-angle", "60.0",
		"vertical-view-angle", "45.0",
		"focal-length", "4.2",
		"video-stabilization-supported", "true",
	};
	
	/** Sets the camera's parameters, as the device reports them to the next Camera.open(). */
	public static void camera(String... aKeyValues)
	{
		Camera camera = Camera.open();
		Camera.Parameters param = camera.getParameters();
		for (int i = 0; i < aKeyValues.length; i += 2) {
			param.set(aKeyValues[i], aKeyValues[i + 1]);
		}
		camera.setParameters(param);
		camera.release();
	}
	
	/** Launches MainActivity and runs its main looper until LoadTask has shown the view. */
	public static ActivityController<MainActivity> launch() throws InterruptedException
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		Log.i("Device", "showing " + content(controller.get()));
		controller.start().postCreate(null).resume().visible();
		while (controller.get().m_SurfaceView == null) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Log.i("Device", "showing " + content(controller.get()));
		return controller;
	}
	
	/** The view the activity shows, the first of its content. */
	public static View content(Activity aActivity)
	{
		return ((ViewGroup) aActivity.findViewById(android.R.id.content)).getChildAt(0);
	}
	
	/** The window system creates the view's surface and reports its size. */
	public static ShadowSurfaceView.FakeSurfaceHolder surface(SurfaceViewEVI aView, int aWidth, int aHeight)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(aView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, aWidth, aHeight);
		return holder;
	}
	
	/** A finger's tap at aTime milliseconds, down and up 50 ms later. */
	public static void tap(View aView, long aTime, float aX, float aY)
	{
		aView.dispatchTouchEvent(MotionEvent.obtain(aTime, aTime, MotionEvent.ACTION_DOWN, aX, aY, 0));
		aView.dispatchTouchEvent(MotionEvent.obtain(aTime, aTime + 50, MotionEvent.ACTION_UP, aX, aY, 0));
	}
	
	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		camera(CAMERA);
		ActivityController<MainActivity> controller = launch();
		SurfaceViewEVI view = controller.get().m_SurfaceView;
		surface(view, 1280, 720);
		shadowOf(SurfaceViewEVI.m_Camera).invokePreviewCallback(view.m_CameraBuffers[0]);
		tap(view, 1000, 640, 360);
		controller.pause().stop().destroy();
	}
}
