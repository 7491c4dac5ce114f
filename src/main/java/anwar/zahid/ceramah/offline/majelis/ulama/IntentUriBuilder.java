package anwar.zahid.ceramah.offline.majelis.ulama;

import android.net.Uri;

/**
 * Rebuilds a link for another app, keeping only the parts its flags name besides the scheme.
 */
public class IntentUriBuilder {
	public static final int AUTHORITY = 0x01;
	public static final int QUERY = 0x08;
	public static final int FRAGMENT = 0x10;
	/** The path, or all that follows the scheme of an opaque link such as tel: or mailto:. */
	public static final int PATH = 0x20;

	/** Nothing but the scheme. */
	public static final int DEFAULT_FLAGS = 0;
	/** The store's page ("details", "developer") is the authority of market:// links. */
	public static final int MARKET_FLAGS = AUTHORITY;

	public static Uri build(Uri uri, int flags) {
		StringBuilder built = new StringBuilder(uri.getScheme()).append(':');
		String part = uri.getEncodedSchemeSpecificPart();
		String query = null;
		int queryStart = part.indexOf('?');
		if (queryStart >= 0) {
			query = part.substring(queryStart + 1);
			part = part.substring(0, queryStart);
		}
		if (uri.isHierarchical()) {
			if ((flags & AUTHORITY) != 0 && uri.getEncodedAuthority() != null) {
				built.append("//").append(uri.getEncodedAuthority());
			}
			if ((flags & PATH) != 0 && uri.getEncodedPath() != null) {
				built.append(uri.getEncodedPath());
			}
		} else if ((flags & PATH) != 0) {
			built.append(part);
		}
		if ((flags & QUERY) != 0 && query != null) {
			built.append('?').append(query);
		}
		if ((flags & FRAGMENT) != 0 && uri.getEncodedFragment() != null) {
			built.append('#').append(uri.getEncodedFragment());
		}
		return Uri.parse(built.toString());
	}

	/** The whole link. */
	public static Uri build(Uri uri) {
		return build(uri, AUTHORITY | PATH | QUERY | FRAGMENT);
	}
}
