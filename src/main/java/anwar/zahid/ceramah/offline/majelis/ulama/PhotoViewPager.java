package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo viewer's pager.
 */
public class PhotoViewPager extends ViewPager {
	/** The view of the current page that takes the touches ahead of the pager; a page change clears it. */
	View touchTarget;

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
