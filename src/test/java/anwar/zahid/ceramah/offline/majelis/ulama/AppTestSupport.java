package anwar.zahid.ceramah.offline.majelis.ulama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Starts the app as the launcher does, and opens its screens from the home screen. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/** The manifest's launcher activity, created, started and resumed. */
	public static HomeActivity launchHome() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return (HomeActivity) Robolectric.buildActivity(HomeActivity.class, main).setup().get();
	}

	/** Taps the home entry of the given class and returns the intent it starts. */
	public static Intent tapEntry(HomeActivity home, String className) {
		String[] classes = home.getResources().getStringArray(R.array.home_classes);
		int position = Arrays.asList(classes).indexOf(className);
		ListView list = (ListView) home.findViewById(R.id.list);
		list.performItemClick(null, position, position);
		return shadowOf(home).getNextStartedActivity();
	}

	/** Opens the screen of the given class from the home screen. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Class<T> screen) {
		Intent intent = tapEntry(launchHome(), screen.getSimpleName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
