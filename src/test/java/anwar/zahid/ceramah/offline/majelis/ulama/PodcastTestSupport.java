package anwar.zahid.ceramah.offline.majelis.ulama;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Runs the podcast's services as the system would (bound, and started with the intents the app
 * sends), plays media through Robolectric's player, and serves the podcast feed and its remote
 * episode on this machine, where the track resources point.
 */
final class PodcastTestSupport {
	static final String PKG = "anwar.zahid.ceramah.offline.majelis.ulama";
	static final String REMOTE = "http://localhost:18152/Podcast19152/episode3.wav";
	static final String FEED = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Ceramah</title><item><title>Ceramah 3</title><description>The third talk</description>"
			+ "<pubDate>Mon, 02 Jan 2023 10:00:00 +0000</pubDate><itunes:duration>1:05</itunes:duration>"
			+ "<enclosure url=\"" + REMOTE + "\" type=\"audio/wav\"/></item></channel></rss>";
	/** While set, the server holds the remote episode after each 1 KB chunk. */
	static volatile boolean held;
	/** The server answers 404 to everything. */
	static volatile boolean offline;
	private static HttpServer server;
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	private PodcastTestSupport() {
	}

	/** Starts the server once, and binds fresh services for each test. */
	static void setUp() throws IOException {
		held = false;
		offline = false;
		services.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("localhost", 18152), 0);
			server.createContext("/Podcast19152/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				byte[] body = offline ? null : path.endsWith("feed.xml") ? FEED.getBytes("UTF-8")
						: path.endsWith("episode3.wav") ? Files.readAllBytes(Paths.get(
								"src/main/assets/Podcast19152/podcast_playlist_574847_547916_19152/episode1.wav")) : null;
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "text/xml" : "audio/wav");
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						for (int i = 0; i < body.length; i += 1024) {
							out.write(body, i, Math.min(1024, body.length - i));
							out.flush();
							while (held) {
								Thread.sleep(10);
							}
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				exchange.close();
			});
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r);
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
		bind(AudioCacheService.class, ".AudioCache.action.START");
		bind(AudioService.class, ".audio.action.START", ".audio.action.PLAY");
	}

	private static void bind(Class<? extends Service> type, String... actions) {
		Service service = service(type);
		for (String action : actions) {
			Intent intent = new Intent(PKG + action, null, RuntimeEnvironment.getApplication(), type);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
		}
	}

	/** The running service of that class, created anew once it has stopped itself. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
			controller.destroy();
			controller = null;
		}
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Hands the started services their intents and runs the main thread until the condition
	 * holds; fails after 20 s.
	 */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				try {
					service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
							.onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The broadcasts sent so far, copied under the list's lock, as services send them from their own threads. */
	static List<Intent> broadcasts() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		synchronized (sent) {
			return new ArrayList<>(sent);
		}
	}

	/**
	 * Once a cancel of the held download is asked for: hands the cancel to the downloader, lets the
	 * server go on, and waits until the downloader's worker has ended the download too.
	 */
	static void releaseCancelledDownload() {
		long before = cancels();
		await(() -> true);
		held = false;
		await(() -> cancels() == before + 2);
	}

	private static long cancels() {
		return broadcasts().stream().filter(i -> (PKG + ".FileDownloader.broadcast.CANCELLED").equals(i.getAction())).count();
	}

	/** Podcast19152 as the home screen opens it, once its three episodes are listed. */
	static Podcast19152 openPodcast() {
		return openList(Podcast19152.class);
	}

	/** The podcast of that class as the home screen opens it, once its three episodes are listed. */
	static <T extends Activity> T openList(Class<T> type) {
		T podcast = AppTestSupport.open(type);
		RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
		await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
		return podcast;
	}

	/** Taps the podcast's row and opens the episode screen it starts. */
	static <T extends Activity> T openEpisode(Activity podcast, int row, Class<T> type) {
		row(podcast, row).performClick();
		T episode = Robolectric.buildActivity(type, shadowOf(podcast).getNextStartedActivity()).setup().get();
		await(() -> true);
		return episode;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The status line of a row of the list. */
	static String rowStatus(Activity podcast, int row) {
		RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
		list.getAdapter().notifyDataSetChanged();
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		return ((TextView) list.getChildAt(row).findViewById(R.id.status_text)).getText().toString();
	}

	static View row(Activity podcast, int row) {
		return ((RecyclerView) podcast.findViewById(R.id.recycler)).getChildAt(row);
	}

	/** Opens the view's context menu and selects its entry of that group (or id); false if absent. */
	static boolean contextMenu(Activity activity, View view, int action) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == action || item.getItemId() == action) {
				return activity.onContextItemSelected(item);
			}
		}
		return false;
	}

	static boolean option(Activity activity, int id) {
		return activity.onOptionsItemSelected(new RoboMenuItem(id));
	}
}
