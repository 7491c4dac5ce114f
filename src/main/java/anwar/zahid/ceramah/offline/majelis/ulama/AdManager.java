package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

/**
 * The gallery's image cache: images from the app's assets, decoded in the background at about
 * the size of their view and kept in memory by asset path.
 */
public class AdManager {
	private static AdManager instance;
	private final LruCache<String, BitmapDrawable> cache;

	private AdManager(Context context) {
		// An eighth of the memory the app may use, counted in KB
		int memoryKb = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024;
		cache = new LruCache<String, BitmapDrawable>(memoryKb / 8) {
			@Override
			protected int sizeOf(String assetPath, BitmapDrawable drawable) {
				return drawable.getBitmap().getByteCount() / 1024;
			}
		};
	}

	public static synchronized AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager(context);
		}
		return instance;
	}

	/**
	 * The cached image of the asset, or null; then, given a callback, the asset is loaded in the
	 * background, cached and handed to the callback.
	 */
	public BitmapDrawable getDrawable(String assetPath, ImageLoadCallback callback) {
		BitmapDrawable drawable = cache.get(assetPath);
		if (drawable == null && callback != null) {
			new LoadTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return drawable;
	}

	private class LoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
		private final ImageLoadCallback callback;
		private final Resources resources;
		private final int size;

		LoadTask(ImageLoadCallback callback) {
			this.callback = callback;
			resources = callback.target.getResources();
			ViewGroup.LayoutParams params = callback.target.getLayoutParams();
			size = params == null ? 0 : params.width;
		}

		@Override
		protected BitmapDrawable doInBackground(Void... none) {
			AssetManager assets = resources.getAssets();
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				decode(assets, options);
				// Halve the image while it stays at least as large as its view
				options.inSampleSize = 1;
				while (size > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				return new BitmapDrawable(resources, decode(assets, options));
			} catch (IOException e) {
				return null;
			}
		}

		private Bitmap decode(AssetManager assets, BitmapFactory.Options options) throws IOException {
			InputStream in = assets.open(callback.assetPath);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		}

		@Override
		protected void onPostExecute(BitmapDrawable drawable) {
			if (drawable != null && drawable.getBitmap() != null) {
				cache.put(callback.assetPath, drawable);
				callback.onImageLoaded(drawable);
			}
		}
	}
}
