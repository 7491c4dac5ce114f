/*
 * Checks two URI helpers under Robolectric, so that android.net.Uri parses for real. UriChecks
 * tells app links from in-app pages and formats them for display. IntentUriBuilder rebuilds a URI,
 * keeping only the parts its flag mask selects.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriRulesTest {

	@Test
	public void uriChecksTellAppLinksFromPagesAndShowLinks() {
		// An andromo: link counts as an app link but not as internal, while web and file-asset
		// URLs count as internal and tel: does not.
		assertTrue(UriChecks.isAppLink(Uri.parse("andromo://Html55775")));
		assertFalse(UriChecks.isAppLink(Uri.parse("https://www.example.com/")));
		assertTrue(UriChecks.isInternal(Uri.parse("https://www.example.com/")));
		assertTrue(UriChecks.isInternal(Uri.parse("file:///android_asset/Html55775/index.html")));
		assertFalse(UriChecks.isInternal(Uri.parse("tel:1")));
		assertFalse(UriChecks.isInternal(Uri.parse("andromo://Html55775")));
		assertEquals("andromo://Html 1/", UriChecks.toDisplayString(Uri.parse("andromo://Html%201/")));
		assertEquals("Html 1", UriChecks.formatForDisplay("andromo://Html 1/"));
		assertEquals("tel:1", UriChecks.formatForDisplay("tel:1"));
	}

	@Test
	public void intentUriBuilderKeepsOnlyTheFlaggedParts() {
		Uri mail = Uri.parse("mailto:a@example.com?subject=Hi#top");
		// The same mailto URI is built with three masks: adding 8|0x20 keeps the query but drops
		// #top, adding 0x38 also keeps the fragment, and DEFAULT_FLAGS alone leaves only
		// "mailto:".
		assertEquals("mailto:a@example.com?subject=Hi", IntentUriBuilder.build(mail, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20).toString());
		assertEquals("mailto:a@example.com?subject=Hi#top", IntentUriBuilder.build(mail, IntentUriBuilder.DEFAULT_FLAGS | 0x38).toString());
		assertEquals("mailto:", IntentUriBuilder.build(mail, IntentUriBuilder.DEFAULT_FLAGS).toString());
		Uri market = Uri.parse("market://details?id=x#y");
		assertEquals("market://details?id=x#y", IntentUriBuilder.build(market, IntentUriBuilder.MARKET_FLAGS | 0x38).toString());
		// MARKET_FLAGS alone keeps the host and path of a market link but not the query or
		// fragment, while the one-argument build returns a web URL whole.
		assertEquals("market://details", IntentUriBuilder.build(market, IntentUriBuilder.MARKET_FLAGS).toString());
		assertEquals("https://www.example.com/a?b=c#d", IntentUriBuilder.build(Uri.parse("https://www.example.com/a?b=c#d")).toString());
	}
}
