/*
 * Drives the app's web-page screens under Robolectric, starting from the home list, and checks
 * what each screen's WebView loads and how its WebViewClient handles link clicks. Helpers find the
 * WebView, pass a URL to the client's shouldOverrideUrlLoading as a tap would, and build the
 * activity an Intent names. Started activities are read back one at a time from the shadow
 * activity's queue, and toasts from ShadowToast. So each assertion reads the next Intent right
 * after the click that caused it.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	private static final String PKG = "anwar.zahid.ceramah.offline.majelis.ulama";

	private static WebView webView(Activity screen) {
		return (WebView) screen.findViewById(R.id.webView1);
	}

	/**
	 * Returns true when the client dealt with the URL itself, by starting an activity or showing a
	 * toast, and false when the WebView should load it in place.
	 */
	private static boolean click(Activity screen, String url) {
		return shadowOf(webView(screen)).getWebViewClient().shouldOverrideUrlLoading(webView(screen), url);
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		// Resolves the screen class from the Intent's component name, so an Intent produced by a
		// click can be launched as a real activity; setup() takes it through create, start and
		// resume.
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void everyWebScreenOpensFromHomeShowsItsPageAndFollowsLinks() throws Exception {
		HomeActivity home = AppTestSupport.launchHome();
		int screens = 0;
		// Only home entries whose class names begin with Html or Website are web screens; the rest
		// are skipped, and the count of screens checked must come to 46.
		for (String name : home.getResources().getStringArray(R.array.home_classes)) {
			if (!name.startsWith("Html") && !name.startsWith("Website")) {
				continue;
			}
			screens++;
			Activity screen = start(AppTestSupport.tapEntry(home, name));
			// Each screen's start page is the string resource named after its class plus
			// "_webview_content", found by identifier so that no per-screen R field is needed.
			int content = screen.getResources().getIdentifier(name + "_webview_content", "string", PKG);
			assertEquals(name, screen.getString(content), shadowOf(webView(screen)).getLastLoadedUrl());

			// An andromo link names the target screen as its host and passes its path as the
			// NAVIGATION_PAGE extra; tel: opens the dialer; an https link returns false, so the
			// page loads inside the WebView.
			assertTrue(click(screen, "andromo://Html55776/page2.html"));
			Intent opened = shadowOf(screen).getNextStartedActivity();
			assertEquals(name, PKG + ".Html55776", opened.getComponent().getClassName());
			assertEquals("/page2.html", opened.getStringExtra(PKG + ".NAVIGATION_PAGE"));

			assertTrue(click(screen, "tel:+620000000"));
			Intent dial = shadowOf(screen).getNextStartedActivity();
			assertEquals(name, Intent.ACTION_DIAL, dial.getAction());
			assertEquals(Uri.parse("tel:+620000000"), dial.getData());

			assertFalse(name, click(screen, "https://www.example.com/next"));
		}
		assertEquals(46, screens);
	}

	@Test
	public void inAppLinkOpensTheNamedScreenOnTheNamedPage() throws Exception {
		Activity screen = AppTestSupport.open(Html55775.class);
		click(screen, "andromo://Html55776/page2.html");
		Activity next = start(shadowOf(screen).getNextStartedActivity());
		assertEquals("file:///android_asset/Html55776/page2.html", shadowOf(webView(next)).getLastLoadedUrl());

		// A link to an unknown screen is still consumed, but no activity starts and a toast
		// reports the failure instead.
		assertTrue(click(screen, "andromo://NoSuchScreen"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("Failed to open andromo://NoSuchScreen", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkSchemesOpenViewersOrToastWhenNoneHandlesThem() throws Exception {
		Activity screen = AppTestSupport.open(Website434417.class);
		String[][] links = {
				{"mailto:info@example.com?subject=Hi#top", "mailto:info@example.com?subject=Hi", "No email app is set up"},
				{"geo:0,0?q=Jakarta", "geo:0,0?q=Jakarta", "No app found to open the map location"},
				{"market://details?id=x", "market://details?id=x", "No app found to open the store link"},
				{"vnd.youtube:abc", "vnd.youtube:abc", "No app found to open this link"}};
		for (String[] link : links) {
			assertTrue(click(screen, link[0]));
			Intent view = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(link[1]), view.getData());
		}
		// With checkActivities(true), startActivity fails when no activity resolves the Intent, so
		// the second pass sees each scheme's own toast; in the first pass the mailto fragment is
		// dropped from the opened URI.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String[] link : links) {
			assertTrue(click(screen, link[0]));
			assertEquals(link[2], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(click(screen, "tel:1"));
		assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsWithSpinnerBackGoesBackAndDownloadsGoToAViewer() throws Exception {
		Activity screen = AppTestSupport.open(Html66288.class);
		// Runs the main looper's pending tasks before the toolbar menu is read.
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		WebViewClient client = shadowOf(webView(screen)).getWebViewClient();
		// Between onPageStarted and onPageFinished, the refresh item carries an action view, and
		// that view is removed once loading ends.
		client.onPageStarted(webView(screen), "file:///android_asset/Html66288/index.html", null);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		client.onPageFinished(webView(screen), "file:///android_asset/Html66288/index.html");
		assertNull(MenuItemCompat.getActionView(refresh));
		assertTrue(screen.onOptionsItemSelected(refresh));
		assertEquals(1, shadowOf(webView(screen)).getReloadInvocations());

		// When the WebView has history, Back steps back within it instead of finishing the screen.
		shadowOf(webView(screen)).setCanGoBack(true);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView(screen)).getGoBackInvocations());
		assertFalse(screen.isFinishing());

		// A download is handed to a viewer as an ACTION_VIEW Intent that carries the reported MIME
		// type.
		shadowOf(webView(screen)).getDownloadListener().onDownloadStart("https://www.example.com/a.pdf", "", "", "application/pdf", 10);
		Intent download = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("application/pdf", download.getType());
	}
}
