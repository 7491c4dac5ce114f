/*
 * Stand-in for an obfuscated support-library name that no served package has: the refresh
 * spinner on a menu item, handing on to MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import anwar.zahid.ceramah.offline.majelis.ulama.R;

public final class g {
	private g() {
	}

	/** Removes the spinner. */
	public static void a(MenuItem item) {
		MenuItemCompat.setActionView(item, (View) null);
	}

	/** Shows a spinner in place of the item. */
	public static void b(MenuItem item) {
		MenuItemCompat.setActionView(item, R.layout.refresh_progress);
	}
}
