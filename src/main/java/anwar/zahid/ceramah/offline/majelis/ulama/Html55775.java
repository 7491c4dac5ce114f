/*
 * Shows HTML content in a WebView and handles what its links, downloads and location requests
 * need. On create it loads a bundled asset page named by an intent extra, else restores saved
 * history, else loads a default URL from resources. LinkWebViewClient decides for each URL whether
 * the WebView loads it or another activity handles it, and keeps the last URL so an about:blank
 * navigation can replay it. LocationChromeClient answers geolocation prompts; when runtime
 * permission must be asked, it parks the callback and origin in fields that
 * onRequestPermissionsResult later completes and clears.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest;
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

/**
 * Activity that displays a web page in a WebView.
 */
public class Html55775 extends AndromoActivity {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 marks the theme as not yet resolved; onCreate fills it only if nothing set it earlier.
	 */
	int themeResId = -1;
	private int savedState = -1;
	/**
	 * When true, handleUrl sends non-internal URLs to an outside app; while false those URLs fall
	 * through to the later checks and load in the WebView.
	 */
	private boolean openExternalLinks = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu inflated mid-load can still
	 * show the progress view.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt answer; while false
	 * every prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings, so zoom support and the wide overview
	 * layout switch on or off together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView callback from the permission request until onRequestPermissionsResult
	 * answers it; it and pendingGeoOrigin are both null when nothing is pending.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Swaps the refresh icon for a progress layout; onPageFinished undoes this by clearing the
	 * action view, and nothing happens before the menu exists.
	 */
	protected final void refreshMenuItemState () {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Html55775_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics () {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable () {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeResId == -1) {
			themeResId = ThemeUtils.getThemeResId(this);
		}
		setToolbarTitle(R.string.Html55775_activity_title);

		// The sync manager must exist before onPageFinished, onPause and onResume call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new LocationChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's private data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie control only exist from Lollipop, so older
		// devices keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to an app that views the URL with its MIME type; if no activity
		// accepts that intent, the URL alone is opened through IntentLauncher instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html55775.this.startActivity(i);
				} catch (android.content.ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// Starts as an empty string so a missing intent skips the asset branch; getStringExtra can
		// still return null, which the check below also covers.
		String webViewPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			webViewPage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}

		if (webViewPage != null && !webViewPage.equals("")) {
			String webRequest = "file:///android_asset/Html55775" + webViewPage;
			webView.loadUrl(webRequest);
		} else {
			// A page extra takes priority, so saved WebView history is restored only when the
			// intent names no page.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html55775_webview_content));
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the client callbacks can later set or clear the progress view on this item.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			refreshMenuItemState();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Requested with request code 1, which is the case onRequestPermissionsResult answers.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Looks up a public no-argument WebView method by name and calls it; the exceptions from
	 * lookup or the call are caught and dropped, so a method that cannot be found or called does
	 * nothing.
	 */
	private void invokeWebViewMethod (String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException nsme) {
			} catch (IllegalAccessException iae) {
			} catch (InvocationTargetException ite) {
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private final class LinkWebViewClient extends WebViewClient {
		/**
		 * Last URL this client acted on; the about:blank branch replays it, and launchIntent
		 * records each outside launch here.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the activity took care of the URL, so the WebView must not load it,
		 * and false to let the WebView load it. Checks run in order: app links, then the tel,
		 * mailto, geo, market and vnd.youtube schemes, then the external-links mode, then the
		 * asset webkit URL and about:blank, and finally plain loading.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean urlHandled = true;

			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriChecks.isAppLink(uri)) {
				// A failed launch only shows a toast; the URL still counts as handled, so the
				// WebView does not try to load it.
				if (!IntentLauncher.launch(Html55775.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// Opens the dialer with the number pre-filled rather than placing a call;
				// IntentUriBuilder rebuilds the URI with the given flag bits first.
				launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri,
						IntentUriBuilder.DEFAULT_FLAGS | 0x38),
						R.string.dialer_not_available);

			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri,
						IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
						R.string.no_email_clients_configured);

			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri,
						IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
						R.string.no_app_found_to_open_map_location);

			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri,
						IntentUriBuilder.MARKET_FLAGS | 0x38),
						R.string.no_app_found_to_open_market_link);

			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri),
						R.string.no_app_found_to_open_url);

			} else if (openExternalLinks) {
				Uri urlUri = null;
				try {
					// Internal URIs stay in the WebView even in external-links mode; only others
					// go to an outside app.
					if (UriChecks.isInternal(uri)) {
						urlHandled = false;
					} else {
						urlUri = IntentUriBuilder.build(uri);
						url = urlUri.toString();
						try {
							IntentLauncher.openUrl(view.getContext(), url);
						} catch (android.content.ActivityNotFoundException anfe) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (urlUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.toDisplayString(urlUri)),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = url;

			} else if ("file:///android_asset/webkit/".equals(url)) {
				urlHandled = false;

			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Replay the last URL that was handled before the blank page
				Uri lastUri = Uri.parse(lastUrl);
				// Only the listed schemes are replayed through handleUrl again; any other last URL
				// is simply reloaded in the WebView. Either way this branch returns true.
				boolean handleUrl = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					handleUrl = "andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme);
				}
				if (handleUrl) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
			} else {
				// Ordinary URLs are recorded and left to the WebView to load.
				lastUrl = url;
				urlHandled = false;
			}

			return urlHandled;
		}

		/**
		 * Records the URI in lastUrl before trying, so a later about:blank can replay it. Returns
		 * false and shows the toast if starting the activity throws; an errorMessage of 0
		 * suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			boolean launched = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Html55775.this.startActivity(intent);
				launched = true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(),
							errorMessage,
							Toast.LENGTH_SHORT).show();
				}
			}
			return launched;
		}

		/**
		 * Newer platforms call this overload with a request object; it funnels into the same
		 * handleUrl as the string version.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean retval;
			// A null or empty URL is reported as handled, so the WebView does nothing with it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				retval = true;
			} else {
				retval = handleUrl(view, Uri.parse(url));
			}
			return retval;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			refreshMenuItemState();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}

	private final class LocationChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Html55775.this,
						Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(Html55775.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) ==
								PackageManager.PERMISSION_GRANTED)) {
					// Both location permissions are already held, so the origin is allowed at
					// once; the last argument false means WebView does not remember the choice.
					callback.invoke(origin, true, false);

				} else {
					// Parked before any dialog or request, since the answer arrives later in
					// onRequestPermissionsResult or in the dialog listeners.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// The system reports that an explanation should come first, so a dialog asks
					// before requesting; yes requests the permissions, while no or cancel denies
					// the pending origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html55775.this,
						Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html55775.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String explanation = getString(R.string.location_permission_request);

						// Show a dialog box explaining why the app is requesting the permissions
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Make the request for permissions
										ActivityCompat.requestPermissions(Html55775.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder cBuilder = new android.support.v7.app.AlertDialog.Builder(Html55775.this);
						cBuilder.setMessage(explanation);
						cBuilder.setPositiveButton(android.R.string.yes, listener);
						cBuilder.setNegativeButton(android.R.string.no, listener);
						cBuilder.setOnCancelListener(cancelListener);
						cBuilder.create().show();
					} else {
						// Make the request for permissions
						ActivityCompat.requestPermissions(Html55775.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	};

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Granted only if the result array is non-empty and every entry is granted:
				// [GRANTED, DENIED] gives false, and an empty array gives false.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean granted = false;
					if (grantResults.length > 0) {
						granted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					// Cleared after answering so a later result cannot invoke the same callback
					// twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}

			// When nothing is pending, the break above is skipped and control falls into here,
			// passing the result to the superclass.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Handle the back key specifically so that the user can return to the previous
		// page for web views
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView and cookie syncing pause with the activity; onResume restarts both in the
		// same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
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
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reload starts a new load, which runs onPageStarted and so shows the progress
					// view again.
					webView.reload();
				}
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's history also goes into the bundle. restoreState in onCreate reads it back.
		webView.saveState(outState);
	}

	@Override
	protected void setContentView() {
		// This layout must contain the webView1 and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
