/*
 * Shows HTML content in a WebView inside an activity with a toolbar, a refresh menu item and an ad
 * slot. onCreate sets up the WebView, then attaches a ChromeClient for geolocation prompts and
 * database quota, a WebPageClient that sends each navigation somewhere by URI scheme, and a
 * download listener. It then picks the first page: an asset path from the intent extra, else saved
 * state, else a string resource. WebPageClient sets the loading flag that the refresh item's
 * progress view follows, and it keeps the last URL so a blank window can reopen it. Geolocation
 * requests that need runtime permission keep their callback in two fields until
 * onRequestPermissionsResult with request code 1, or the rationale dialog, answers them.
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
import java.lang.reflect.Method;

public class Html66287 extends AndromoActivity {
	//region Module State and Settings
	private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
	/**
	 * When false, handleUrl loads ordinary URLs inside the WebView; when true, non-internal URIs
	 * are rebuilt and handed to external apps.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the progress view.
	 */
	private boolean loading = false;
	/**
	 * When false, the WebView geolocation setting stays untouched and ChromeClient denies every
	 * prompt without asking for permissions.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * A single switch for built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why showLoadingIndicator and
	 * onPageFinished both check it before use.
	 */
	MenuItem refreshMenuItem;
	//endregion

	//region Lifecycle Methods
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	WebView webView;
	int pendingRequestCode = -1;
	private int pendingResultCode = -1;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html66287_activity_title);

		// Creates the sync manager that onResume, onPause and onPageFinished later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Points the web database at the app's own databases directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Android 5.0+: allow mixed content and third-party cookies
		if (Build.VERSION.SDK_INT >= 21) {
			// Compatibility mode lets a secure page load some insecure subresources, and
			// third-party cookies are accepted only on API 21 and up.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to another app as a view intent carrying the server's MIME type; if
		// no app takes that pair, the URL goes to IntentLauncher.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
	        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setDataAndType(Uri.parse(url), mimetype);
	            try {
	            	startActivity(i);
	            } catch (ActivityNotFoundException ex) {
					IntentLauncher.openUrl(webView.getContext(), url);
	            }
	       }
	    }); 

		String navigationPage = "";
		Intent intent = getIntent();
		// A null intent or a missing extra leaves navigationPage empty or null, and both fall
		// through to the later branches.
		if (intent != null) navigationPage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");

		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Html66287" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restores the history stored by onSaveInstanceState, so back navigation survives the
			// process being recreated.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html66287_webview_content));
		}

		// Place an ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		// Saves the WebView's state into the same bundle the activity uses, where onCreate's
		// restoreState reads it back.
		webView.saveState(savedInstanceState);
	}
	//endregion

	//region Permission Handling
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 is the request code that ChromeClient passes to requestPermissions.
		switch (requestCode) {
			case 1: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// Granted only when at least one result came back and every result is granted;
					// an empty array, as from an interrupted request, counts as a denial.
					boolean granted = grantResults.length > 0;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
					// The last argument false tells the WebView not to remember the decision, so
					// the origin is asked again next time.
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

					// Cleared so that a later permission result cannot answer a callback that has
					// already been used.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// No pending geolocation request: fall through to the default handling
			}

			// Case 1 with no pending callback reaches here because that path has no break.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	//endregion

	//region User Actions Handlers
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when that history is empty does the
        // activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        	webView.goBack();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A load that started before the menu existed could not show its indicator, so it is
		// applied here.
		if (loading) showLoadingIndicator();
		return super.onCreateOptionsMenu(menu);
	}

	protected final void showLoadingIndicator() {
		// Swaps the refresh icon for the progress layout; onPageFinished restores it by setting a
		// null action view.
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) webView.reload();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	//endregion

	//region Tracking and Reporting
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html66287_activity_title);
	}
	//endregion

	//region Overrides
	private void invokeWebViewMethod(String methodName) {
		// Calls the WebView lifecycle method by reflection
		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method by name. Any lookup or invocation
				// failure is ignored, so the activity lifecycle call always goes on.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException nme) {
				// Method not found
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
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
	protected void onResume() {
		super.onResume();
		
		// The WebView resumes and cookie syncing starts after the activity resumes; onPause undoes
		// both in the same order.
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	//endregion

	//region Helper Classes
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Access is granted at once only when both fine and coarse location are already
				// held.
				if (ContextCompat.checkSelfPermission(Html66287.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html66287.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Permissions already granted
					callback.invoke(origin, true, false);
				} else {
					// Kept before any prompt so that the permission result or the dialog listeners
					// can answer the WebView later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// The rationale dialog appears if the system asks for one for either
					// permission; otherwise the request goes straight out.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html66287.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html66287.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show additional information on why the app needs permissions
						String rationaleText = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html66287.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining the rationale denies the origin without
										// sending a system request.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without choosing a button also counts as a
								// denial.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(Html66287.this)
								.setMessage(rationaleText).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
								.setOnCancelListener(cancelListener).create();
						alert.show();
					} else {
						// Request the permissions directly
						ActivityCompat.requestPermissions(Html66287.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation off, every origin is refused and the refusal is not remembered.
				callback.invoke(origin, false, false);
			}
		}

		@TargetApi(19)
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size: an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	private final class WebPageClient extends WebViewClient {
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The API 24+ variant passes the request's Uri to the same handleUrl as the string
			// variant.
			Uri url = request.getUrl();
			return handleUrl(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;

			// A null or empty URL is stored as lastUrl and consumed by returning true, so the
			// WebView loads nothing.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				result = handleUrl(view, uri);
			} else {
				lastUrl = url;
				result = true;
			}

			return result;
		}
		
		/**
		 * Returns true when the app has dealt with the URI and the WebView must not load it, false
		 * to let the WebView load it. Checks run in order: app links, then fixed schemes, then the
		 * openExternally choice.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean ret = true;

			String scheme = uri.getScheme();
			String url = uri.toString();

			// A failed launch shows a toast, yet the URL is still consumed and recorded.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.launch(Html66287.this, uri)) {
					Toast.makeText(
		    				getApplicationContext(),
		    				getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
		    				Toast.LENGTH_SHORT
		    		).show();
				}
				lastUrl = uri.toString();
				ret = true;
			} else if ("tel".equals(scheme)) {
				// Each special scheme goes through launchIntent with a rebuilt URI and its own
				// message for when no app can take it; ret stays true either way.
				launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
			} else {
				if (openExternally) {
					Uri newUri = null;
					try {
						// Internal URIs load in the WebView (ret false); all others are rebuilt
						// and opened outside the app.
						if (!UriChecks.isInternal(uri)){
							// Rewrite URI
							newUri = IntentUriBuilder.build(uri);
							url = newUri.toString();
							
							// Try to open URL in external application
							try {
								IntentLauncher.openUrl(view.getContext(), url);
							} catch (ActivityNotFoundException anfe) {
								Toast.makeText(
					    				getApplicationContext(),
					    				R.string.no_app_found_to_open_url,
					    				Toast.LENGTH_SHORT
					    		).show();
							}
							lastUrl = url;
						} else {
							// Load in the WebView
							lastUrl = url;
							ret = false;
						}
					} catch (Exception e) {
						// Failed to open URL
						if (UriChecks.isInternal(uri)) {
				    		Toast.makeText(
				    				getApplicationContext(), 
				    				getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), 
				    				Toast.LENGTH_SHORT
				    		).show();
							lastUrl = url;
						} else if (newUri != null) {
				    		Toast.makeText(
				    				getApplicationContext(), 
				    				getString(R.string.failed_to_open_url, UriChecks.toDisplayString(newUri)), 
				    				Toast.LENGTH_SHORT
				    		).show();
							lastUrl = newUri.toString();
						} else {
				    		Toast.makeText(
				    				getApplicationContext(), 
				    				getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), 
				    				Toast.LENGTH_SHORT
				    		).show();
							lastUrl = url;
						}
					}
				} else {
					// Opening internally (inside WebView)
					if ("file:///android_asset/webkit/".equals(url)) {
						ret = false;
					} else if ("about:blank".equalsIgnoreCase(url)) {
						// Blank window. Open the last URL we knew about:
						String lastUrlScheme = null;
						// A blank window reopens the last known URL: with lastUrl "tel:555"
						// handleUrl sends it to the dialer again, while a web URL is loaded with
						// loadUrl.
						Uri lastUrlUri = Uri.parse(lastUrl);
						if (lastUrlUri != null) {
							lastUrlScheme = lastUrlUri.getScheme();
						}
						if ("andromo".equals(lastUrlScheme) ||
							"tel".equals(lastUrlScheme) ||
							"mailto".equals(lastUrlScheme) ||
							"geo".equals(lastUrlScheme) ||
							"market".equals(lastUrlScheme) ||
							"vnd.youtube".equals(lastUrlScheme)) {
							handleUrl(view, lastUrlUri);
						} else {
							view.loadUrl(lastUrl);
						}
						// The blank page itself is never loaded.
						ret = true;
					} else {
						lastUrl = url;
						ret = false;
					}
				}
			}
			return ret;
		}

		/**
		 * Holds the URL most recently handled or loaded; the about:blank branch reads it to decide
		 * what to reopen.
		 */
		String lastUrl = "";
		
		/**
		 * Stores lastUrl before trying, so it is updated even if the launch fails. It returns true
		 * only when startActivity succeeds, and any exception shows the given message unless the
		 * resource id is 0.
		 */
		private boolean launchIntent(String action, Uri uri, int notInstalledResourceId) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				if (notInstalledResourceId != 0) {
					Toast.makeText(getApplicationContext(), notInstalledResourceId, Toast.LENGTH_SHORT).show();
				}
			}
			return result;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the flag, restores the refresh icon and pushes cookies to storage once the
			// page is done.
			loading = false;
			if (refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
	        CookieSyncManager.getInstance().sync(); 
		}
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// Marks loading and shows the progress view; the flag lets a menu created later show
	    	// it as well.
	    	loading = true;
			showLoadingIndicator();
	    }

	    @SuppressWarnings("deprecation")
	    @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    }
	    
	    @Override
	    public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
	    	return super.shouldInterceptRequest(view, url);
	    }
	}
	//endregion
}
