/*
 * Tests drive MainActivity under Robolectric and check the engine's calls. Before each test,
 * launch gives the camera the parameters of Device.CAMERA, launches the activity through Device
 * and keeps its SurfaceViewEVI. Tests then play surface callbacks, taps and lifecycle steps. They
 * read the engine's calls back from the log that ShadowSurfaceViewEVI writes under its tag, and
 * they reach the camera through the static SurfaceViewEVI.m_Camera. BusyCamera's static busy flag
 * makes Camera.open throw for the one test whose config installs it.
 */
package ru.branero.android.arblocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import ru.branero.android.arblocks.Tales1.MainActivity;

/** The jobs, each through MainActivity as Robolectric launches it; the engine seen through its stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	
	ActivityController<MainActivity> m_Controller;
	SurfaceViewEVI m_View;
	
	@Before
	public void launch() throws Exception
	{
		// The parameters must be set before launching, since Device.camera only shapes what the
		// next Camera.open reports.
		Device.camera(Device.CAMERA);
		m_Controller = Device.launch();
		m_View = m_Controller.get().m_SurfaceView;
	}
	
	/**
	 * Joins the engine's log messages with one per line, so a test can check the end of the call
	 * sequence with endsWith.
	 */
	static String engine()
	{
		StringBuilder calls = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowSurfaceViewEVI.TAG)) {
			calls.append(item.msg).append('\n');
		}
		return calls.toString();
	}
	
	@Test
	public void launchShowsSplashThenEngineView()
	{
		// Device logs the content view once before start and once after the load, so the first
		// entry shows the splash.
		assertTrue(ShadowLog.getLogsForTag("Device").get(0).msg.startsWith("showing android.widget.ImageView"));
		assertSame(m_View, Device.content(m_Controller.get()));
		// The whole log holding one line shows that the engine was constructed once, with the
		// files directory, and that nothing else ran before a surface exists.
		assertEquals("construct " + m_Controller.get().getFilesDir().getAbsolutePath() + "\n", engine());
	}
	
	@Test
	public void assetsAreCopiedWithTheirFoldersButNotTheFrameworks() throws Exception
	{
		File files = m_Controller.get().getFilesDir();
		// Only "data" appears because copyAssets skips names the framework's asset manager also
		// lists; the nested greeting file shows that folders are kept.
		assertArrayEquals(new String[] {"data"}, files.list());
		assertEquals("hello\n", new String(Files.readAllBytes(new File(files, "data/sub/greeting.txt").toPath())));
	}
	
	@Test
	public void firstSurfaceChangeSetsUpAndStartsCameraOnce()
	{
		// A second size report, rotated to 720x1280; the log's ending shows it adds no further
		// setup or start.
		Device.surface(m_View, 1280, 720).emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
		Camera.Parameters param = SurfaceViewEVI.m_Camera.getParameters();
		assertEquals("1280x720", param.get("preview-size"));
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, param.getFocusMode());
		assertEquals("true", param.get("recording-hint"));
		assertEquals(Camera.Parameters.ANTIBANDING_50HZ, param.getAntibanding());
		assertEquals("30000,30000", param.get("preview-fps-range"));
		assertTrue(param.getVideoStabilization());
		// 1280 × 720 × 3 / 2 = 1,382,400 bytes per buffer, the same length that
		// cameraFrameAvailable logs later.
		assertEquals(1280 * 720 * 3 / 2, m_View.m_CameraBuffers[1].length);
		// fy/fx here is 1.539601/0.866025 ≈ 1280/720; with 640x480 below it is 1.154701/0.866025 ≈
		// 640/480.
		assertTrue(engine().endsWith("setSurface null\nsetupCamera 1280 720 0.866025 1.539601\nstart\n"));
	}
	
	@Test
	public void withNoFittingSizeCameraKeepsItsSizeAndFocus()
	{
		// Only 1920x1080 is offered, so no listed size fits the 1280x720 surface, and the expected
		// setup keeps CAMERA's 640x480.
		Device.camera("preview-size-values", "1920x1080", "focus-mode", "fixed");
		Device.surface(m_View, 1280, 720);
		assertEquals("fixed", SurfaceViewEVI.m_Camera.getParameters().getFocusMode());
		assertTrue(engine().endsWith("setupCamera 640 480 0.866025 1.154701\nstart\n"));
	}
	
	@Test
	public void cameraOfferingLessFallsBackOrKeepsItsOwn()
	{
		// Continuous-video focus, 50 Hz antibanding and stabilization are all missing, so the
		// assertions expect auto focus, the camera's own "auto" antibanding and stabilization left
		// false.
		Device.camera("focus-mode-values", "macro,auto", "antibanding", "auto", "antibanding-values", "auto,60hz",
				"video-stabilization", "false", "video-stabilization-supported", "false");
		Device.surface(m_View, 1280, 720);
		Camera.Parameters param = SurfaceViewEVI.m_Camera.getParameters();
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, param.getFocusMode());
		assertEquals("auto", param.getAntibanding());
		assertEquals("false", param.get("video-stabilization"));
	}
	
	/** A camera another app holds: open() throws while busy is set. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		static boolean busy;
		
		@Implementation
		protected static Camera open()
		{
			if (busy) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open(0);
		}
	}
	
	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraLeavesEngineStoppedUntilRestartAndNoAntibandingIsKept()
	{
		// With busy set, open throws during surface setup, and the engine must never get
		// setupCamera.
		BusyCamera.busy = true;
		Device.surface(m_View, 1280, 720);
		assertFalse(engine().contains("setupCamera"));
		BusyCamera.busy = false;
		// Removes the antibanding list from the parameters the next open sees, so the restart
		// below runs with no antibanding to choose.
		Camera.open().getParameters().remove("antibanding-values");
		// onRestart reaches the view, which must now open the camera and set it up with the saved
		// size.
		m_Controller.pause().stop().restart();
		assertTrue(engine().endsWith("setupCamera 1280 720 0.866025 1.539601\nstart\n"));
	}
	
	@Test
	public void engineRunsTheCameraFeed()
	{
		Device.surface(m_View, 1280, 720);
		ShadowCamera camera = shadowOf(SurfaceViewEVI.m_Camera);
		assertTrue(camera.isPreviewing());
		assertEquals(SurfaceViewEVI.CAMERA_BUFFERS, camera.getAddedCallbackBuffers().size());
		camera.invokePreviewCallback(m_View.m_CameraBuffers[0]);
		assertTrue(engine().endsWith("start\ncameraFrameAvailable 1382400\n"));
		// After a frame, its buffer is added back to the camera, landing after the CAMERA_BUFFERS
		// buffers added at start.
		assertSame(m_View.m_CameraBuffers[0], camera.getAddedCallbackBuffers().get(SurfaceViewEVI.CAMERA_BUFFERS));
		m_View.cameraUpdateTexImage();
		// While paused, a frame leaves the log's ending unchanged; after resumeCamera frames reach
		// the engine again.
		m_View.pauseCamera();
		camera.invokePreviewCallback(m_View.m_CameraBuffers[1]);
		assertTrue(engine().endsWith("start\ncameraFrameAvailable 1382400\n"));
		m_View.resumeCamera();
		camera.invokePreviewCallback(m_View.m_CameraBuffers[1]);
		assertTrue(engine().endsWith("cameraFrameAvailable 1382400\ncameraFrameAvailable 1382400\n"));
	}
	
	@Test
	public void openInBrowserStartsViewIntent()
	{
		m_View.openInBrowser("https://example.org/tale");
		Intent intent = shadowOf(m_Controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/tale"), intent.getData());
	}
	
	@Test
	public void tapsReachEngineAndDoubleTapFocuses()
	{
		Device.surface(m_View, 1280, 720);
		// Taps at 1000 and 1150 ms appear as seconds (1.000, 1.050, 1.150, 1.200). The second gets
		// tap count 2 and asks the camera to autofocus.
		Device.tap(m_View, 1000, 10, 20);
		Device.tap(m_View, 1150, 10, 20);
		assertTrue(engine().endsWith("touchBegan 0 1 10.0 20.0 1.000\ntouchEnded 0 4 10.0 20.0 1 1.050\n"
				+ "touchBegan 0 1 10.0 20.0 1.150\ntouchEnded 0 4 10.0 20.0 2 1.200\n"));
		assertTrue(shadowOf(SurfaceViewEVI.m_Camera).hasRequestedAutoFocus());
	}
	
	@Test
	public void eachPointerReachesEngineWithItsOwnId()
	{
		MotionEvent.PointerProperties first = new MotionEvent.PointerProperties();
		MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
		first.id = 3;
		second.id = 7;
		MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
		at.x = 10;
		at.y = 20;
		// Pointer index 1 (id 7) goes down, so it is the touch that begins. The other pointer, id
		// 3, is passed along through addTouchPoint with phase 0.
		m_View.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, new MotionEvent.PointerProperties[] {first, second}, new MotionEvent.PointerCoords[] {at, at}, 0, 0, 1, 1, 0, 0, 0, 0));
		assertTrue(engine().endsWith("touchBegan 7 1 10.0 20.0 1.000\naddTouchPoint 3 0 10.0 20.0\n"));
	}
	
	@Test
	public void activityStopPausesRestartResumesDestroyDestructs()
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = Device.surface(m_View, 1280, 720);
		Camera camera = SurfaceViewEVI.m_Camera;
		m_Controller.pause().stop();
		assertTrue(shadowOf(camera).isReleased());
		m_Controller.restart().start().resume();
		assertNotNull(SurfaceViewEVI.m_Camera);
		// Destroying the surface must release the camera and null the static, before the final
		// stop and destruct.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		assertNull(SurfaceViewEVI.m_Camera);
		m_Controller.pause().stop().destroy();
		assertTrue(engine().endsWith("start\nstop\nsetupCamera 1280 720 0.866025 1.539601\nstart\nstop\ndestruct\n"));
	}
	
	@Test
	public void lifecycleBeforeTheViewExistsIsHarmless()
	{
		// An executor that drops the load task, so the view is never created and every lifecycle
		// callback meets a null m_SurfaceView.
		ShadowPausedAsyncTask.overrideExecutor(loadTask -> { });
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().pause().stop().destroy().get();
		assertNull(activity.m_SurfaceView);
	}
}
