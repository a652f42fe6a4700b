package ru.branero.android.arblocks;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class ActivityEVI extends Activity {
	
	protected SurfaceViewEVI m_SurfaceView;
	
	/**
	 * Copies every asset of the app into getFilesDir(), folders kept, where the native part
	 * reads them. The framework's own assets, which the asset manager lists too, stay out.
	 */
	protected void copyAssets()
	{
		Log.i("ActivityEVI", "Copying assets...");
		try {
			List<String> framework = Arrays.asList(Resources.getSystem().getAssets().list(""));
			for (String name : getAssets().list("")) {
				if (!framework.contains(name)) {
					copyAssets(name);
				}
			}
			Log.i("ActivityEVI", "Assets copied!");
		} catch (IOException ioe) {
			Log.e("ActivityEVI", "Failed to copy assets!", ioe);
		}
	}
	
	/**
	 * Copies the file or folder at aPath. A folder may list its files one level deep or as
	 * whole paths below it; a file lists nothing.
	 */
	private void copyAssets(String aPath) throws IOException
	{
		String[] names = getAssets().list(aPath);
		for (String name : names) {
			copyAssets(aPath + "/" + name);
		}
		if (names.length > 0) {
			return;
		}
		File file = new File(getFilesDir(), aPath);
		file.getParentFile().mkdirs();
		InputStream in = getAssets().open(aPath);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
		Log.i("ActivityEVI", "Copied " + aPath);
	}
	
	/**
	 * Shows the camera view in place of the splash.
	 */
	protected void createSurface()
	{
		Log.i("ActivityEVI", "Creating surface...");
		m_SurfaceView = new SurfaceViewEVI(this);
		setContentView(m_SurfaceView);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (m_SurfaceView != null) {
			m_SurfaceView.onActivityPause();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (m_SurfaceView != null) {
			m_SurfaceView.onActivityResume();
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if (m_SurfaceView != null) {
			m_SurfaceView.onActivityStop();
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (m_SurfaceView != null) {
			m_SurfaceView.onActivityRestart();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (m_SurfaceView != null) {
			m_SurfaceView.onActivityDestroy();
		}
	}
}
