/*
 * Shows a web page in an embedded WebView inside a toolbar activity. The page comes from a bundled
 * asset named by an intent extra, from saved state, or from a configured start URL. A PageClient
 * decides for each navigation whether the WebView loads the URL or another app receives it through
 * an intent, and it shows a refresh spinner on the menu while a page loads. A ChromeClient answers
 * storage quota and geolocation prompts, and a geolocation prompt that needs runtime permission
 * waits in the pending fields until onRequestPermissionsResult settles it.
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

public class Website434457 extends AndromoActivity {

	WebView webView;
	MenuItem refreshItem;
	int defaultValue = -1;
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	
	private int pendingId = -1;
	private boolean openExternally = false;
	/**
	 * Set by the page callbacks, so a menu created in the middle of a load can still show the
	 * spinner.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * The pending geolocation callback and origin are held only between a permission request and
	 * its result.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	// Invokes a no-argument WebView method by name through reflection, ignoring failures.
	private void callWebViewMethod(String method) {
		if (webView == null) {
			return;
		}
		// Looking the method up by name makes a missing method or a failed call end quietly
		// instead of throwing.
		try {
			Class<WebView> wvClass = WebView.class;
			Method wvMethod = wvClass.getMethod(method);
			wvMethod.invoke(webView);
		}
		catch (NoSuchMethodException e) {
		}
		catch (IllegalAccessException e) {
		}
		catch (InvocationTargetException e) {
		}
	}
	
	/**
	 * Swaps the refresh item for a progress layout. This does nothing until the menu exists, and
	 * onCreateOptionsMenu catches up through pageLoading.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website434457_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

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
		return activityHelper.isReachable(this, "material");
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
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setToolbarTitle(R.string.Website434457_activity_title);

		// The manager must be created here because onPause, onResume and onPageFinished use
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On Lollipop and later, mixed content runs in compatibility mode and third-party cookies
		// are accepted.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// The single zoomEnabled flag drives all the zoom and viewport settings below, while the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public final void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				// Opens the download in any app that can view its URL and mime type. If no such
				// app exists, the URL goes to IntentLauncher instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException ex) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent contextIntent = getIntent();
		if (contextIntent != null) {
			page = contextIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}
		// getStringExtra returns null when the extra is absent, hence the null check.
		if (page != null && !page.equals("")) {
			String fullPage = "file:///android_asset/Website434457" + page;
			webView.loadUrl(fullPage);
		}
		else {
			if (icicle != null) {
				webView.restoreState(icicle);
			}
			else {
				webView.loadUrl(getString(R.string.Website434457_webview_content));
			}
		}
		
		LinearLayout rootLayoutContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, rootLayoutContent, AdConfig.AdPlacement.BANNER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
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
		// Back steps through the WebView history first and leaves the activity only when there is
		// no history left.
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
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// A result counts as allowed only if the array is non-empty and every entry is
			// granted, so an empty array denies. Clearing the fields stops a later result from
			// reusing the callback. If nothing is pending, the case falls through to the
			// superclass.
			case 1:
				if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
					boolean isAllowed = (grantResults.length > 0);
					for (int res : grantResults) {
						if (res != PackageManager.PERMISSION_GRANTED) {
							isAllowed = false;
							break;
						}

					}
					pendingGeoCallback.invoke(pendingGeoOrigin, isAllowed, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with restoreState in onCreate, which is used when no navigation extra is present.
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
	
	private final class PageClient extends WebViewClient {
		
		/**
		 * Records the last URL handled, so an about:blank navigation can replay it.
		 */
		String lastUrl = "";
		
		/**
		 * Returns true when the app handles the URI itself, which stops the WebView from loading
		 * it, and false to let the WebView load it. Checks run in order: app links, fixed schemes,
		 * external opening, the webkit asset URL, about:blank, then everything else.
		 */
		private boolean handleUri(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String fullUri = uri.toString();

			boolean handled = true;

			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.launch(Website434457.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			}
			else if ("tel".equals(scheme)) {
				// Each fixed scheme maps to an intent action and its own failure message.
				// startIntent records the URI and shows the message if no activity starts.
				startIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
			}
			else if ("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
			}
			else if ("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
			}
			else if ("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
			}
			else if ("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
			}
			else if (openExternally) {
				Uri appUri = null;
				String appUriString = null;
				try {
					if (!UriChecks.isInternal(uri)) {
						appUri = IntentUriBuilder.build(uri);
						appUriString = appUri.toString();
						
						try {
							IntentLauncher.openUrl(view.getContext(), appUriString);
						}
						catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = appUriString;
					}
					else {
						lastUrl = fullUri;
						handled = false;
					}
				}
				catch (Exception ex) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = fullUri;
					}
					else if (appUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(appUri)), Toast.LENGTH_SHORT).show();
						lastUrl = appUriString;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = fullUri;
					}
				}
			}
			else if ("file:///android_asset/webkit/".equals(fullUri)) {
				handled = false;
			}
			else if ("about:blank".equalsIgnoreCase(fullUri)) {
				Uri lastUriObj = Uri.parse(lastUrl);
				boolean external = false;
				if (lastUriObj != null) {
					String lastScheme = lastUriObj.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)) {
						external = true;
					}
				}
				
				// If the last page happened to be an intent, load the page through handleUri
				if (external) {
					handleUri(view, lastUriObj);
				}
				// ...otherwise, reload the last URL
				else {
					view.loadUrl(lastUrl);
				}
			}
			else {
				lastUrl = fullUri;
				handled = false;
			}
			return handled;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		/**
		 * lastUrl is set before the attempt, so it is recorded even when starting fails. A
		 * failureResource of 0 suppresses the toast.
		 */
		private boolean startIntent(String action, Uri uri, int failureResource) {
			boolean wasStarted = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				wasStarted = true;
			}
			catch (Exception ex) {
				if (failureResource != 0) {
					Toast.makeText(getApplicationContext(), failureResource, Toast.LENGTH_SHORT).show();
				}
			}
			return wasStarted;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the spinner and flushes cookies once a page completes.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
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
		 * Used on API level N and later. The String overload below serves older versions, and both
		 * go through handleUri.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest resourceRequest) {
			return handleUri(view, resourceRequest.getUrl());
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is reported as handled, so the WebView loads nothing.
			if ((urlString == null) || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}
			return handleUri(view, Uri.parse(urlString));
		}
	}

	private final class ChromeClient extends WebChromeClient {	

	    @Override
	    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
	            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the estimated size, e.g. an estimate of 1,000,000 bytes yields a
	        // 2,000,000-byte quota.
	        quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation disabled, every origin is denied at once. The last argument false
			// means the decision is not retained.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// When both permissions are already granted, the origin is allowed without any prompt.
			if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website434457.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(android.support.v4.content.ContextCompat.checkSelfPermission(Website434457.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				callback.invoke(origin, true, false);
				return;
			}

			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// If a rationale is due, a dialog explains the request: yes asks for the permissions,
			// while no or cancel deny the origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website434457.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Website434457.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String locationRequestMessage = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website434457.this, locationPermissions, 1);
								break;
							default:
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				(new android.support.v7.app.AlertDialog.Builder(Website434457.this)).setMessage(locationRequestMessage).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
			}
			else {
				// Without a rationale, the permissions are requested directly, and
				// onRequestPermissionsResult completes the callback.
				ActivityCompat.requestPermissions(Website434457.this, locationPermissions, 1);
			}
		}
	}
}
