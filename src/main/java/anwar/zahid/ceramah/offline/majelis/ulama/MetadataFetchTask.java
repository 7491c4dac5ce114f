package anwar.zahid.ceramah.offline.majelis.ulama;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's Shoutcast server, given the stream's URL.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2> {
	/** The page does not hold the status fields; the html is handed on. */
	public static final int ERROR_BAD_HTML = -1;
	/** The server did not answer; there is no html. */
	public static final int ERROR_NO_ANSWER = -2;

	/** Gets the status, or an error code with the page's html; called on the main thread. */
	public interface DownloadCallback {
		void onResult(TrackInfo2 result);

		void onError(String html, int errorCode);
	}

	private final DownloadCallback callback;
	private String html;
	private int errorCode;

	public MetadataFetchTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo2 doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			HttpURLConnection connection = HttpUtils.openConnection(
					new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString(),
					null, "Mozilla/5.0", 30000, 60000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
				connection.disconnect();
			}
			html = bytes.toString("UTF-8");
			String body = html.replaceAll("(?s).*<body>|</body>.*", "");
			return new TrackInfo2(body.split(",", 7));
		} catch (IOException e) {
			errorCode = ERROR_NO_ANSWER;
		} catch (RuntimeException e) {
			errorCode = ERROR_BAD_HTML;
		}
		return null;
	}

	@Override
	protected void onPostExecute(TrackInfo2 result) {
		if (result != null) {
			callback.onResult(result);
		} else {
			callback.onError(html, errorCode);
		}
	}
}
