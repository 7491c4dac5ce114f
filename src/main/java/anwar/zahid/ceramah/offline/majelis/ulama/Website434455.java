/*
 * Shows one WebView screen that loads a configured start page, a bundled asset page named by an
 * intent extra, or a saved WebView state, and routes link clicks. UrlLoadingClient decides for
 * each URI whether the WebView loads it or another activity handles it, and records the URL in
 * lastUrl so that an about:blank navigation can replay it. ChromeClient answers geolocation
 * prompts; when runtime location permission is missing it parks the callback and origin in shared
 * fields, which onRequestPermissionsResult or the rationale dialog later answers. Page start and
 * finish callbacks toggle pageLoading and the refresh item's progress view. The lifecycle methods
 * pause, resume and save the WebView and start or stop cookie syncing.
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

public class Website434455 extends AndromoActivity {

    /**
     * Both location permissions are asked for together under request code 1, and
     * onRequestPermissionsResult matches that code.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	private static ParentChecker parentChecker = new ParentChecker();

	int unusedCounter = -1;
    private int pendingIndex = -1;
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
	 */
	MenuItem refreshItem;

	/**
	 * While false, handleUrl skips the external-link branch, and unmatched URIs fall through to
	 * the WebView.
	 */
	private boolean allowExternalLinks = false;
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Set with pendingGeoOrigin when a prompt has to wait for runtime permission; the dialog
	 * listeners and onRequestPermissionsResult answer through it, and the latter clears both
	 * afterwards.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Chrome client that answers page geolocation prompts and grows database quotas on request.
	 */
	private final class ChromeClient extends WebChromeClient {
	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	        if (geolocationEnabled) {
                // Both permissions are already granted, so the origin is allowed at once; the last
                // argument false means WebView does not remember the decision.
                if (ContextCompat.checkSelfPermission(Website434455.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website434455.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored before asking, because the user's answer arrives asynchronously in a
                    // later callback.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // True when the user has denied before; a dialog then explains the request
                    // before the system prompt is shown again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434455.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website434455.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // show a dialog asking the user to allow the location permission
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website434455.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining in the explanation dialog denies the page
                                        // without asking the system.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog also denies, so the page is not left
                                // waiting for an answer.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website434455.this).setMessage(message).setPositiveButton(android.R.string.yes, dialogClick).setNegativeButton(android.R.string.no, dialogClick).setOnCancelListener(cancelListener).create().show();
                    }
                    else{
                        // request the user to allow the location permission
                        ActivityCompat.requestPermissions(Website434455.this, locationPermissions, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
	    }

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the estimated size, for example an estimate of 5 MB raises the quota to
	        // 10 MB.
	        quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
    
	/**
	 * Routes each navigation either into the WebView or out to other apps, remembering the last
	 * URL it handled.
	 */
	private final class UrlLoadingClient extends WebViewClient {
	    
		/**
		 * Starts empty; most branches of handleUrl and launchIntent update it, and the about:blank
		 * branch replays it.
		 */
		String lastUrl = "";
		
		/**
		 * Decides whether a URI is loaded by the WebView or handed to another app.
		 * @param host The WebView that is loading the URI.
		 * @param uri The URI to be loaded or used to start another activity.
		 * @return True if the URI is considered consumed, false 
		 * if it should be loaded by the WebView.
		 */
		private boolean handleUrl(WebView host, Uri uri) {
		    // Holds the externally built URI string so the catch block can name it in its message.
		    String url = null;
		    // Stays true (consumed) unless a branch decides the WebView should load the URI
		    // itself.
		    boolean result = true;
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			// App links are handed to IntentLauncher; a false return shows a failure toast and the
			// WebView still does not load the link.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.launch(Website434455.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// Each scheme branch below leaves result true, so the WebView never loads these
				// URIs; launchIntent records lastUrl and shows the given toast when no activity
				// can start.
				launchIntent(Intent.ACTION_DIAL,
						IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
			} else if (allowExternalLinks) {
				Uri separateUri = null;
			    try {
			        if (UriChecks.isInternal(uri)) {
						result = false;
			        	lastUrl = uriString;
			        } else {
			        	separateUri = IntentUriBuilder.build(uri);
			        	url = separateUri.toString();
			            try {
			                IntentLauncher.openUrl(host.getContext(), url);
			            } catch (ActivityNotFoundException aNF) {
			                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			            }
			            lastUrl = url;
			        }
				} catch (Exception e) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
					} else {
						if (separateUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(separateUri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = uriString;
						}
					}
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				result = false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Replay the last URL: schemes handled by other apps go through handleUrl again,
				// everything else is loaded into the WebView.
				Uri lastUri = Uri.parse(lastUrl);
				// Only the schemes listed below are dispatched through handleUrl again; result
				// stays true, so about:blank itself is never loaded.
				boolean schemeOk = false;
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					schemeOk = "andromo".equals(lastUriScheme);
					schemeOk = schemeOk || "tel".equals(lastUriScheme);
					schemeOk = schemeOk || "mailto".equals(lastUriScheme);
					schemeOk = schemeOk || "geo".equals(lastUriScheme);
					schemeOk = schemeOk || "market".equals(lastUriScheme);
					schemeOk = schemeOk || "vnd.youtube".equals(lastUriScheme);
				}
				if (schemeOk) {
					handleUrl(host, lastUri);
				} else {
	            	host.loadUrl(lastUrl);
	            }
			} else {
				lastUrl = uriString;
				result = false;
			}
			return result;
		}
		
		/**
		 * Starts an activity for the given action and URI.
		 * @param action The intent action.
		 * @param uri The URI to start.
		 * @param anyOtherErrorResId The ID in res/values/strings.xml for the resource for an optional error message.
		 * @return True if an activity was started, false otherwise. 
		 */
	    private boolean launchIntent(String action, Uri uri, int anyOtherErrorResId) {
	    	boolean result = false;
			// Recorded before the launch attempt, so even a failed launch is what about:blank
			// replays.
			lastUrl = uri.toString();
	        try {
	            Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
	        } catch (Exception e) {
	        	// A resource ID of 0 suppresses the toast; every caller here passes a real
	        	// message.
	        	if (anyOtherErrorResId != 0) {
					Toast.makeText(getApplicationContext(), anyOtherErrorResId, Toast.LENGTH_SHORT).show();
	        	}
	        }
	        return result;
	    }

		/**
		 * Newer API overload; it hands the request's URI to the same handleUrl logic as the string
		 * overload below.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			// A null or empty URL is consumed without loading and is still recorded as lastUrl.
			if (url == null || url.equals("")) { 
				lastUrl = url;
			} else {
				result = handleUrl(view, Uri.parse(url));
			}
			return result;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and puts the refresh item back from its progress view.
			pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            
            // Persists cookies at the end of each page; it needs the instance created in onCreate.
            CookieSyncManager.getInstance().sync();
		}

	    @Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// Kept so onCreateOptionsMenu can restore the indicator if the menu is built mid-load.
	    	pageLoading = true;
            showLoadingIndicator();
		}
	    
	    @Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	    
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Returns super's default response, so the WebView fetches every resource itself.
			WebResourceResponse response = null;
			response = super.shouldInterceptRequest(view, url);
			return response;
		}
	}
 
    /**
     * Puts the refresh menu item into its loading state.
     */
    protected final void showLoadingIndicator() {
        // Swaps the refresh item for the refresh_progress layout; onPageFinished sets the action
        // view back to null.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434455_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Website";
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	public String[] getParentClassNamesArray() {
		// Names of the parent activity classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@SuppressWarnings("unused")
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is delegated to the shared ParentChecker with the "material" key.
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

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    
		setToolbarTitle(R.string.Website434455_activity_title);
	    
	    // Must run before any CookieSyncManager.getInstance call in the page and lifecycle
	    // callbacks.
	    CookieSyncManager.createInstance(this);
	    
	    String targetUriString = "";
	    // Clients and settings are all applied before the first loadUrl, so the first page already
	    // uses them.
	    webView = (WebView) findViewById(R.id.webView1);

	    webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
	    webView.setWebViewClient(new UrlLoadingClient());
	    webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Ensure we always use touch as the initial event mode.
        webView.getSettings().setLightTouchEnabled(true);
        // Enable database storage for HTML5 applications that need it.
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, for example package a.b gives /data/data/a.b/databases/.
        String dbStoragePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(dbStoragePath);
        // HTML5 Web Storage support.
        webView.getSettings().setDomStorageEnabled(true);
        
        // Allow mixed content and third-party cookies on Lollipop and up
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	// Compatibility mode lets some insecure subresources load on secure pages.
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true); 
        }

        if (Build.VERSION.SDK_INT > 7) {
            // Make plugins like flash enabled by default.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // Zoom settings follow the zoomEnabled flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when built-in zoom is on, so pinch zoom alone
        // remains.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Offers each download to an app that views its URL and reported MIME type, and falls back
        // to IntentLauncher.openUrl when no such app exists.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeTypesDelimededString, long contentLength) {
                Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                mediaIntent.setDataAndType(Uri.parse(url), mimeTypesDelimededString);
                try {
                    startActivity(mediaIntent);
                } catch (ActivityNotFoundException error) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        
        // The NAVIGATION_PAGE extra selects a bundled asset page; without it, the configured URL
        // or the saved state is used.
        Intent startingIntent = getIntent();
    	String oursId = "";
    	if (startingIntent != null) {
    		oursId = startingIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
    	}
		// Saved state is restored only when no extra is present, so an extra always wins over
		// restored history.
		if (oursId == null || oursId.equals("")){
		    if (savedInstanceState == null) {
		        targetUriString = getString(R.string.Website434455_webview_content);
		        webView.loadUrl(targetUriString);		        
		    } else {
                // Restore the state of the WebView when the activity is recreated.
                webView.restoreState(savedInstanceState);
		    }
		} else {
            targetUriString = "file:///android_asset/Website434455" + oursId;
            webView.loadUrl(targetUriString);
		}

        // The content ad is requested after the WebView is set up, into the layout's ad container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can switch this item between its normal and progress views.
        refreshItem = menu.findItem(R.id.refresh);
        
        // onCreateOptionsMenu may be called after onPageStarted; show the loading indicator again.
        if (pageLoading)
            showLoadingIndicator();
        
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}

    @SuppressWarnings("deprecation")
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class
                        .getMethod(name)
                        .invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignored
            } catch (IllegalAccessException e) {
                // ignored
            } catch (InvocationTargetException e) {
                // ignored
            }
        }
    }

    @Override
    protected void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");
        
        // Stops the cookie syncing that onResume starts.
        CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
		// Refresh reloads the current page and reports the item as handled, even when webView is
		// null.
		switch (item.getItemId()) {
		case R.id.refresh:
		    if (webView != null)
		        webView.reload();
            result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one used by both location permission requests from ChromeClient.
        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // If request is cancelled, the result arrays are empty.
                    boolean allOK = true;
                    // Every result must be granted: fine granted but coarse denied gives false,
                    // and an empty array from a cancelled request also gives false.
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            // check if permission is granted
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allOK = false;
                                break;
                            }
                        }
                    }
                    else {
                        allOK = false;
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, allOK, false);
                    // Cleared after answering, so a later result with no pending prompt goes to
                    // the default handling.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending request: fall through to the default handling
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
		// Pairs with restoreState in onCreate, letting a recreated activity keep its page history.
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
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up by ID.
		setContentView(R.layout.webview_main);
	}

}
