package anwar.zahid.ceramah.offline.majelis.ulama;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable repeat;
	private boolean running;

	public BlinkTimer(final Runnable tick) {
		repeat = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(repeat, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeat);
	}
}
