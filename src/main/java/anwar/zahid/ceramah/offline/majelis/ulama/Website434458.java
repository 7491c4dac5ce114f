/*
 * Shows web content in a WebView inside a toolbar activity. The page comes from a bundled asset
 * named by an intent extra, from saved WebView state, or from a configured start URL.
 * AppChromeClient grows storage quotas and answers geolocation prompts, handing the WebView's
 * callback over to the runtime-permission result through the shared geoCallback and geoOrigin
 * fields and request code 1. AppWebViewClient shows a spinner on the refresh menu item while a
 * page loads. It also sends link clicks through handleUrl, which hands special schemes to other
 * apps and remembers the last URL so an about:blank navigation can replay it.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Website434458 extends AndromoActivity {

	WebView webView;
	int counter = -1;

	private int defaultRequestCode = -1;
	/**
	 * When true, handleUrl sends non-internal links to an outside app instead of loading them in
	 * the WebView.
	 */
	private boolean openExternally = false;	
	/**
	 * Set between onPageStarted and onPageFinished, and read by onCreateOptionsMenu so a menu
	 * built during a load still shows the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and the prompt handler; while
	 * false, every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate, so one flag turns them all on
	 * or off.
	 */
	private boolean zoomControls = true;

	/**
	 * Holds a pending WebView geolocation prompt from onGeolocationPermissionsShowPrompt until
	 * onRequestPermissionsResult answers it for request code 1, which then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Requested together under request code 1; the prompt is granted only if every entry in the
	 * result is granted.
	 */
	private static String[] locationPermissions = { 
			Manifest.permission.ACCESS_FINE_LOCATION, 
			Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	private static ParentChecker parentChecker = new ParentChecker();


	// Calls a WebView lifecycle method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			}catch (InvocationTargetException e) {
			}
		}
	}

	MenuItem refreshItem;
	
	/**
	 * Does nothing before the options menu exists, which is why onCreateOptionsMenu calls it again
	 * when a load is already in progress.
	 */
	protected final void showLoading() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434458_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Website434458.parentChecker.isReachable(this, "material");
	}

	protected boolean isDetailActivity() {
		return false;
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Website434458_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new AppWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so package p stores databases under
		// /data/data/p/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// These mixed-content and third-party cookie calls exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if(android.os.Build.VERSION.SDK_INT > 7){
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomControls);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomControls);
		webView.getSettings().setLoadWithOverviewMode(zoomControls);
		webView.getSettings().setUseWideViewPort(zoomControls);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// A download is handed to any app that views its URL and MIME type; if none is
				// found, the URL is opened through IntentLauncher instead.
				Intent i = new Intent(Intent.ACTION_VIEW);

				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String targetPage = "";
		Intent currentIntent = getIntent();
		if (currentIntent != null) {
			targetPage = currentIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}
		if (targetPage != null && !targetPage.equals("")) {
			String targetUrl = "file:///android_asset/Website434458" + targetPage;
			webView.loadUrl(targetUrl);
		} else {
			if (savedInstanceState != null) {
				// Restore the state of the WebView
				webView.restoreState(savedInstanceState);
			} else {
				// Load initial content
				String url = getString(R.string.Website434458_webview_content);
				webView.loadUrl(url);
			}			
		}

        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so showLoading and onPageFinished can swap the item's action view during loads.
		refreshItem = (MenuItem) menu.findItem(R.id.refresh);

		if (pageLoading) {
			showLoading();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;						

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Matches the request code used by AppChromeClient when it asks for location permissions.
		case 1:
			if (geoCallback != null && geoOrigin != null) {
				// An empty result array counts as denied, and any single denial turns the grant
				// off; for example [GRANTED, DENIED] gives false.
				boolean granted = grantResults.length > 0;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
				// The last argument false tells the WebView not to retain the decision, so the
				// next prompt asks again.
				geoCallback.invoke(geoOrigin, granted, false);
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// No pending geolocation request: let the superclass handle it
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
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no asset page extra was
		// given.
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first walks the WebView history, and only when there is none does the activity's
		// own back handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		}
		return handled || super.onKeyDown(keyCode, event);
	}


	
	private final class AppChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a database estimated at 5 MB receives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// A missing fine or coarse permission starts a request; only when both are held is
				// the origin allowed at once.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website434458.this, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat.checkSelfPermission(Website434458.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {

					// Stored so the dialog handlers and onRequestPermissionsResult can answer this
					// prompt later.
					geoCallback = callback;
					geoOrigin = origin;

					// When the system suggests a rationale, a yes/no dialog is shown first;
					// otherwise the system request goes straight out.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website434458.this, Manifest.permission.ACCESS_FINE_LOCATION) 
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website434458.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The answer arrives later in onRequestPermissionsResult under
									// request code 1.
									ActivityCompat.requestPermissions(Website434458.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Choosing no, like cancelling the dialog, denies the origin
									// at once without a system request.
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website434458.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.yes, handler)
								.setNegativeButton(android.R.string.no, handler)
								.setOnCancelListener(cancelHandler)
								.create().show();

					} else {
						ActivityCompat.requestPermissions(Website434458.this, locationPermissions, 1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	

	private final class AppWebViewClient extends WebViewClient {
		/**
		 * Last URL this client handled or handed off, starting empty; the about:blank branch of
		 * handleUrl replays or reloads it.
		 */
		String lastUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Turns on the refresh spinner; if the menu is not built yet, pageLoading makes
			// onCreateOptionsMenu show it later.
			pageLoading = true;
			showLoading();
		}

		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			// Clearing the action view brings back the plain refresh icon.
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			
			// Flush any cookies to persistent storage
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
		
		/**
		 * Used from API N on, while older devices call the String overload; both go through
		 * handleUrl, and returning true stops the WebView loading the URL itself.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			boolean handled = false;
			
			Uri uri = request.getUrl();
			
			handled = handleUrl(view, uri);				

			return handled;
		}		

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			
			// A null or empty URL is stored and consumed, so the WebView does not try to load it.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
	
				handled = handleUrl(view, uri);				
			} else {
				lastUrl = url;
				handled = true;
			}

			return handled;
		}
		
		/**
		 * Returns true when the app consumed the navigation and false to let the WebView load it;
		 * app links come first, then tel, mailto, geo, market and vnd.youtube, then the
		 * openExternally rule, the asset webkit URL and about:blank, and anything else loads in
		 * place.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			boolean handled = true;			
			String intentUrl = null;
			Uri intentUri = null;
			int intentFlags = 0;
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.launch(Website434458.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// The scheme-specific flags are ORed into the builder's default set, and the built
				// URI is opened with the dial action rather than loaded.
				intentFlags = IntentUriBuilder.DEFAULT_FLAGS | 0x38;
				intentUri = IntentUriBuilder.build(uri, intentFlags);

				startActivityForUrl("android.intent.action.DIAL", intentUri, R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				intentFlags = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;
				intentUri = IntentUriBuilder.build(uri, intentFlags);
				
				startActivityForUrl("android.intent.action.VIEW", intentUri, R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				intentFlags = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;
				intentUri = IntentUriBuilder.build(uri, intentFlags);

				startActivityForUrl("android.intent.action.VIEW", intentUri, R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				intentFlags = IntentUriBuilder.MARKET_FLAGS | 0x38;
				intentUri = IntentUriBuilder.build(uri, intentFlags);
				
				startActivityForUrl("android.intent.action.VIEW", intentUri, R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				// Built without extra flags, unlike the other special schemes.
				intentUri = IntentUriBuilder.build(uri);
				
				startActivityForUrl("android.intent.action.VIEW", intentUri, R.string.no_app_found_to_open_url);
			} else if (openExternally) {
				// Internal URIs still load in the WebView; others are converted and opened
				// outside, and a missing app shows a toast but the navigation stays consumed.
				try {
					if (UriChecks.isInternal(uri)) {
						lastUrl = url;
						handled = false;
					} else {
						intentUri = IntentUriBuilder.build(uri);
						intentUrl = intentUri.toString();

						try {
							IntentLauncher.openUrl(view.getContext(), intentUrl);
						} catch (ActivityNotFoundException anf) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = intentUrl;
					}
				} catch (Exception e) {
					// The toast names the most specific URI available: the original if internal,
					// the built intent URI if conversion succeeded, otherwise the original.
					if (UriChecks.isInternal(uri)) {
						String formattedUrl = UriChecks.formatForDisplay(UriChecks.toDisplayString(uri));
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, formattedUrl), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// Safe to ignore these
				handled = false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// If lastUrl used one of the handed-off schemes, it is run through handleUrl
				// again, which relaunches the outside app; otherwise lastUrl is reloaded in the
				// WebView.
				boolean reloadUrlLastPage = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					reloadUrlLastPage = "andromo".equals(lastScheme) || "tel".equals(lastScheme)  || "mailto".equals(lastScheme)  
							|| "geo".equals(lastScheme) || "market".equals(lastScheme)  || "vnd.youtube".equals(lastScheme);
				}
				
				if (reloadUrlLastPage) {
					// The result of the nested call is ignored and handled stays true, so the
					// blank page itself is never loaded.
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
			} else {
				lastUrl = url;
				handled = false;
			}

			return handled;
		}		
		
		/**
		 * Stores the URI in lastUrl before launching, so a later about:blank can replay it even if
		 * the launch fails; any launch exception shows errorMessage unless it is 0, and the return
		 * value reports success.
		 */
		private boolean startActivityForUrl(String action, Uri uri, int errorMessage) {
			boolean success = false;
			
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				success = true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			
			return success;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			
			// No requests are intercepted; the default response is returned for every URL.
			return super.shouldInterceptRequest(view, url);
		}
	}
}
