/*
 * Shows pages in a single WebView screen. onCreate configures the view and attaches a ChromeClient
 * for storage quota and geolocation prompts. It also attaches a WebPageClient whose handleUrl
 * decides, scheme by scheme, whether a link goes to another app through an intent or is loaded by
 * the WebView, remembering the last URL so an about:blank navigation can retry it. Geolocation
 * prompts that need runtime permission are parked in pendingGeoCallback and pendingGeoOrigin, then
 * answered in onRequestPermissionsResult under request code 1. The pageLoading flag and
 * refreshItem are shared between the page callbacks and the options menu, so the refresh spinner
 * appears whichever of them comes first.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Html66284 extends AndromoActivity {
	// Permissions required for Geolocation
	private static String[] locationPermissions = {permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION};

	// Parent activity for back-behavior
	private static AndromoActivity.ParentChecker themeHelper =
			new AndromoActivity.ParentChecker();

	// Controls
	WebView webView;
	/**
	 * Assigned only in onCreateOptionsMenu and null before the menu exists, which is why every use
	 * checks it for null first.
	 */
	MenuItem refreshItem;
	int unusedCounter = -1;

	private int unusedCode = -1;

	// Configuration parameters
	private boolean openLinksExternally = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so a menu inflated mid-load can still
	 * start the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves geolocation off in the settings and ChromeClient denies every
	 * prompt without asking.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// Support for Geolocation permission request
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Holds one pending prompt at a time: a second prompt before the permission result arrives
	 * overwrites the first; onRequestPermissionsResult clears both fields after answering.
	 */
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it reflectively; a null
	 * webView does nothing, and a missing, inaccessible or throwing method is silently ignored.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				//Nothing to be done
			}
		}
	}

	/**
	 * Replaces the refresh item's view with the progress layout; onPageFinished puts the plain
	 * item back by setting a null action view.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html66284_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handles WebView callbacks
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
											long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size whatever the current quota, e.g. an estimate of 5 MB
			// yields a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Three outcomes: permissions already held allow at once, missing permissions start a
			// request, and a disabled feature denies; the last callback argument false means the
			// WebView does not retain the decision.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html66284.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html66284.this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Permissions were already granted
					callback.invoke(origin, true, false);
				} else {
					// Save pending request
					pendingGeoCallback = callback;
					// The callback is kept so the answer can be given later, after the
					// asynchronous system permission result or the rationale dialog.
					pendingGeoOrigin = origin;

					// Request required permissions
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html66284.this, permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html66284.this, permission.ACCESS_COARSE_LOCATION)) {
						// Show a popup dialog explaining the justification for these permissions
						String message = getString(R.string.location_permission_request);
						// Positive starts the system permission request, whose answer arrives in
						// onRequestPermissionsResult; negative denies the pending prompt
						// immediately.
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Permitted
										ActivityCompat.requestPermissions(Html66284.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Denied
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the rationale dialog without pressing a button is treated the
						// same as denying.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Canceled
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						(new android.support.v7.app.AlertDialog.Builder(Html66284.this)).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
					} else {
						// Jump right to the permission request dialog
						ActivityCompat.requestPermissions(Html66284.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation is disabled here, so the page is refused without any dialog.
				callback.invoke(origin, false, false);
			}
		}
	}

	// Handles WebPage callbacks
	private final class WebPageClient extends WebViewClient {
		/**
		 * Last URL this client handled or handed off, starting empty; the about:blank branch
		 * reloads or re-dispatches it.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the navigation was consumed here and the WebView must not load it,
		 * false to let the WebView load it. App links are checked first, then the tel, mailto,
		 * geo, market and vnd.youtube schemes, which go to intents, then everything else.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String url = null;
			Uri fallbackUri = null;
			boolean handled = true;

			String scheme = uri.getScheme();
			String newUrl = uri.toString();

			// The link goes to IntentLauncher; even on failure only a toast is shown and handled
			// stays true, so the WebView never loads it itself.
			if (UriChecks.isAppLink(uri)) {
				boolean success = IntentLauncher.launch(Html66284.this, uri);
				if (!success) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing a
				// call; launchIntent records lastUrl and shows the toast if no dialer exists.
				fallbackUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38);
				launchIntent(Intent.ACTION_DIAL, fallbackUri, R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				fallbackUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
				launchIntent(Intent.ACTION_VIEW, fallbackUri, R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				fallbackUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
				launchIntent(Intent.ACTION_VIEW, fallbackUri, R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				fallbackUri = IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38);
				launchIntent(Intent.ACTION_VIEW, fallbackUri, R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				fallbackUri = IntentUriBuilder.build(uri);
				launchIntent(Intent.ACTION_VIEW, fallbackUri, R.string.no_app_found_to_open_url);
			} else {
				// Check if we need to open external links in an external browser
				if (openLinksExternally) {
					// Internal URIs stay in the WebView. Other URIs are rebuilt through
					// IntentUriBuilder and opened externally, with a missing handler reported by
					// toast. Any other exception reaches the catch below.
					try {
						boolean isInternal = UriChecks.isInternal(uri);
						if (isInternal) {
							// Use default web view handling
							handled = false;
							lastUrl = newUrl;
						} else {
							fallbackUri = IntentUriBuilder.build(uri);
							url = fallbackUri.toString();
							try {
								IntentLauncher.openUrl(view.getContext(), url);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}

							lastUrl = url;
						}
					} catch (Exception ex) {
						// Failed to open the link; report it
						if (UriChecks.isInternal(uri)) {
							// The failure message names the most specific URI known: the formatted
							// original for internal links, the rebuilt fallback if one was built,
							// otherwise the original.
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
							lastUrl = newUrl;
						} else if (fallbackUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = newUrl;
						}
					}
				} else if ("file:///android_asset/webkit/".equals(newUrl)) {
					// Use default web view handling
					handled = false;
				} else if ("about:blank".equalsIgnoreCase(newUrl)) {
					// Retry the last URL, handling it again if it has a special scheme
					boolean handleUri = false;
					Uri lastUri = Uri.parse(lastUrl);
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						// Schemes that must be re-dispatched through handleUrl instead of loaded
						// directly.
						handleUri = "andromo".equals(lastScheme)
								|| "tel".equals(lastScheme)
								|| "mailto".equals(lastScheme)
								|| "geo".equals(lastScheme)
								|| "market".equals(lastScheme)
								|| "vnd.youtube".equals(lastScheme);
					}
					if (handleUri) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					// Use default web view handling
					handled = false;
					lastUrl = newUrl;
				}
			}

			return handled;
		}

		/**
		 * Records lastUrl before trying, so even a failed launch is what a later about:blank retry
		 * uses. Returns true only if startActivity did not throw, and an errorStrId of 0
		 * suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorStrId) {
			boolean launched = false;
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				launched = true;
			} catch (Exception ex) {
				if (errorStrId != 0) {
					Toast.makeText(getApplicationContext(), errorStrId, Toast.LENGTH_SHORT).show();
				}
			}

			return launched;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag, restores the plain refresh item and flushes cookies to
			// persistent storage once the page is done.
			pageLoading = false;

			// Stop animating
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}

			// Flush Cookies!
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Spinner starts on every page start, including reloads from the refresh item.
			pageLoading = true;

			//Start animating
			startRefreshAnimation();
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Path used on API 24 and later; both overloads route through handleUrl, so scheme
			// handling is the same on every version.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlToLoad) {
			// A null or empty URL is recorded and consumed, so the WebView loads nothing.
			if ((urlToLoad != null) && !urlToLoad.equals("")) {
				return handleUrl(view, Uri.parse(urlToLoad));
			} else {
				lastUrl = urlToLoad;
				return true;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both clients are attached before any loadUrl so the first navigation is already routed,
		// and CookieSyncManager is created here before onResume and onPause call getInstance.
		super.onCreate(savedInstanceState);

		// Set Activity Title
		setToolbarTitle(R.string.Html66284_activity_title);

		// Initialize CookieSyncManager
		CookieSyncManager.createInstance(this);

		// Create and initialize the primary web view control
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's own data directory, built from its package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Lollipop and later also allow mixed HTTP/HTTPS content in compatibility mode and accept
		// third-party cookies for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives pinch zoom, overview mode and wide viewport together, while the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is first offered to any app that can view its URL and MIME type; if none
		// exists, the URL is opened through IntentLauncher instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// Try to load the correct page
		String restoreState = "";
		Intent intent = getIntent();
		if (intent != null) {
			restoreState = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}

		if ((restoreState != null) && !restoreState.equals("")) {
			String assetUrl = "file:///android_asset/Html66284" + restoreState;
			webView.loadUrl(assetUrl);
		} else {
			// Restore if applicable
			if (savedInstanceState != null) {
				// Restore activity state (URL, etc.)
				webView.restoreState(savedInstanceState);
			} else {
				// Load default page
				webView.loadUrl(getString(R.string.Html66284_webview_content));
			}
		}

		// Load the ad for this activity
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BOTTOM_BANNER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Captured so the page callbacks can swap its view for the spinner and back.
		refreshItem = menu.findItem(R.id.refresh);

		// Start animation
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back walks the WebView history first and falls through to the activity only when there
		// is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reload fires onPageStarted, which shows the spinner again.
					webView.reload();
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		// Pauses WebView rendering and stops cookie sync while the activity is in the background;
		// onResume undoes both.
		super.onPause();

		// Pause rendering
		invokeWebViewMethod("onPause");

		// Stop synchronization of cookies
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Only request code 1 with a pending prompt is answered here; anything else goes to the
		// superclass.
		boolean defaultCase = false;
		switch (requestCode) {
			case 1: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// If request is cancelled, the result arrays are empty.
					boolean allPermissionsGranted = false;
					// A cancelled request returns an empty array and counts as denied, and any
					// single denial fails the whole request, e.g. [GRANTED, DENIED] gives false.
					if (grantResults.length > 0) {
						//Check if all permissions were granted
						allPermissionsGranted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allPermissionsGranted = false;
								break;
							}
						}
					}

					// Report the result to the pending request
					pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
					// Cleared so a later result without a new prompt falls through to the default
					// handling.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// No pending request: fall back to the default handling
				defaultCase = true;
				break;
			}
			default:
				defaultCase = true;
		}

		if (defaultCase) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		// Restarts WebView rendering and cookie sync that onPause stopped.
		super.onResume();

		// Resume rendering
		invokeWebViewMethod("onResume");

		// Resume Cookie sync
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved WebView history and URL are what onCreate restores when no page extra is given.
		super.onSaveInstanceState(outState);
		// Maintain state of web view (e.g. navigation state, URL, etc.)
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

	/**
	 * This layout must supply the webView1 and contentAdLayout views that onCreate looks up and
	 * casts.
	 */
	@Override
	protected void setContentView() {
		// Set content view to main webview layout
		setContentView(R.layout.webview_main);
	}
}
