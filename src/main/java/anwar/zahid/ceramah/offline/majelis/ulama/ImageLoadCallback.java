package anwar.zahid.ceramah.offline.majelis.ulama;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Takes an image that the image cache ({@link AdManager}) has loaded to its view, unless the
 * view has since been bound to another image: the view's tag names the asset it waits for.
 */
public class ImageLoadCallback {
	final ImageView target;
	final String assetPath;

	public ImageLoadCallback(ImageView target, String assetPath) {
		this.target = target;
		this.assetPath = assetPath;
	}

	void onImageLoaded(BitmapDrawable drawable) {
		if (assetPath.equals(target.getTag())) {
			target.setImageDrawable(drawable);
			target.setTag(null);
		}
	}
}
