package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme look-ups.
 */
public class ThemeUtils {
	/** The toolbar's text colour when a theme gives none. */
	private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

	/** The theme the manifest gives the screen, or -1 when it cannot be read. */
	public static int getThemeResId(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** The resource a theme attribute of the context points at, or 0 when it has none. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary text colour of a theme style, for toColor. */
	public static TypedArray resolveTheme(Context context, int styleResId) {
		return context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.textColorPrimary });
	}

	/** The colour resolveTheme found, then releases it. */
	public static int toColor(TypedArray attributes) {
		int color = attributes.getColor(0, DEFAULT_TEXT_COLOR);
		attributes.recycle();
		return color;
	}
}
