package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): launches the app and prints what its home screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		HomeActivity home = AppTestSupport.launchHome();
		System.out.println("== " + home.getSupportActionBar().getTitle());
		ListView list = (ListView) home.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println((i + 1) + ". " + list.getAdapter().getItem(i));
		}
	}
}
