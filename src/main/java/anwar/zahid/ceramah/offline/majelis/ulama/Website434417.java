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
import java.lang.reflect.Method;

/**
 * Activity that displays web content in a WebView
 */
public class Website434417 extends AndromoActivity {
	// Activity state
	WebView webView;
	MenuItem refreshItem;

	// Android location permissions, for geolocation
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback pendingGeoCallback;
	private String pendingGeoOrigin;

	/**
	 * This private field is never assigned elsewhere in this class. Geolocation therefore stays
	 * off, and every prompt is denied in onGeolocationPermissionsShowPrompt.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true; // User won't be able to zoom unless this option is enabled
	private boolean pageLoading = false; // Used to detect refresh button animation state

	private static ParentChecker parentChecker = new ParentChecker(); // Used to check if parent is reachable
	int unusedCounter = -1;

	/*
	 * Start of class methods
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website434417_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int fallbackIndex = -1;
	/**
	 * This private field is never assigned elsewhere in this class, so the openExternally branch
	 * in handleUrl is not taken.
	 */
	private boolean openExternally = false; // Should navigation items be opened outside of this activity?

	/*
	 * Activity Lifecycle starts here
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set activity title
		setToolbarTitle(R.string.Website434417_activity_title);

		// Create a CookieSyncManager (for storing login cookies in older versions of Android)
		CookieSyncManager.createInstance(this);

		// Create and add the WebView object
		webView = (WebView) this.findViewById(R.id.webView1);

		webView.setWebChromeClient(new AppWebChromeClient());

		// Configure Geolocation, if enabled
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Handle URL loading ourselves
		webView.setWebViewClient(new AppWebViewClient());

		// Set WebView options
		webView.getSettings().setJavaScriptEnabled(true); // Enable JavaScript
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are set only on API 21 and later.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Allow some non-SSL content in an HTTPS site.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives all four zoom and viewport settings together.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden while built-in gesture zoom follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hand downloads to an external viewer, falling back to the browser
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String aUrl, String aUserAgent, String aContentDisposition, final String aMimeType, long aContentLength) {
				Intent browserIntent;

				// Try to open the file in a viewer
				browserIntent = new Intent(Intent.ACTION_VIEW);
				// The viewer is chosen by the download's MIME type. If no activity matches, the
				// URL is passed to IntentLauncher at the catch.
				browserIntent.setDataAndType(Uri.parse(aUrl), aMimeType);

				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException activityNotFound) {
					IntentLauncher.openUrl(webView.getContext(), aUrl);
				}
			}
		});

		Intent intent = getIntent();
		// A missing intent gives "" and a missing extra gives null. Both skip the asset branch.
		String targetUrl = intent == null ? "" : intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");

		// An activity might load a specific asset page by passing the NAVIGATION_PAGE extra, which should be loaded instead of the default
		if (targetUrl != null && !targetUrl.equals("")) {
			targetUrl = "file:///android_asset/Website434417" + targetUrl;
			webView.loadUrl(targetUrl);
		} 
		// Was this activity re-created after Activity instance state was lost?
		else if (savedInstanceState != null){
			// Saved WebView state is restored only when no NAVIGATION_PAGE extra is given. The
			// extra takes precedence.
			webView.restoreState(savedInstanceState);
		} 
		// Otherwise, just load the default URL for this activity
		else {
			String url = getString(R.string.Website434417_webview_content);

			webView.loadUrl(url);
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}

	/** ask the activity to show a refresh "loading" animation */
	protected final void showRefreshLoading() {
		// refreshItem is null until the options menu is created, and page callbacks can arrive
		// before that.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create option menu entries
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// save a reference to the refresh item so we can animate it
		refreshItem = menu.findItem(R.id.refresh);

		// start refresh animation if the page is loading
		if (pageLoading) {
			showRefreshLoading();
		}

		// Show menu
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Class noparams[] = {};

				// Only public methods with no parameters are found. Lookup or invocation failures
				// are swallowed, so a missing method is a no-op.
				Method method = WebView.class.getMethod(methodName, noparams);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The WebView resumes after the activity, and cookie sync restarts with it. onPause
		// reverses this.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {


		return parentChecker.isReachable(this, "material");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reload the page from the refresh item
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;
		}

		// Perform parent menu action, if selected
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// This saved state is what onCreate passes to restoreState after re-creation.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Intercept/handle Back event
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();

			handled = true;
		} else {
			// Let system handle key event
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handle results from permission requests
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Code 1 is the request code passed to requestPermissions for location. With no pending
		// geolocation request this case has no break, so it falls through to the superclass in
		// default.
		case 1: {
			// If we have a location request pending, it should be the result of user interaction with Android's location permission dialog
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				// If request was canceled, the grant results will be empty.
				boolean allow = grantResults.length > 0;

				// Location is allowed only if every requested permission was granted. One denied
				// entry denies the whole request.
				for (int grant : grantResults) {
					if (grant != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}

				// Passing false for retain means the WebView will ask again on the next
				// geolocation request from this origin.
				pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);

				// Clearing both fields means a later result with code 1 and nothing pending goes
				// to the superclass instead of answering a stale callback.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;

				break;
			} 

			// Otherwise let the superclass handle it
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			break;
		}
	}

	/**
	 * Custom WebViewClient class so that Android doesn't open the site in a new browser by default.
	 */
	private final class AppWebViewClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		// Handle old versions of Android by retrieving the URI as a string
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
			// A null or empty URL is blocked, and it is still stored as lastUrl.
			boolean ret = true;

			if (sUrl == null || sUrl.equals("")) {
				lastUrl = sUrl;
			}
			else {
				Uri uri = Uri.parse(sUrl);

				ret = handleUrl(view, uri);
			}

			return ret;
		}

		// Handle Android 24 (Nougat) URI format
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24+ the URI comes straight from the request, without the null or empty check
			// of the string overload.
			return handleUrl(view, request.getUrl());
		}

		// Handle various URI formats
		private boolean handleUrl(WebView view, Uri uri) {
			// Returning true stops the WebView from loading the URI. Returning false lets the
			// WebView load it itself. Every branch that hands the URI to another app leaves ret
			// true.
			boolean ret = true;

			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// Check for special URL formats
			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.launch(Website434417.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				// lastUrl is recorded even when opening fails, so an about:blank that follows
				// retries this URI.
				lastUrl = uri.toString();
			} 
			
			else if ("tel".equals(scheme)) {
				launchIntent("android.intent.action.DIAL", IntentUriBuilder.build(uri, 
						IntentUriBuilder.DEFAULT_FLAGS 
						| 0x38), 
						R.string.dialer_not_available);
			} 
			else if ("mailto".equals(scheme)) {
				launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, 
						IntentUriBuilder.DEFAULT_FLAGS
						| 8
						| 0x20), 
						R.string.no_email_clients_configured);
			} 
			else if ("geo".equals(scheme)) {
				launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri,
						IntentUriBuilder.DEFAULT_FLAGS
						| 8
						| 0x20), 
						R.string.no_app_found_to_open_map_location);
			}
			else if ("market".equals(scheme)) {
				launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri,
						IntentUriBuilder.MARKET_FLAGS 
						| 0x38),
						R.string.no_app_found_to_open_market_link);
			} 
			else if ("vnd.youtube".equals(scheme)) {
				launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri), 
						R.string.no_app_found_to_open_url);
			} 
			else if (openExternally) {
				Uri externalUri = null;
				String externalUrl = null;

				try {
					// Internal URIs load in the WebView. Any other URI is rewritten, opened
					// outside, and blocked here.
					if (!UriChecks.isInternal(uri)) {
						externalUri = IntentUriBuilder.build(uri);
						externalUrl = externalUri.toString();

						try {
							IntentLauncher.openUrl(view.getContext(), externalUrl);
						} catch (ActivityNotFoundException activityNotFound) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						// Opened outside of the WebView: block current request and save last valid request
						lastUrl = externalUrl;
					} else {
						// Make sure last valid request is saved and let the WebView load it
						lastUrl = urlString;
						ret = false;
					}
				} catch (Exception ex) {
					// Any exception keeps the request blocked. The toast shows the external form
					// only if the rewrite succeeded before the failure.
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(
								getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), 
								Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					} else if (externalUri != null) {
						Toast.makeText(
								getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)), 
								Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
					} else {
						Toast.makeText(
								getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), 
								Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
				}
			} 
			// Let the WebView load its own webkit asset page
			else if ("file:///android_asset/webkit/".equals(urlString)) {
				ret = false;
			} 
			// Blank page: retry the last URL
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean opened = false;

				if (lastUri != null) {
					String scheme1 = lastUri.getScheme();

					if ("andromo".equals(scheme1) || "tel".equals(scheme1)
							|| "mailto".equals(scheme1) || "geo".equals(scheme1)
							|| "market".equals(scheme1) || "vnd.youtube".equals(scheme1)) {
						opened = true;
					}
				}

				if (opened) {
					// lastUri has one of the schemes listed above, not about:blank, so this call
					// cannot reach this branch again. Its return value is ignored.
					handleUrl(view, lastUri);
				} else {
					// Just reload last URL
					view.loadUrl(lastUrl);
				}
			} 
			// Possible internal navigation request
			else {
				// Everything not matched above loads in the WebView and becomes the URL that
				// about:blank will retry.
				lastUrl = urlString;
				ret = false;
			}

			return ret;
		}

		/**
		 * Try launching an intent using a URI. Return true if successful, false if not.
		 */
		private boolean launchIntent(String action, Uri uri_agr, int errorMessage) {
			boolean opened = false;

			// lastUrl is set before launching, so it holds this URI even if no app handles it. An
			// errorMessage of 0 suppresses the toast.
			lastUrl = uri_agr.toString();

			// Start activity
			try {
				Intent intent = new Intent(action, uri_agr);
				startActivity(intent);
				opened = true;
			} catch (Exception ex) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}

			return opened;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Start refresh animation, if possible, to indicate page is loading
			pageLoading = true;
			showRefreshLoading();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Stop refresh animation to indicate page is no longer loading
			pageLoading = false;

			// Same null guard as showRefreshLoading, since the page can finish before the menu
			// exists.
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}

			// In older versions of Android, we need to sync cookies manually after page loads. Might as well do it here.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class AppWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedQuota, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// The quota granted is twice the estimate. For example, an estimate of 5 MB allows 10
			// MB.
			quotaUpdater.updateQuota(estimatedQuota * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Request permission from user if we don't have it
				int codeFine = ContextCompat.checkSelfPermission(Website434417.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int codeCoarse = ContextCompat.checkSelfPermission(Website434417.this, Manifest.permission.ACCESS_COARSE_LOCATION);

				// Both fine and coarse location must already be granted to answer without asking.
				// If either is missing, the flow below runs.
				if (codeFine == PackageManager.PERMISSION_GRANTED && codeCoarse == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				}
				else {
					// Only one request is kept. A new prompt before the result arrives replaces
					// the earlier callback and origin.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					boolean doRequest = true;

					// shouldShowRequestPermissionRationale() returns true if the user has previously denied the request, 
					// and returns false if a user has denied a permission and selected the Don't ask again option in the permission request dialog. 
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website434417.this, Manifest.permission.ACCESS_FINE_LOCATION) 
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Website434417.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// request the permission.
						ActivityCompat.requestPermissions(Website434417.this, locationPermissions, 1);

						// no need to show the dialog, we did it
						doRequest = false;
					}

					// If we didn't just request the permission, show a dialog first
					if (doRequest) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Request the permission on positive, deny on negative
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website434417.this, locationPermissions, 1);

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

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website434417.this);
						builder.setMessage(message).setPositiveButton(android.R.string.yes, dialogCallback).setNegativeButton(android.R.string.no, dialogCallback).setOnCancelListener(cancelListener);
						android.support.v7.app.AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			}
			else {
				// If geolocation is not enabled, just deny the request
				callback.invoke(origin, false, false);
			}
		}
	}
}
