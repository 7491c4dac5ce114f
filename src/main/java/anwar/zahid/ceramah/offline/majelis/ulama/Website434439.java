/*
 * Shows a web page in a WebView with JavaScript, DOM storage, databases and cookies turned on, and
 * starts it from a bundled asset page named by an intent extra, from saved state, or from a URL
 * held in a string resource. A chrome client grants database quota and answers page geolocation
 * prompts through runtime permissions, keeping the callback and origin in fields until
 * onRequestPermissionsResult answers them. A WebViewClient sends every navigation through
 * handleUrl, which hands special schemes to other apps by intent and records lastUrl so that an
 * about:blank load can replay or reload the previous link. Page start and finish toggle
 * pageLoading and the refresh item's progress view, and the lifecycle methods pause or resume the
 * WebView by reflection and stop or start cookie sync.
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

public class Website434439 extends AndromoActivity {

	/**
	 * Requested together under request code 1, and the chrome client allows geolocation without
	 * asking only when both are already granted.
	 */
	private static String[] locationPermissions = new String[] 
			{ Manifest.permission.ACCESS_FINE_LOCATION
			, Manifest.permission.ACCESS_COARSE_LOCATION
			};


	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState dereference it without a null check.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so page events before then skip the progress-view
	 * update.
	 */
	MenuItem refreshItem;
	int lastRequestCode = -1;
	private static ParentChecker parentChecker = new ParentChecker();
	private int pendingRequestCode = -1;

	
	/**
	 * With this false, handleUrl never takes the external-link branch and ordinary web links fall
	 * to its last branch, which loads them in the WebView.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * onPageStarted sets it and onPageFinished clears it; onCreateOptionsMenu reads it so a menu
	 * built during a load still shows progress.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves geolocation off in the settings and the chrome client denies
	 * every prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives all five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set together with pendingGeoOrigin when a prompt needs a runtime permission;
	 * onRequestPermissionsResult answers the callback and then clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}
	
	/**
	 * Swaps the refresh item's action view for the refresh_progress layout; onPageFinished sets
	 * the action view back to null.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website434439_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Website434439_activity_title);
		
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		
		// Expects R.id.webView1 in the webview_main layout chosen by setContentView(); every
		// setting below dereferences it.
		webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so for a package p it becomes
		// /data/data/p/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= 21) {
			WebSettings settings = webView.getSettings();
			// Compatibility mode lets an HTTPS page load some insecure subresources rather than
			// blocking all of them.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			
			CookieManager manager = CookieManager.getInstance();
			// Third-party cookies are enabled for this WebView only, which embedded content on the
			// page may rely on.
			manager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom stays on while the on-screen buttons are hidden, so zooming is by pinch
		// gesture only.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is first offered to any app that can view the URL with its MIME type; when
		// none exists, the URL is passed to IntentLauncher.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex)
				{
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

 		// getStringExtra returns null when the extra is missing, which the check below handles the
 		// same as an empty name.
 		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}
	     
	    if (pageName != null && !pageName.equals(""))
	    {
	    	String urlFileName = "file:///android_asset/" + "Website434439" + pageName;
	    	
	    	webView.loadUrl(urlFileName);
	    }
	    else
	    {
	    	// Saved history is restored only when no page was requested, so an explicit navigation
	    	// page overrides it.
	    	if (savedInstanceState != null) {
		    	webView.restoreState(savedInstanceState);
	    	} else {
		    	webView.loadUrl(getString(R.string.Website434439_webview_content));
	    	}
	    }
	    
		// The ad is placed in the content layout after the page load has been started.
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				 AdConfig.AdPlacement.CONTENT);
	    
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// A load that began before the menu existed would otherwise show no progress.
		if (pageLoading) refreshMenuItem();

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = false;

		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		    handled = true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		if (!handled)
		    handled = super.onKeyDown(keyCode, event);
	
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

			case R.id.refresh :
				// A reload fires onPageStarted, which puts the progress view back on the refresh
				// item.
				if (webView != null) webView.reload();
	
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pauses the WebView through the reflection helper; onResume makes the matching onResume
		// call.
		invokeWebViewMethod("onPause");
		
		// Sync stops while paused and onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			// Code 1 is the request code the chrome client uses for the location permissions.
			case 1 :
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {

					// Starts true only for a non-empty result, so an empty array counts as a
					// denial; any entry not granted turns it false, e.g. [GRANTED, DENIED] gives
					// false.
					boolean granted = grantResults.length > 0;
					for (int i : grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED) {
							granted = false;
						}
					}

					// The last argument false asks the WebView not to remember the decision, so
					// the page prompts again next time.
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

					// Cleared so a later result cannot answer a callback that has already been
					// used.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;

					break;
				}
				// No pending geolocation prompt: fall through to the default handling

			default :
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
	public void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Stores the WebView's back/forward state in the bundle; onCreate restores it when no
	    // navigation page is requested.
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

	/**
	 * Handles storage quota and geolocation prompts for the page, sharing the pending-geolocation
	 * fields with the activity.
	 */
	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, final long currentQuota,
				final long estimatedSize, final long totalUsedQuota,
				final WebStorage.QuotaUpdater updater) {

			// Grants twice the page's estimate and ignores the current quota, e.g. an estimate of
			// 5 MB yields a 10 MB quota.
			updater.updateQuota(2 * estimatedSize);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
		
			// Geolocation turned off denies every origin without touching the runtime permissions.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
		
	        if (ContextCompat.checkSelfPermission(Website434439.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	        		&&
	        	ContextCompat.checkSelfPermission(Website434439.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
	
	            callback.invoke(origin, true, false); // Geolocation was already
														// allowed
	        }
	        else {
	        	// Kept in fields because the answer arrives later, in onRequestPermissionsResult
	        	// or in a dialog listener.
	        	pendingGeoCallback = callback;
	        	pendingGeoOrigin = origin;
	
	            // The explanation dialog appears only when the system says a rationale should be
	            // shown for either permission.
	            if (ActivityCompat.shouldShowRequestPermissionRationale(Website434439.this, Manifest.permission.ACCESS_FINE_LOCATION)
	            		||
	            	ActivityCompat.shouldShowRequestPermissionRationale(Website434439.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	
	                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int btnPressed)
	                    {
	                        switch (btnPressed)
	                        {
	                            case DialogInterface.BUTTON_POSITIVE :
	                            	// Yes starts the system request, and its result comes back
	                            	// through onRequestPermissionsResult with code 1.
	                            	ActivityCompat.requestPermissions(Website434439.this, locationPermissions, 1);
	                                break;
	                            case DialogInterface.BUTTON_NEGATIVE :
	                            	// No denies the pending origin at once, without asking the
	                            	// system.
	                            	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	                                break;
	                        }
	
	                    }
	                };
	                
	                // Closing the dialog without pressing a button counts as a denial.
	                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialog) {
	                    	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
	                	
	                };
	
	                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website434439.this)
	                		.setMessage(getString(R.string.location_permission_request))
	                		.setPositiveButton(android.R.string.yes, buttonClickListener)
	                		.setNegativeButton(android.R.string.no, buttonClickListener)
	                		.setOnCancelListener(cancelListener);
	                builder.create()
	                		.show();
	
	            }
	            else {
	                // With no rationale needed, the system request is made straight away.
	                ActivityCompat.requestPermissions(Website434439.this, locationPermissions, 1);
	            }
	        }
		}
	}

	/**
	 * Decides, for every navigation, whether the WebView loads the URL or the app handles it, and
	 * drives the loading state.
	 */
	private final class PageWebViewClient extends WebViewClient {

		/**
		 * Holds the last URL handled or allowed to load, so an about:blank navigation can replay
		 * or reload it.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the app has dealt with the URL and the WebView must not load it, false
		 * to let the WebView load it. Branches are tried in order: app links, tel, mailto, geo,
		 * market, vnd.youtube, external links, the webkit asset page, about:blank, then everything
		 * else.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			
	        String scheme = uri.getScheme();
	        
	        String stringUrl = uri.toString();
	
	    	if (UriChecks.isAppLink(uri)) {
	    		if (!IntentLauncher.launch(Website434439.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT)
							.show();
	    		}
	    		
	    		// Recorded even when the launch failed and only the toast was shown.
	    		lastUrl = uri.toString();
	    		
				return true;
	    	}
	    	else if ("tel".equals(scheme)) {
	            // ACTION_DIAL opens the dialer with the number filled in rather than placing a
	            // call.
	            startIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri,
	            		IntentUriBuilder.DEFAULT_FLAGS | 0x38),
	                    R.string.dialer_not_available);
	
	            return true;
	        }
	        else if ("mailto".equals(scheme)) {
	            startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri,
	                    IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
	                    R.string.no_email_clients_configured);
	
				return true;
	        }
	        else if ("geo".equals(scheme)) {
	            startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri,
	                    IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
	                    R.string.no_app_found_to_open_map_location);
	
				return true;
	        }
	        else if ("market".equals(scheme)) {
	            // Market links use MARKET_FLAGS as the base flags instead of DEFAULT_FLAGS.
	            startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri,
	            		IntentUriBuilder.MARKET_FLAGS | 0x38),
	                    R.string.no_app_found_to_open_market_link);
	            
				return true;
			}
	        else if ("vnd.youtube".equals(scheme)) {
	            // Built with the builder's default flags only.
	            startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri),
	                    R.string.no_app_found_to_open_url);
	
				return true;
	        }
	        else if (externalLinksEnabled) {
	            Uri originalUri = uri;
	            
				Uri fallbackUri = null;
				try {
			        // Only non-internal links leave the app; internal ones return false below so
			        // the WebView loads them.
			        if (!UriChecks.isInternal(originalUri)) {
			        	uri = IntentUriBuilder.build(uri);
			        	// Set only after the build succeeds, which lets the catch block tell a
			        	// failed build from a failed launch.
			        	fallbackUri = uri;
					
						stringUrl = uri.toString();

						try {
							IntentLauncher.openUrl(view.getContext(), stringUrl);
						}
						catch (ActivityNotFoundException anfe) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					
						lastUrl = stringUrl;
			        }
			        else {
			        	// Internal links stay in the WebView
			        	lastUrl = stringUrl;
			        	return false;
			        }

				}
				catch (Exception exception) {
					// Unable to handle the intent url or unable to navigate to
					// the intent origin page.
					String urlToDisplay = null;
					// Picks the text for the failure toast: the formatted original for internal
					// links, the built URI if it exists, otherwise the original URI.
					if (UriChecks.isInternal(originalUri)) {
						urlToDisplay = UriChecks.formatForDisplay(UriChecks.toDisplayString(originalUri));
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlToDisplay), Toast.LENGTH_SHORT).show();
						lastUrl = stringUrl;
					}
					else if (fallbackUri != null) {
						urlToDisplay = UriChecks.toDisplayString(fallbackUri);
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlToDisplay), Toast.LENGTH_SHORT).show();
						lastUrl = stringUrl;
					}
					else {
						urlToDisplay = UriChecks.toDisplayString(originalUri);
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlToDisplay), Toast.LENGTH_SHORT).show();
						lastUrl = stringUrl;
					}
				}
				// Returned whether or not the link opened, so an external URL never loads in the
				// WebView.
				return true;
	        }
            else if ("file:///android_asset/webkit/".equals(stringUrl)) {
    	        // Let the WebView load this page itself.
    	        return false;
            }
            else if ("about:blank".equalsIgnoreCase(stringUrl)) {
	        	// Instead of showing the blank page, the previous link is replayed.
	        	uri = Uri.parse(lastUrl);
	        	
	            boolean schemeIsHandled = false;
	            if ( uri != null ) {
	            	String lastScheme = uri.getScheme();
	            	// A last URL with one of these schemes goes back through handleUrl, so if
	            	// lastUrl was tel:123 the dialer opens again rather than the WebView loading
	            	// it.
	            	if ( "andromo".equals(lastScheme) 
	            			|| "tel".equals(lastScheme)
	            			|| "mailto".equals(lastScheme)
	            			|| "geo".equals(lastScheme)
	            			|| "market".equals(lastScheme)
	            			|| "vnd.youtube".equals(lastScheme)
	            			) {
	            		schemeIsHandled = true;
	            	}
	            }
	            // Instead of the blank page, handle the last link again or reload it.
	        	
	        	if ( schemeIsHandled ) {
					handleUrl(view, uri);
	        	}
	        	else {
					// Any other last URL is reloaded inside the WebView.
					view.loadUrl(lastUrl);
	        	}
	        	return true;
	        }
	        else {
	    		// Ordinary URLs are recorded and then loaded by the WebView.
	    		lastUrl = stringUrl;
	    		return false;
	    	}
		}
		
		/**
		 * Starts an activity for the action and data, toasting the given message on any failure;
		 * returns whether the start succeeded.
		 */
		private boolean startIntent(String action, Uri data, int failMessageResource) {
			
			boolean result = false;
			
			// Recorded before the attempt, so lastUrl changes even when no app can take the
			// intent.
			lastUrl = data.toString();
			
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				result = true;
				
			} catch (Exception e) {
				// A resource id of 0 suppresses the toast.
				if (failMessageResource != 0) {
					Toast.makeText(getApplicationContext(), failMessageResource, Toast.LENGTH_SHORT).show();
				}
			}
			
			return result;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			// Removes the progress view that refreshMenuItem put on the refresh item.
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

			// Pushes cookies to storage after each page finishes, so they are saved between syncs.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks the load so a menu created later still shows progress.
			pageLoading = true;
			refreshMenuItem();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			
			// Newer platforms call this overload; it shares handleUrl with the string overload
			// below.
			return handleUrl(view, request.getUrl());

		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// A null or empty URL is consumed without loading and is stored as lastUrl as it is.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			// The string form is parsed into a Uri so that both overloads follow the same rules.
			return handleUrl(view, Uri.parse(url));
		}
	}

}
