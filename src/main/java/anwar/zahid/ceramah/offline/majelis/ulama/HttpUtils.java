package anwar.zahid.ceramah.offline.majelis.ulama;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP requests for downloads, feeds and stream status pages.
 */
public final class HttpUtils {
	private HttpUtils() {
	}

	/** Told of a download's progress; returning true from onProgress stops it. */
	public interface ProgressListener {
		boolean onProgress(long bytesSoFar);

		void addBytes(long bytes);
	}

	/**
	 * Opens a GET request and reads its response code; a code of 400 or more is an IOException.
	 * The accept type and user agent are sent when not null.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMs,
			int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		}
		return connection;
	}

	/** True when the response's content type, without parameters, is one of the given types. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
		String type = connection.getContentType();
		return type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase());
	}

	/**
	 * Writes the response body to the file. The listener gets the content length once, when it is
	 * known, then the bytes so far after each chunk; the download stops when it answers true.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
			throws IOException {
		long length = connection.getContentLength();
		if (length > 0) {
			listener.addBytes(length);
		}
		InputStream in = connection.getInputStream();
		OutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (IOException e) {
			in.close();
			connection.disconnect();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			long total = 0;
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				total += n;
				if (listener.onProgress(total)) {
					break;
				}
			}
		} finally {
			out.close();
			in.close();
			connection.disconnect();
		}
	}
}
