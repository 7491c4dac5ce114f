/*
 * Shows bundled or remote HTML in a WebView and routes the page's links and permission prompts to
 * the rest of the device. onCreate picks what to load: an asset page named by an intent extra,
 * then saved state, then a default URL from a string resource. UrlWebViewClient decides per
 * navigation whether the WebView loads the URL or an external app handles it, and remembers the
 * last URL in lastUrl so an about:blank navigation can replay it. GeoChromeClient keeps a pending
 * geolocation callback that onRequestPermissionsResult later answers under request code 1. The
 * loading flag and refreshItem link the page callbacks to the refresh spinner, whichever of the
 * menu or the page comes first.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html66293 extends AndromoActivity {
	// Global constants/variables
	WebView webView;
	/**
	 * Assigned in onCreateOptionsMenu and null until the menu exists, so every use checks for null
	 * first.
	 */
	MenuItem refreshItem;
	/**
	 * -1 means no theme has been resolved yet; onCreate resolves it only on that first pass.
	 */
	int themeId = -1;

	// Static constants/variables
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	private int scrollPosition = -1;
	private boolean openExternalLinks = false;
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and GeoChromeClient denies every prompt
	 * without asking the user.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Held together with pendingGeoOrigin while a permission request or rationale dialog is open;
	 * onRequestPermissionsResult answers it and clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Invoke a WebView method by name via reflection.
	private void invokeWebViewMethod(String name) {
		// Called from onPause and onResume, and webView is only assigned in onCreate.
		if (webView != null) {
			try {
				// getMethod(name) finds only a public method that takes no arguments; if this
				// WebView class lacks it, the exception is swallowed and the call does nothing.
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method. Oh well.
			} catch (IllegalAccessException e) {
				// Shouldn't happen.
			} catch (InvocationTargetException e) {
				// Shouldn't happen.
			}
		}
	}

	/**
	 * Replaces the refresh icon with the progress layout; onPageFinished puts the icon back by
	 * setting the action view to null.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html66293_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolves the theme only while themeId still holds the -1 sentinel, so any value already
		// set is kept.
		if (themeId == -1) {
			themeId = ThemeUtils.getThemeResId(this);
		}
		setToolbarTitle(R.string.Html66293_activity_title);

		// Code to execute when this activity is started --------------------------------------------------------------------------------------------------

		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new GeoChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name, for example package "a.b" gives
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Both mixed-content mode and the third-party cookie setting exist only from API 21, so
		// older devices skip them.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives all four zoom and viewport settings together, and the on-screen zoom
		// buttons stay hidden so only pinch zoom appears.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, IntentLauncher.openUrl gets the URL instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException ex) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}

		});

		String pageName = "";

		Intent startIntent = getIntent();
		if (startIntent != null) {
			pageName = startIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}

		if (pageName != null && !pageName.equals("")) {
			String url = "file:///android_asset/Html66293" + pageName;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restore previous state if one exists.
			webView.restoreState(savedInstanceState);
		} else {
			// Initialize the display.
			webView.loadUrl(getString(R.string.Html66293_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		// A page may start loading before the menu is inflated; the flag set in onPageStarted lets
		// the spinner appear now.
		if (loading) {
			startRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; the activity handles the key only when there
		// is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reload fires onPageStarted and onPageFinished, which drive the spinner; the
					// item is reported handled even when webView is null.
					webView.reload();
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		// Pauses the WebView and cookie syncing together; onResume restarts both in the same
		// order.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			// Code 1 matches the requests made by GeoChromeClient; without a pending callback the
			// case falls through to the superclass.
			case 1:
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean granted = false;
					// Access is granted only if at least one result came back and every result is
					// granted; an empty array, such as after a cancelled request, denies it. For
					// example fine granted and coarse denied gives false.
					if (grantResults.length > 0) {
						granted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}

					// Passing false for retain means the WebView asks again on the origin's next
					// request; clearing the pair afterwards stops a stale callback from being
					// answered twice.
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// no pending geolocation request: let the superclass handle it
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses this bundle only when no page extra was
		// given.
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

	// This allows the activity to handle geolocation prompts from the WebView
	private final class GeoChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize*2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// With both location permissions already held, the origin is allowed at once and
				// nothing is stored as pending.
				if (ContextCompat.checkSelfPermission(Html66293.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html66293.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					callback.invoke(origin, true, false);
				} else {
					// Stored before any request goes out, because the answer arrives later in
					// onRequestPermissionsResult or in the dialog listeners.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// A rationale dialog is shown first when the system says one is due; Yes
					// requests the permissions, while No or cancelling denies the origin directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html66293.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html66293.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html66293.this, locationPermissions, 1);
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

						new android.support.v7.app.AlertDialog.Builder(Html66293.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.yes, buttonListener)
								.setNegativeButton(android.R.string.no, buttonListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Html66293.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation is off for this screen, so every origin is refused without
				// prompting.
				callback.invoke(origin, false, false);
			}
		}

	}

	// This handles links found in webpages and handles special link types (tel:, mailto:, etc.)
	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * The last URL handled or loaded; the about:blank branch replays it, and
		 * startIntentActivity updates it before each launch.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the app has taken the URL so the WebView must not load it, and false
		 * to let the WebView load it. App links are checked first, then the fixed schemes, and
		 * only then are plain URLs handled.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean shouldOverride = true;

			String scheme = uri.getScheme();
			String rawUri = uri.toString();

			Uri intentUri = null;
			String intentUriString = null;

			if (UriChecks.isAppLink(uri)) {
				// A failed launch shows a toast; either way lastUrl records the link and the
				// WebView is kept from loading it.
				if (!IntentLauncher.launch(Html66293.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
			} else {
				if ("tel".equals(scheme)) {
					// Each fixed scheme gets its own intent action, flag bits for IntentUriBuilder
					// and a message to show when no app can take it; all of them return true.
					startIntentActivity(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
				} else if ("mailto".equals(scheme)) {
					startIntentActivity(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
				} else if ("geo".equals(scheme)) {
					startIntentActivity(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
				} else if ("market".equals(scheme)) {
					startIntentActivity(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
				} else if ("vnd.youtube".equals(scheme)) {
					startIntentActivity(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
				} else if (openExternalLinks) {
					try {

						if (!UriChecks.isInternal(uri)) {
							intentUri = IntentUriBuilder.build(uri);
							intentUriString = intentUri.toString();

							try {
								IntentLauncher.openUrl(view.getContext(), intentUriString);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}

							lastUrl = intentUriString;
						} else {
							lastUrl = rawUri;
							shouldOverride = false;
						}
					} catch (Exception e) {
						if (UriChecks.isInternal(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
							lastUrl = rawUri;
						} else if (intentUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
							lastUrl = intentUriString;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = rawUri;
						}
					}
				} else if ("file:///android_asset/webkit/".equals(rawUri)) {
					// Let the WebView load this URL itself.
					shouldOverride = false;
				} else if ("about:blank".equalsIgnoreCase(rawUri)) {
					// about:blank is never loaded; instead lastUrl is replayed. If it used one of
					// the listed schemes, handleUrl runs again on it, so a last URL of "tel:123"
					// opens the dialer again; otherwise the WebView reloads lastUrl.
					Uri intentUriFromHistory = Uri.parse(lastUrl);
					boolean tryIntent = false;
					if (intentUriFromHistory != null) {
						String intentSchemeFromHistory = intentUriFromHistory.getScheme();

						if ("andromo".equals(intentSchemeFromHistory) ||
								"tel".equals(intentSchemeFromHistory) ||
								"mailto".equals(intentSchemeFromHistory) ||
								"geo".equals(intentSchemeFromHistory) ||
								"market".equals(intentSchemeFromHistory) ||
								"vnd.youtube".equals(intentSchemeFromHistory)) {
							tryIntent = true;
						}
					}

					if (tryIntent) {
						handleUrl(view, intentUriFromHistory);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					// Any other URL is remembered and loaded by the WebView itself.
					lastUrl = rawUri;
					shouldOverride = false;
				}
			}

			return shouldOverride;
		}

		/**
		 * Records the URI as lastUrl before launching, so a later about:blank can replay it even
		 * when the launch fails. Any exception counts as a failure, and an errorMessage of 0
		 * suppresses the toast.
		 */
		private boolean startIntentActivity(String action, Uri uri, int errorMessage) {
			boolean launched = false;

			lastUrl = uri.toString();

			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				launched = true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}

			return launched;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading flag so a menu created later shows no spinner, and flushes
			// cookies set by the page.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag covers the case where the menu does not exist yet; onCreateOptionsMenu
			// checks it.
			loading = true;
			startRefreshing();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * On API 24 and later the system calls this overload; it passes the request URL to the
		 * same handleUrl as the string overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldOverride = true;

			// A null or empty URL is blocked and stored as lastUrl unchanged.
			if (url == null || url.equals("")) {
				shouldOverride = true;
				lastUrl = url;
			} else {
				Uri uri = Uri.parse(url);
				shouldOverride = handleUrl(view, uri);
			}

			return shouldOverride;
		}

	}

}
