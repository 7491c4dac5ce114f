/*
 * Starts the home screen through the shared launch helper and checks that its list holds 60
 * entries under the app title. It then clicks the last row and checks that the next started
 * activity is a view intent for the store page of this package.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void startsFromLauncherWithAllEntriesAndStoreLinkOpensStore() {
		HomeActivity home = AppTestSupport.launchHome();
		ListView list = (ListView) home.findViewById(R.id.list);
		assertEquals(60, list.getAdapter().getCount());
		assertEquals("Anwar Zahid Ceramah Offline", home.getSupportActionBar().getTitle().toString());

		// The rate row is last, so with 60 entries its position is 59.
		int store = list.getAdapter().getCount() - 1;
		assertEquals("Rate this app", list.getAdapter().getItem(store));
		list.performItemClick(null, store, store);

		Intent sent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(Uri.parse("market://details?id=anwar.zahid.ceramah.offline.majelis.ulama"), sent.getData());
	}
}
