package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Application;

/**
 * The application; its instance is set on construction, as content providers start before
 * onCreate.
 */
public class AndromoApplication extends Application {
	private static AndromoApplication instance;

	public AndromoApplication() {
		instance = this;
	}

	public static AndromoApplication getInstance() {
		return instance;
	}
}
