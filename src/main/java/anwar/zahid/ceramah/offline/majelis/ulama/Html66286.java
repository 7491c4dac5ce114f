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

public class Html66286 extends AndromoActivity {

	// geolocation permission request code
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	int defaultIndex = -1;
    private int unusedIndex = -1;

    private boolean pageLoading = false;
    MenuItem refreshItem;
	private boolean geolocationEnabled = false;
	private boolean openExternally = false;
	private boolean zoomEnabled = true;
	WebView webView;

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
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

		setToolbarTitle(R.string.Html66286_activity_title);
		CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new LocationChromeClient());
        // When geolocation is off the setting is left at its default, and every prompt is denied
        // in LocationChromeClient.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new WebNavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings exist only from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7)
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The single zoomEnabled flag drives zoom, overview mode and wide viewport together;
        // on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                                                                        String contentDisposition, String mimetype,
                                                                                        long contentLength) {

                        // Downloads are handed to another app by URL and MIME type rather than
                        // saved by the WebView.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(url), mimetype);
                        try {
                                Html66286.this.startActivity(i);
                        } catch(ActivityNotFoundException e) {
                                // if the Intent did not find an Activity to open this resource, let the user pick one
                                IntentLauncher.openUrl(webView.getContext(), url);
                        }
                }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
                page = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }
        if ((page != null) && !page.equals("")) {
                String url = "file:///android_asset/Html66286" + page;
                webView.loadUrl(url);
        } else if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
        } else {
                webView.loadUrl(getString(R.string.Html66286_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// capture the refresh item below, so we can later enable/disable it
		refreshItem = menu.findItem(R.id.refresh);

		// show the loading animation if page is already loading
		if (pageLoading)
			beginRefresh();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.refresh:
                // Reloads the current page; the loading animation follows from onPageStarted and
                // onPageFinished.
                if (webView != null)
                        webView.reload();
				return true;

            default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The WebView is paused and cookie syncing stopped here, and both are restarted in
		// onResume.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_LOCATION:
				if ((geoCallback != null) && (geoOrigin != null)) {
					// Granted only if at least one result came back and every result is
					// PERMISSION_GRANTED; an empty array, as when the request is interrupted,
					// denies.
					boolean granted = (grantResults.length > 0);
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
					// we have verified the permission
					geoCallback.invoke(geoOrigin, granted, false);

					// null out the temporary references
					geoCallback = null;
					geoOrigin = null;

					// DO NOT call super.onRequestPermissionsResult
					return;
				}
				// else fall through to default behavior
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
		// Saves the WebView state, which onCreate restores when no page extra is given.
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

	// calls a no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		// The method is looked up by name at run time, so only a public no-argument WebView method
		// has any effect; any other name does nothing.
		if (webView != null) {
			try {
				Method webPauseMethod = WebView.class.getMethod(methodName);
				webPauseMethod.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Do nothing.
			}
		}
	}

	protected final void beginRefresh() {
		// check if we can add the animation
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	private final class LocationChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// increase the quota by 2x so new data can be added
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be held; if either is missing, the
				// permissions are requested.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html66286.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(android.support.v4.content.ContextCompat.checkSelfPermission(Html66286.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// we already have the permission
					callback.invoke(origin, true, false);
				} else {
					// store the callback object until the response comes in
					geoCallback = callback;
					// Kept until onRequestPermissionsResult or the rationale dialog answers the
					// prompt.
					geoOrigin = origin;
					// see if we need to display a rationale or not
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html66286.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html66286.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						final String message = getString(R.string.location_permission_request);
						// Positive asks the system for both permissions; negative answers the
						// stored prompt with a denial.
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html66286.this, locationPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// invoke the callback
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						// Dismissing the dialog without a button also denies the stored prompt.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// invoke the callback
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html66286.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.yes, clickListener)
								.setNegativeButton(android.R.string.no, clickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html66286.this, locationPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
					}
				}
			}
			else
				// deny the request as the geolocation setting is disabled
				callback.invoke(origin, false, false);
		}

	}

	private final class WebNavigationClient extends WebViewClient {
		/**
		 * Last URL this client handled or passed on, read only when about:blank appears, to decide
		 * what to show instead.
		 */
		String lastUrl = "";

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and its load is blocked by returning true.
			if ((url != null) && !url.equals(""))
				return handleUrl(view, Uri.parse(url));
			else {
				lastUrl = url;
				return true;
			}
		}

		/**
		 * Returns true when this client has dealt with the URL so the WebView must not load it,
		 * and false to let the WebView load it itself.
		 */
		private boolean handleUrl(WebView view, final Uri uri) {
			String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UriChecks.isAppLink(uri)) {
				// lastUrl is updated whether or not internal navigation succeeds.
				if (IntentLauncher.launch(Html66286.this, uri))
					// let the app's internal navigation handle the URL
					lastUrl = uri.toString();
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = uri.toString();
				}

			// try to intercept any links for the 'tel', 'mailto', 'geo', 'market', or 'vnd.youtube' pseudo-protocols
			} else if ("tel".equals(scheme))
				launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
			else if ("mailto".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
			else if ("geo".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
			else if ("market".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
			else if ("vnd.youtube".equals(scheme))
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
			else if (openExternally) {
				Uri externalUri = null;
				try {
					// Deep links stay in the WebView; any other URL is converted and opened by
					// another app.
					if (!UriChecks.isInternal(uri)) {
						// try to create an Intent Uri from the current URL
						externalUri = IntentUriBuilder.build(uri);
						lastUrl = externalUri.toString();
						try {
							IntentLauncher.openUrl(view.getContext(), externalUri.toString());
						} catch (ActivityNotFoundException ex) {
							// there are no apps for the given intent
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					} else {
						// if it is a deep link, let the WebView load it
						lastUrl = url;
						return false;
					}
				} catch(Exception ex) {
					// if it is a deep link URL, report the failure for the original link
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					// if an external URL was constructed, report the failure for it
					else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUri.toString();
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
				}
			} else {
				// if the URL is for the webkit error page, just ignore it and let it be handled internally
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}

				// A blank page after a pseudo-protocol link is recovered from lastUrl: the link is
				// dispatched again if it used a handled scheme, otherwise the previous content is
				// reloaded.
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastUrl);
					if (lastUri != null) {
						scheme = lastUri.getScheme();
						// if the page fails to load because it was a URL to a block pseudo-protocol, go back to the original content
						if (("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)))
							handleUrl(view, lastUri);
						else
							// go back to whatever content we had previously
							view.loadUrl(lastUrl);
					} else
						// go back to whatever content we had previously
						view.loadUrl(lastUrl);
				} else {
					// Ordinary URLs load in the WebView when openExternally is false.
					lastUrl = url;
					return false;
				}
			}

			return true;
		}

		private boolean launchIntent(String action, Uri uri, int noAppMessage) {
			boolean result = false;
			// lastUrl is recorded before launching, so it holds the link even if no app can open
			// it.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
			} catch(Exception ex) {
				// no activity found to handle the given Intent
				if (noAppMessage != 0)
					Toast.makeText(getApplicationContext(), noAppMessage, Toast.LENGTH_SHORT).show();
			}
			return result;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// stop the loading animation
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

			// sync the cookie manager
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// start the loading animation
			pageLoading = true;
			beginRefresh();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html66286_activity_title);
	}
}
