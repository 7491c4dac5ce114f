package anwar.zahid.ceramah.offline.majelis.ulama;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * A page of the photo viewer: the photo from the assets, loaded with Glide, with its title and
 * caption.
 */
public class PhotoViewerFragment extends Fragment {
	private static final String ARG_ASSET_PATH = "asset_path";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String ARG_CAPTION_VISIBLE = "caption_visible";
	private AdManager imageCache;
	private TextView captionView;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
			boolean captionVisible, AdManager imageCache) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ASSET_PATH, assetPath);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
		fragment.setArguments(args);
		fragment.imageCache = imageCache;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
		Bundle args = getArguments();
		String assetPath = args.getString(ARG_ASSET_PATH);
		ImageView photo = (ImageView) view.findViewById(R.id.photo);
		// The grid's cached thumbnail, if any, shows until the full photo is loaded
		BitmapDrawable thumbnail = imageCache == null ? null : imageCache.getDrawable(assetPath, null);
		Glide.with(this).load(Uri.parse("file:///android_asset/" + assetPath)).placeholder(thumbnail).into(photo);
		// A long press on the photo opens the viewer's context menu
		getActivity().registerForContextMenu(photo);
		((TextView) view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
		captionView = (TextView) view.findViewById(R.id.caption);
		captionView.setText(args.getString(ARG_CAPTION));
		setCaptionVisible(args.getBoolean(ARG_CAPTION_VISIBLE), false);
		return view;
	}

	/**
	 * Shows or hides the caption, fading it when the user asked. The state is kept in the
	 * arguments, so a page that is recreated keeps it.
	 */
	public void setCaptionVisible(boolean visible, boolean userRequested) {
		getArguments().putBoolean(ARG_CAPTION_VISIBLE, visible);
		if (captionView != null && visible != (captionView.getVisibility() == View.VISIBLE)) {
			if (userRequested) {
				captionView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						visible ? android.R.anim.fade_in : android.R.anim.fade_out));
			}
			captionView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
