/*
 * Runs one in-app browser screen. onCreate sets up a WebView with JavaScript, storage, zoom and
 * cookie settings, then loads an asset page named in the launching intent, or the saved state, or
 * a start page from resources. Each navigation from the page goes through
 * UrlWebViewClient.handleUrl, which sends special schemes, and optionally external links, to other
 * apps; it returns false only for URLs the WebView should load itself. GeoWebChromeClient answers
 * location prompts, and when runtime permissions are missing it keeps the callback and origin in
 * fields until onRequestPermissionsResult with request code 1 answers them.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Website434437 extends AndromoActivity {
	/**
	 * Both permissions are requested together under request code 1, and the result counts as
	 * granted only when every entry in grantResults is granted.
	 */
	private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	private static ParentChecker themeChecker = new ParentChecker();
	WebView webView;
	MenuItem refreshItem;
	int pendingState = -1;
	private int pendingIndex = -1;
	/**
	 * Decides in handleUrl whether links that are not internal open in another app (true) or fall
	 * through to the in-WebView rules (false).
	 */
	private boolean openExternalLinks = false;
	private boolean loading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off, and the chrome client denies every
	 * location prompt without asking for runtime permissions.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the zoom and viewport settings in onCreate together, so one flag turns pinch zoom,
	 * overview mode and the wide viewport on or off as a set.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the location prompt that is waiting for a permission result; it is set together with
	 * pendingGeoOrigin and cleared together with it in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;


	/**
	 * Looks up a public no-argument WebView method by name and calls it, doing nothing when the
	 * view is null, the method is missing or the call throws, so pausing or resuming the page
	 * cannot crash the activity.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}

	/**
	 * Swaps the refresh item for a progress layout; before the menu is inflated refreshItem is
	 * null and this does nothing, which is why onCreateOptionsMenu checks loading again.
	 */
	protected final void showRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website434437_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Website434437_activity_title);

		// The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);

		// Setup webview
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // window.open commands
		webView.getSettings().setLightTouchEnabled(true);
		// noinspection deprecation
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept in the app's own databases directory under /data/data.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance are only set on API 21 and above,
		// the level where those calls exist.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false); // Hide native zoom controls
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled); // Set zoomed out when loaded
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download first tries an ACTION_VIEW intent with the URL and its MIME type; if no
		// activity accepts it, the bare URL goes to IntentLauncher.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// Restore the current page
		String intentPage = "";
		// Load order: a page named in the intent wins over saved state, which wins over the start
		// page. getStringExtra may return null, so the test below checks for null as well as
		// empty.
		Intent intent = getIntent();
		if (intent != null) {
			intentPage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}
		if (intentPage != null && !intentPage.equals("")) {
			String pageAddress = "file:///android_asset/Website434437" + intentPage;
			webView.loadUrl(pageAddress);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			// Load the start page
			webView.loadUrl(getString(R.string.Website434437_webview_content));
		}


		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Keeps the item so page callbacks can show and hide the spinner; if a page is already
		// loading, the spinner is shown at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshSpinner();
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key steps through WebView history first and only leaves the activity when there
		// is no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Code 1 matches both requestPermissions calls in GeoWebChromeClient. An empty grantResults
	 * counts as denied. If no prompt is pending, case 1 has no break and falls into default, which
	 * passes the result to super. Passing false for retain means the WebView asks again on the
	 * next prompt.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean permissionsGranted = true;
					if (grantResults.length > 0) {
						for (int granted : grantResults) {
							if (granted != PackageManager.PERMISSION_GRANTED) {
								permissionsGranted = false;
								break;
							}
						}
					} else {
						permissionsGranted = false;
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses this bundle only when no page was named
		// in the intent.
		webView.saveState(outState);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class GeoWebChromeClient extends WebChromeClient {
		/**
		 * Grants twice the size the page estimated; for example, a 5 MB estimate gets a 10 MB
		 * quota.
		 */
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * If both location permissions are already granted, the prompt is allowed at once.
		 * Otherwise the callback is kept and permission is requested: directly when no rationale
		 * is needed, or through a dialog where "yes" requests permission and "no" or cancel denies
		 * the pending prompt.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website434437.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Website434437.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Ask for the location permissions
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website434437.this, "android.permission.ACCESS_FINE_LOCATION") &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Website434437.this, "android.permission.ACCESS_COARSE_LOCATION")) {
						ActivityCompat.requestPermissions(Website434437.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website434437.this);
						android.content.DialogInterface.OnClickListener buttonListener = new android.content.DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website434437.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						builder.setMessage(message).setPositiveButton(android.R.string.yes, buttonListener).setNegativeButton(android.R.string.no, buttonListener).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						}).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or left to the WebView; it is replayed when the page navigates to
		 * about:blank.
		 */
		String lastUrl = "";

		private UrlWebViewClient() {
		}

		/**
		 * Records the URI as lastUrl before trying. Any exception from building or starting the
		 * intent shows the toast, unless failMessageId is 0. Returns true only when startActivity
		 * returned normally.
		 */
		private boolean launchIntent(String action, Uri uri, int failMessageId) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				if (failMessageId != 0) {
					Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return result;
		}

		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, and
		 * false to let the WebView load it. App links are checked before schemes, and the scheme
		 * checks come before the external-link rule.
		 */
		private boolean handleUrl(WebView webView, Uri uri) {
			String intentUriString = null;
			boolean result = true;
			String scheme = uri.getScheme();
			String lastUrlScratch = uri.toString();
			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.launch(Website434437.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				result = true;
			} else if ("tel".equals(scheme)) {
				// Open with dialer
				uri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38);
				// Each special scheme is rebuilt by IntentUriBuilder with its own flag set and
				// sent to an app. result stays true even when no app handles it, so the WebView
				// never tries to load these schemes.
				launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				uri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				uri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				uri = IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				uri = IntentUriBuilder.build(uri);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
			} else if (openExternalLinks) {
				// Links that are not internal are opened outside the WebView and consumed;
				// internal ones return false and load inside it. If anything throws, the toast
				// shows the form of the URL that matches the stage that failed.
				Uri scratchUri = null;
				try {
					if (!UriChecks.isInternal(uri)) {
						scratchUri = IntentUriBuilder.build(uri);
						intentUriString = scratchUri.toString();
						try {
							IntentLauncher.openUrl(webView.getContext(), intentUriString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = intentUriString;
						result = true;
					} else {
						lastUrl = lastUrlScratch;
						result = false;
					}
				} catch (Exception ignored) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = lastUrlScratch;
					} else if (scratchUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(scratchUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUriString;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = lastUrlScratch;
					}
				}
			} else {
				// This asset URL is always left for the WebView to load.
				if ("file:///android_asset/webkit/".equals(lastUrlScratch)) {
					result = false;
				} else if ("about:blank".equalsIgnoreCase(lastUrlScratch)) {
					// Go back to the last handled URL
					result = true;
					// Navigation to about:blank is consumed and replaced by replaying lastUrl. For
					// example, if lastUrl is "tel:123" the recursive handleUrl call sends it to
					// the dialer again; an https URL is loaded in the WebView instead.
					uri = Uri.parse(lastUrl);
					// Uri.parse is null-checked here, and a null scheme matches none of the names
					// below, so the URL is loaded in the WebView.
					if (uri != null) {
						scheme = uri.getScheme();
					} else {
						scheme = null;
					}
					boolean intentIsLink = ("andromo".equals(scheme) ||
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme));
					if (intentIsLink) {
						handleUrl(webView, uri);
					} else {
						webView.loadUrl(lastUrl);
					}
				} else {
					lastUrl = lastUrlScratch;
					result = false;
				}
			}
			return result;
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			// Clears the flag read by onCreateOptionsMenu, removes the spinner and flushes cookies
			// to storage after each page load.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}

			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Setting the flag before the spinner lets a menu created later during this load still
			// show the spinner.
			loading = true;
			showRefreshSpinner();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * The request-based overload is used on API 24 and above; it passes the request's URL to
		 * the same handleUrl rules.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * String overload for older platforms. A null or empty URL is stored as lastUrl and
		 * blocked by returning true, so nothing is loaded.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;
			if (url == null || url.equals("")) {
				lastUrl = url;
				result = true;
			} else {
				result = handleUrl(view, Uri.parse(url));
			}
			return result;
		}
	}
}
