/*
 * Hosts a single WebView screen. It loads one of three things: a configured start page, a bundled
 * asset page named by a search-navigation extra, or the state saved before the activity was
 * recreated. onCreate configures the WebView and installs two inner clients. GeoChromeClient
 * answers page location prompts, parking the callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult settles it. UrlWebViewClient routes each navigation through
 * handleUrl, which sends special schemes to other apps and tracks lastUrl. pageLoading, set by the
 * page callbacks, drives the refresh item's spinner, and onPause and onResume pause and resume the
 * WebView and cookie syncing as a pair.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website434441 extends AndromoActivity {
	MenuItem refreshItem;
	WebView webView;
	int extraState = -1;
	private int savedPosition = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on
	 * webView. A missing method, or an exception thrown inside the call, is swallowed, so onPause
	 * and onResume never fail here. It does nothing before webView is assigned.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);

			} catch (NoSuchMethodException e) {
				// Ignore

			} catch (IllegalAccessException e) {
				// Ignore

			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}

	/**
	 * Replaces the refresh item's action view with the refresh_progress layout so the menu shows a
	 * spinner; onPageFinished clears the action view to restore the icon. If the menu does not
	 * exist yet, onCreateOptionsMenu applies the spinner later.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website434441_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a page has already started loading, so the spinner is
		// re-applied here while pageLoading is still true.
		if (pageLoading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	//    Override used to respond to particular menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				// The event is consumed even when webView is null, so the superclass never sees a
				// refresh press.
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private final class GeoChromeClient extends WebChromeClient {
		// Grants twice the estimated database size as the new quota

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
											long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
            // For example, an estimated size of 5,000,000 bytes yields a quota of 10,000,000
            // bytes, whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

		/**
		 * A false geolocationEnabled denies the page at once. If both location permissions are
		 * already held, the page is granted immediately. Otherwise the answer is deferred to a
		 * runtime permission request. The last invoke argument, false, keeps WebView from
		 * remembering the decision.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website434441.this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Website434441.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				// Already have permission
				callback.invoke(origin, true, false);
			} else {
				// Need to request permission
				pendingGeoCallback = callback;
				// Stored so that the dialog handlers or onRequestPermissionsResult (request code
				// 1) can answer this same origin later.
				pendingGeoOrigin = origin;

				// The rationale dialog appears only when the system reports that the user should
				// be told why, which happens after an earlier refusal.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website434441.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Website434441.this,
						Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// Tell the user why
					String msg = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website434441.this, locationPermissions, 1);
									break;

								case Dialog.BUTTON_NEGATIVE:
									// Answering no denies the page without ever asking the system
									// for permission.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog without choosing counts as a denial, so the
							// page is not left waiting.
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Website434441.this).setMessage(msg).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
				} else {
					// No need to explain why
					ActivityCompat.requestPermissions(Website434441.this, locationPermissions, 1);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Website434441_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new GeoChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, e.g. a package "a.b" gives
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie acceptance exist only from API 21, hence the
		// guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		@SuppressWarnings("deprecation")
		WebSettings.PluginState plugin = WebSettings.PluginState.ON;
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(plugin);
		}

		// All zoom behaviour follows zoomEnabled; the on-screen zoom buttons stay hidden even when
		// pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Download handling
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hand the download URL to an external program
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The system is first asked for an app that views this URL with its MIME type. If
				// none exists, IntentLauncher.openUrl is given the bare URL instead.
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anf) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		Intent searchIntent = getIntent();
		String navigationPage = "";
		if (searchIntent != null) {
			// The extra may be absent and come back null; the check below treats null and empty
			// alike.
			navigationPage = searchIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}

		// Start page from natural entry point
		if (navigationPage == null || navigationPage.equals("")) {

			// Page from SAVED INSTANCE STATE
			if (savedInstanceState != null) {
				// Saved state is restored only on the natural entry path, so a search navigation
				// always loads its page fresh.
				webView.restoreState(savedInstanceState);

			} else {
				// Load default content
				webView.loadUrl(getString(R.string.Website434441_webview_content));
			}

		} else {
			// Pages from SEARCH navigation
			navigationPage = "file:///android_asset/Website434441" + navigationPage;
			webView.loadUrl(navigationPage);
		}

		// Content ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Allow going back in webview and prevent closing app
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");

		// Stop cookie sync
		CookieSyncManager.getInstance().stopSync();
	}
	/**
	 * Fine and coarse location are requested together. onRequestPermissionsResult grants the page
	 * only if every returned result is a grant.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 1 is the one GeoChromeClient uses for location.
			case 1:
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean granted = false;
					// An empty result array, as delivered for an interrupted request, leaves
					// granted false.
					if (grantResults.length > 0) {
						granted = true;
						for (int gr : grantResults) {
							if (gr != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					// The pending pair is cleared so that a later result with code 1 falls through
					// to the superclass instead of answering the page twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// Without a pending request, fall through to the default handling
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		// Start cookie sync, pairing with onPause
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the state of the WebView
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * lastUrl holds the last URL this client dispatched or let load. The about:blank branch
		 * uses it either to reload that page or to re-dispatch it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state and clears the spinner set by onPageStarted.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}

			// Sync cookies on new page load
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest	(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This request-based overload, used from API 24, and the string overload below both
			// end in handleUrl.
			return handleUrl(view, request.getUrl());
		}
		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is recorded in lastUrl and the load is cancelled by returning
			// true.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));

			} else {
				lastUrl = url;
			}

			return true;
		}

		/**
		 * Returns true when the app takes over the navigation and false to let WebView load it.
		 * Order matters: app links and special schemes are tested before openExternalLinks, so
		 * they are handed to other apps whatever that flag says.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean handled = true;

			String scheme = uri.getScheme();
			final String urlStr = uri.toString();

			// App links return true even if launching fails; the user sees a toast naming the
			// link.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.launch(Website434441.this, uri)) {
					String uriStr = UriChecks.toDisplayString(uri);
					String msg = getString(R.string.failed_to_open_url, uriStr);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();

			} else if ("tel".equals(scheme)) {
				// Each scheme branch rebuilds the URI through IntentUriBuilder with its own flag
				// set. launchIntent then receives the message to show when no app can respond.
				// handleUrl ignores launchIntent's result, so WebView never loads these schemes
				// itself.
				Uri telUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38);
				launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);

			} else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
				launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);

			} else if ("geo".equals(scheme)) {
				Uri mailUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
				launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_app_found_to_open_map_location);

			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);

			} else if ("vnd.youtube".equals(scheme)) {
				Uri youTubeUri = IntentUriBuilder.build(uri);
				launchIntent(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);

			} else if (openExternalLinks) {
				Uri extUri = null;
				String extUriStr = null;

				try {
					// Internal URIs are left to WebView. Any other URI is opened outside the app,
					// and a missing handler only produces a toast.
					if (UriChecks.isInternal(uri)) {
						lastUrl = urlStr;
						handled = false;

					} else {
						extUri = IntentUriBuilder.build(uri);
						extUriStr = extUri.toString();

						try {
							IntentLauncher.openUrl(view.getContext(), extUriStr);
						} catch (ActivityNotFoundException anf) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = extUriStr;
					}

				} catch (Exception e) {
					// If anything in the block above throws, the toast shows the most specific URI
					// available: the formatted original for internal links, the rebuilt URI if one
					// was made, or else the original.
					if (UriChecks.isInternal(uri)) {
						String uriStr = UriChecks.formatForDisplay(UriChecks.toDisplayString(uri));
						String msg = getString(R.string.failed_to_open_url, uriStr);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						lastUrl = urlStr;

					} else if (extUri != null) {
						String displayStr = UriChecks.toDisplayString(extUri);
						String msg = getString(R.string.failed_to_open_url, displayStr);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						lastUrl = extUriStr;

					} else {
						String uriStr = UriChecks.toDisplayString(uri);
						String msg = getString(R.string.failed_to_open_url, uriStr);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						lastUrl = urlStr;
					}
				}

			} else if ("file:///android_asset/webkit/".equals(urlStr)) {
				// This asset address is loaded by WebView itself.
				handled = false;

			} else if ("about:blank".equalsIgnoreCase(urlStr)) {
				// Instead of showing a blank page, the client returns to lastUrl. If that URL used
				// a scheme handled outside, e.g. "tel:123", handleUrl runs again for it and
				// relaunches the dialer; otherwise WebView reloads it. handled stays true either
				// way, so the blank page is never loaded.
				Uri prevUri = Uri.parse(lastUrl);
				boolean doesReloadExpected = false;
				if (prevUri != null) {
					String scheme2 = prevUri.getScheme();
					// Links handled outside the WebView are dispatched again
					doesReloadExpected = "andromo".equals(scheme2) || "tel".equals(scheme2)
							|| "mailto".equals(scheme2) || "geo".equals(scheme2)
							|| "market".equals(scheme2) || "vnd.youtube".equals(scheme2);
				}

				if (doesReloadExpected) {
					handleUrl(view, prevUri);
				} else {
					view.loadUrl(lastUrl);
				}

			} else {
				// Every remaining URL is loaded by WebView and remembered in lastUrl.
				lastUrl = urlStr;
				handled = false;
			}

			return handled;
		}

		/**
		 * Records the URI as lastUrl before starting the activity. Any exception from the launch
		 * makes the result false, and a toast appears unless message is 0.
		 */
		private boolean launchIntent(String action, Uri uri, int message) {
			boolean handled;

			handled = true;
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);

			} catch (Exception e) {
				handled = false;

				if (message != 0) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			}

			return handled;
		}
	}

	/**
	 * These values are set only here in this code. With openExternalLinks false, every URL not
	 * caught by an earlier branch of handleUrl loads inside the WebView, and while
	 * geolocationEnabled is false every page location prompt is denied.
	 */
	private boolean zoomEnabled = true;
	private boolean openExternalLinks = false;
	private boolean geolocationEnabled = false;
	/**
	 * Written by UrlWebViewClient's page callbacks and read by onCreateOptionsMenu to decide
	 * whether to show the spinner.
	 */
	private boolean pageLoading = false;
}
