/*
 * Shows a full-screen launch image, then runs copyAssets on a background thread and, once it
 * returns, calls createSurface on the UI thread, so createSurface never runs before copying ends.
 */
package ru.branero.android.arblocks.Tales1;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.branero.android.ARcubes.Tales1.R;
import ru.branero.android.arblocks.ActivityEVI;

public class MainActivity extends ActivityEVI {
	ImageView m_ImageView;
	LoadTask m_LoadTask;
	private class LoadTask extends AsyncTask<Void/* входящий тип*/, Integer/*передается в onProgressUpdate*/, Boolean/*возвращается в onPostExecute*/> {
		public LoadTask() {
			
		}
		protected Boolean doInBackground(Void... params) {
			copyAssets();
			return true;
		}
		/**
		 * Runs on the UI thread; result is always true here, so it is ignored.
		 */
		protected void onPostExecute(Boolean result) {
			createSurface();
		}
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // splash screen здесь
        m_ImageView = new ImageView(this);
        m_ImageView.setImageResource(R.raw.launch);
        m_ImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // addContentView adds the image alongside any existing content instead of replacing it,
        // filling the window in both directions.
        addContentView(m_ImageView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_LoadTask = new LoadTask();
        m_LoadTask.execute();
    }

}
