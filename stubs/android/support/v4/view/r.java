/*
 * Stand-in for an obfuscated support-library name that no served package has: ViewCompat's
 * invalidation on the next animation frame, handing on to ViewCompat.
 */
package android.support.v4.view;

import android.view.View;

public final class r {
	private r() {
	}

	/** Invalidates the view on the next animation frame. */
	public static void c(View view) {
		ViewCompat.postInvalidateOnAnimation(view);
	}
}
