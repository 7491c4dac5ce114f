/*
 * Stand-in for an obfuscated support-library name that no served package has: the permission
 * check of ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public final class a_2 {
	private a_2() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
