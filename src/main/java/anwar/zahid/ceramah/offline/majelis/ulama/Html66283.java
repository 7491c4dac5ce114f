/*
 * Shows bundled HTML pages or a configured start page in a WebView and sends special link schemes
 * to other apps through intents. onCreate configures the WebView, attaches PageWebViewClient and
 * PageChromeClient, and picks the first page from an intent extra, the saved state or a string
 * resource. For each navigation, PageWebViewClient decides whether the WebView loads the URL or an
 * outside intent takes it, and keeps lastUrl so it can replay that URL after about:blank.
 * PageChromeClient and onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin so
 * a site's geolocation prompt can be answered once the permission request with code 1 returns.
 * isPageLoading and refreshItem link the page start and finish callbacks to the spinner on the
 * menu's refresh item.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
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
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html66283 extends AndromoActivity {
	WebView webView;
	/**
	 * Requested together with request code 1; onRequestPermissionsResult counts the request as
	 * granted only when every entry in this pair is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Static, so all instances of this activity share it; isParentReachable passes it this
	 * activity and the key "material".
	 */
	private static ParentChecker reachabilityChecker = new ParentChecker();
	
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html66283_activity_title);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}
	
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	MenuItem refreshItem;
	int pageStatus = -1;
	private int lastIndex = -1;
	/**
	 * When true, handleUrl sends non-internal links to an outside app instead of loading them
	 * here; the check comes after the fixed schemes, so tel, mailto and the others still go to
	 * their own intents.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so the
	 * spinner still shows when the menu is built during a load.
	 */
	private boolean isPageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and the chrome client's prompt
	 * handling; while false, every site request is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation request while the system permission dialog is open;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Html66283_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// The mixed-content and third-party cookie settings are only available from Lollipop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
			    // Offers the download to an app that handles its MIME type; if none exists, the
			    // URL alone is opened through IntentLauncher instead.
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setDataAndType(Uri.parse(url), mimetype);
			    
			    try {
			        startActivity(i);
			    } catch (android.content.ActivityNotFoundException ex) {
			    	IntentLauncher.openUrl(webView.getContext(), url);
			    }
			}
		});

		String targetPage = "";
		Intent launchingIntent = getIntent();
		if (launchingIntent != null) {
			targetPage = launchingIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}
		
		if (targetPage != null && !targetPage.equals("")) {
			String pageUrl = "file:///android_asset/Html66283" + targetPage;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html66283_webview_content));
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// Stays null until the menu exists, which is why showRefreshLoading and onPageFinished
		// check it before changing its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (isPageLoading) {
			showRefreshLoading();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		
		// Back first steps through the WebView history; the activity only handles the key once
		// there is no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		
		switch (item.getItemId()) {

			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				consumed = true;
				break;

			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		
		return consumed;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pauses the WebView along with the activity, then stops cookie syncing; onResume reverses
		// both steps.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        // Matches the request code used by PageChromeClient. With no pending request there is
	        // no break, so control falls through to default.
	        case 1:
	    		if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
		    		boolean success = true;
		    		// A grant needs a non-empty result in which every entry is granted; fine
		    		// granted but coarse denied gives false, and an empty array counts as a
		    		// denial.
		    		if (grantResults.length > 0) {
		    			for (int result : grantResults) {
		    				if (result != PackageManager.PERMISSION_GRANTED) {
		    					success = false;
		    					break;
		    				}
		    			}
		    		} else {
		    			success = false;
		    		}
		    		
		    		// The last argument false means the WebView does not retain the decision. The
		    		// fields are cleared afterwards, so a later code-1 result with nothing pending
		    		// falls through to the superclass.
		    		pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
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
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// Stores the back/forward list in the bundle that onCreate restores when no navigation
		// extra is given.
		webView.saveState(icicle);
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
	 * Calls a public no-argument WebView method by name via reflection; if the method is missing
	 * or throws, the exception is swallowed and the call does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
		}
	}
	
	protected final void showRefreshLoading() {
		if (refreshItem != null) {
			// Swaps the refresh icon for the progress layout; onPageFinished restores it by
			// setting a null action view.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL dealt with; the about:blank branch of handleUrl replays it. Starts empty.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI as lastUrl before trying, so a following about:blank can dispatch it
		 * again. Any failure shows the toast unless the id is 0, and handleUrl ignores the
		 * returned success flag.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageId) {
			boolean success = false;
			
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				success = true;
			} catch (Exception ex) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return success;
		}
		
		/**
		 * Returns true when the URL has been dealt with here and must not load, false to let the
		 * WebView load it. Checks run in order: app links, then fixed schemes, then external-link
		 * mode, then the webkit asset URL and about:blank, and otherwise the URL loads in place.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean consumed = true;

			String scheme = uri.getScheme();
			String uriString = uri.toString();
			
			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.launch(Html66283.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// Each fixed scheme is rebuilt by IntentUriBuilder with its own flag set and
				// passed to the matching intent action; the toast id names the kind of app that
				// was missing.
				launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
			} else if (externalLinksEnabled) {
				Uri outboundUri = null;
				String outboundUrl = null;
				try {
					// Internal URIs stay in the WebView; any other URI is rebuilt and opened
					// outside, and the navigation is consumed.
					if (UriChecks.isInternal(uri)) {
						consumed = false;
						lastUrl = uriString;
					} else {
						outboundUri = IntentUriBuilder.build(uri);
						outboundUrl = outboundUri.toString();
						try {
				        	IntentLauncher.openUrl(view.getContext(), outboundUrl);
						} catch (ActivityNotFoundException actEx) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = outboundUrl;
						consumed = true;
					}
				} catch (Exception ex) {
					// Whatever failed, the navigation is consumed and the toast shows the best
					// known form of the URL: the original if internal, the rebuilt outbound URI if
					// one was built, otherwise the original.
					if (UriChecks.isInternal(uri)) {
						consumed = true;
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					} else if (outboundUri != null) {
						consumed = true;
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(outboundUri)), Toast.LENGTH_SHORT).show();
						lastUrl = outboundUrl;
					} else {
						consumed = true;
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				consumed = false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// If the previous URL used a handled scheme or "andromo", it goes through
				// handleUrl again, so lastUrl "tel:123" reopens the dialer; otherwise the WebView
				// reloads lastUrl. Either way the blank page is consumed.
				boolean handleLast = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
						"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)) {
						handleLast = true;
					}
				}
				if (handleLast) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
			} else {
				consumed = false;
				lastUrl = uriString;
			}
			
			return consumed;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean consumed = true;
			// A null or empty URL is stored as lastUrl and consumed, so the WebView loads nothing.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
			} else {
				Uri uri = Uri.parse(url);
				consumed = handleUrl(view, uri);
			}

			return consumed;
		}
		
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			final Uri url = request.getUrl();
			return handleUrl(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			isPageLoading = true;
			showRefreshLoading();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			isPageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			// Flushes cookies to storage once each page finishes loading.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}
   
	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final Callback callback) {
			// If both location permissions are already granted, the site is allowed at once. If
			// either is missing, the callback is parked and a permission request goes out,
			// preceded by a rationale dialog when the system suggests one.
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Html66283.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
					(ContextCompat.checkSelfPermission(Html66283.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
				    if (ActivityCompat.shouldShowRequestPermissionRationale(Html66283.this, 
				            Manifest.permission.ACCESS_FINE_LOCATION) ||
				        ActivityCompat.shouldShowRequestPermissionRationale(Html66283.this, 
				        		Manifest.permission.ACCESS_COARSE_LOCATION)) {
				    	
						String message = getString(R.string.location_permission_request);
						
				        OnClickListener dialogListener = new OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				    		    // No answers the site with a denial; Yes requests the permissions,
				    		    // and the answer arrives in onRequestPermissionsResult. The
				    		    // pending fields are left set on this path and in the cancel
				    		    // listener.
				    		    switch (which) {
				        	    	case DialogInterface.BUTTON_NEGATIVE: {
				        	            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				        	    	} break;
				        	        case DialogInterface.BUTTON_POSITIVE: {
				        	        	ActivityCompat.requestPermissions(Html66283.this,
				        	        			LOCATION_PERMISSIONS,
				        	        			1);
				        	        } break;
				    		    }
							}
				        };
				        
				        OnCancelListener dialogCancelListener = new OnCancelListener() {
				        	@Override
				        	public void onCancel(DialogInterface dialog) {
			    	            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				        	}
				        };
		
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html66283.this);
						builder.setMessage(message)
			                   .setPositiveButton(android.R.string.yes, dialogListener)
								.setNegativeButton(android.R.string.no, dialogListener)
			               .setOnCancelListener(dialogCancelListener);
		
						builder.create().show();
				    } else {
				        ActivityCompat.requestPermissions(Html66283.this,
				                LOCATION_PERMISSIONS,
				                1);
				    }
				} else {
					// Allowed without retaining the decision, so this prompt callback runs again
					// on the site's next request.
					callback.invoke(origin, true, false);
				}
			} else {
			    callback.invoke(origin, false, false);
			}
		}
	}
}
