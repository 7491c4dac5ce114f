/*
 * Hosts a WebView that shows a bundled asset page named by an intent extra, a state saved earlier,
 * or a URL from a string resource, and routes each link either into the view or out to other apps.
 * onCreate configures the WebView and attaches two clients. The chrome client grows database
 * quotas and answers geolocation prompts; when a runtime permission request is needed it parks the
 * callback and origin in fields that onRequestPermissionsResult later answers and clears under
 * request code 1. The navigation client toggles the loading flag and the refresh spinner. It sends
 * app links and tel, mailto, geo, market and vnd.youtube links to intents, and keeps lastUrl so
 * that an about:blank load can replay or reload it. Lifecycle callbacks forward pause and resume
 * to the WebView and start or stop cookie syncing.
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

public class Website434459 extends AndromoActivity {

	WebView webView;
	int requestCode = -1;
	private int pendingCode = -1;
	/**
	 * Read only in handleUrl; while false, ordinary links stay in the WebView instead of going to
	 * an external app.
	 */
	private boolean openExternally = false;
	MenuItem refreshItem;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so a menu built in the middle of a
	 * load can still show the spinner.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
	 * every origin that asks for location is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for five zoom and viewport settings applied together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Filled, together with pendingLocationOrigin, when a location prompt must wait for a runtime
	 * permission answer; consumed in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * Both entries are requested together under request code 1, the code that
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
    };
	
	/**
	 * A single static instance shared by every instance of this activity and queried by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website434459_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and invokes it. A
	 * missing method, an access failure or an exception thrown inside it is swallowed, so the call
	 * then does nothing; it also does nothing while webView is still null.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e2) {
			} catch (InvocationTargetException e) {}
		}
	}

	protected boolean isParentReachable() {
		return helper.isReachable(this,"material");
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}
	
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
                
            setToolbarTitle(R.string.Website434459_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebViewClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new NavigationWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the path from the package name, giving "/data/data/<package>/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie acceptance are called only on API 21 and
        // later, hence the guard.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Zoom gestures follow zoomEnabled, while setDisplayZoomControls(false) keeps the
		// on-screen zoom buttons hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Hands each download to a VIEW intent with its URL and MIME type; if no activity accepts
		// it, falls back to opening the bare URL through IntentLauncher.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String useragent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
			           startActivity(intent);
				} catch (ActivityNotFoundException e) {
			           IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// A null extra and an empty extra are treated alike and fall through to restoring or
		// loading the default page.
		String pageName = "";
		
		Intent intent = getIntent();
		if (intent != null) {
			pageName = (String) intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}
		if ((pageName != null) && (!pageName.equals("")) ) {
			String url_asset = "file:///android_asset/Website434459" + pageName;
			webView.loadUrl(url_asset);
		} else {
			// if no page name is supplied, check to see if the web view was previously saved and restore that
			if (savedInstanceState != null) {
				// Reads back the history that onSaveInstanceState wrote with saveState.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl((String) this.getString(R.string.Website434459_webview_content));
			}
		}
		
		LinearLayout adsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
               AdLoader.loadAd(this,adsLayout, AdConfig.AdPlacement.CONTENT);
        }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so that the page callbacks can swap its action view; if a load is already running,
		// the spinner is applied at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Replaces the refresh item's action view with the progress layout; it does nothing until
	 * onCreateOptionsMenu has stored the item, and onPageFinished clears it again.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            // Back first steps through the WebView history; only when there is none does the
            // default back handling run.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack()))
             {
                 webView.goBack();
                 return true;
             }
                
    return super.onKeyDown(keyCode, event);
        }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh is reported as handled even when webView is null and nothing reloads.
        boolean handled = true;;
        switch (item.getItemId()) {
            case R.id.refresh:
            	if (webView != null) {
            		webView.reload();
            	}
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

	/**
	 * The WebView is paused through reflection after the activity, and cookie syncing stops;
	 * onResume mirrors this in the same order.
	 */
	protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Code 1 matches the requestPermissions calls in the chrome client. The grant counts only if
     * the results are non-empty and every entry is granted: an empty array is a denial, and
     * [GRANTED, DENIED] gives false.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((this.pendingLocationCallback != null) && (this.pendingLocationOrigin != null))
                {
                    boolean granted = false;
                    if (grantResults.length > 0)
                    {
                        granted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // Answers with retain false, then clears both pending fields so that a later
                    // result cannot reuse them.
                    this.pendingLocationCallback.invoke(this.pendingLocationOrigin, granted, false);

                    this.pendingLocationCallback = null;
                    this.pendingLocationOrigin = null;
                    return;
                }
            // Code 1 with no pending callback falls through the switch to here as well.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's back/forward history in the bundle, and onCreate restores it when
		// no page extra is given.
		webView.saveState(outState);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void setContentView()
        {
            setContentView(R.layout.webview_main);
        }

	private final class ChromeWebViewClient extends WebChromeClient
        {
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Ignores currentQuota and grants twice the estimate; an estimate of 5 MB becomes a 10
			// MB quota.
			long newQuota = estimatedSize * 2L;
			quotaUpdater.updateQuota(newQuota);
		}

                /**
                 * Chooses among three outcomes. Geolocation off means an immediate denial, and
                 * both location permissions already held mean an immediate grant. Otherwise the
                 * callback is parked and either a rationale dialog or a direct permission request
                 * follows.
                 */
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
                {
                    if (Website434459.this.geolocationEnabled)
                    {
                        if ((ActivityCompat.checkSelfPermission(Website434459.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(Website434459.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                        {
                            callback.invoke(origin, true, false);
                        }
                        else
                        {
                            // Kept so onRequestPermissionsResult can answer the prompt after the
                            // permission request returns.
                            Website434459.this.pendingLocationCallback = callback;
                            Website434459.this.pendingLocationOrigin = origin;

                            if ((ActivityCompat.shouldShowRequestPermissionRationale(Website434459.this, Manifest.permission.ACCESS_FINE_LOCATION)) || (ActivityCompat.shouldShowRequestPermissionRationale(Website434459.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
                            {
                                String message = Website434459.this.getString(R.string.location_permission_request);

                                // Yes starts the permission request, and No denies the prompt at
                                // once through the parked callback.
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        switch (i)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Website434459.this, Website434459.locationPermissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                Website434459.this.pendingLocationCallback.invoke(Website434459.this.pendingLocationOrigin, false, false);
                                        }
                                    }
                                };
                                // Dismissing the dialog without pressing a button counts as a
                                // denial.
                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        Website434459.this.pendingLocationCallback.invoke(Website434459.this.pendingLocationOrigin, false, false);
                                    }
                                };
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website434459.this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener);

                                builder.create().show();
                            }
                            else
                            {
                                ActivityCompat.requestPermissions(Website434459.this, Website434459.locationPermissions, 1);
                            }
                        }
                    }
                    else
                    {
                        callback.invoke(origin, false, false);
                    }
                }
	}
	
	private final class NavigationWebViewClient extends WebViewClient {
		/**
		 * Holds the last URL routed or handed to another app, and is read when about:blank
		 * triggers a replay; it starts empty.
		 */
		String lastUrl = "";
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Ends the loading state, removes the spinner and flushes cookies to storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			refreshMenuItem();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Request-based overload that delivers the URL as a Uri; the string overload below serves
		 * the older callback and handles null or empty URLs first.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        	{
		    Uri uri = request.getUrl();
		    return handleUrl(view, uri);
		}
        
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean overrode;
			// A null or empty URL is swallowed by returning true, so the WebView loads nothing.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				overrode = true;
			} else {
				Uri uri = Uri.parse(url);
				overrode = handleUrl(view, uri);
			}
			
			return overrode;
		}
		
		/**
		 * Returns true when the WebView must not load the URI itself. Checks run in a fixed order:
		 * app links, then specific schemes, then the openExternally branch, then the in-view
		 * default. A scheme link is therefore never loaded inline, whatever openExternally says.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean overrode;
			
			String scheme = uri.getScheme();
			String url = uri.toString();
			// App links are consumed whether or not the launch succeeds; a failure only adds a
			// toast.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.launch(Website434459.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                            UriChecks.toDisplayString(uri)), 
                                            Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				overrode = true;
			} else if ("tel".equals(scheme)) {
				// launchIntent records lastUrl and shows the toast when no app answers; this
				// branch and the four scheme branches after it return true either way.
				if (!launchIntent("android.intent.action.DIAL", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available)) {
					overrode = true;
				} else {
					overrode = true;
				}
			} else if ("mailto".equals(scheme)) {
				if (!launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured)) {
					overrode = true;
				} else {
					overrode = true;
				}
			} else if ("geo".equals(scheme)) {
				if (!launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location)) {
					overrode = true;
				} else {
					overrode = true;
				}
			} else if ("market".equals(scheme)) {
				if (!launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link)) {
					overrode = true;
				} else {
					overrode = true;
				}
			} else if ("vnd.youtube".equals(scheme)) {
				if (!launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url)) {
					overrode = true;
				} else {
					overrode = true;
				}
			} else if (openExternally) {
				// Non-internal links are rebuilt and opened outside, while internal ones load in
				// the WebView. Any other exception along the way lands in the catch, which shows a
				// toast naming the original URI or the rebuilt one and consumes the link.
				Uri fixedUri = null;
				try {
					if (!UriChecks.isInternal(uri)) {
						fixedUri = IntentUriBuilder.build(uri);
						url = fixedUri.toString();
						try {
							IntentLauncher.openUrl(view.getContext(), url);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = url;
						overrode = true;
					} else {
						lastUrl = url;
						overrode = false;
					}
				} catch (Exception e3) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                                                UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), 
                                                                Toast.LENGTH_SHORT).show();
						overrode = true;
						lastUrl = url;
					} else if (fixedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                                                UriChecks.toDisplayString(fixedUri)), 
                                                                Toast.LENGTH_SHORT).show();
						lastUrl = url;
						overrode = true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                                                UriChecks.toDisplayString(uri)), 
                                                                Toast.LENGTH_SHORT).show();
						lastUrl = url;
						overrode = true;
					}
				}
			} else {
				// This asset URL loads in the view without overwriting lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					overrode = false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// replay the last non-web link, or reload the last page
					Uri lastUri = Uri.parse(lastUrl);
					// Lists the schemes that handleUrl sends out, plus "andromo". A lastUrl of
					// "tel:123" is therefore dispatched again as a dial intent, while a last web
					// page is reloaded into the WebView instead of the blank page.
					boolean lastWasScheme;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						lastWasScheme = ("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme));
					} else {
						lastWasScheme = false;
					}
					if (lastWasScheme) {
						handleUrl(view, lastUri);
						overrode = true;
					} else {
						view.loadUrl(lastUrl);
						overrode = true;
					}
				} else {
					// Ordinary links are remembered for replay and left to the WebView to load.
					lastUrl = url;
					overrode = false;
				}
			}
			return overrode;
	    }
		
		/**
		 * Records lastUrl before trying, so even a failed launch can be replayed later. Returns
		 * true only if startActivity threw nothing, and an errorId of 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri u, int errorId) {
			boolean foundApp = false;
			lastUrl = u.toString();
			try {
				Intent intent = new Intent(action, u);
				startActivity(intent);
				foundApp = true;
			} catch (Exception e) {
				if (errorId != 0) {
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}
			}
			return foundApp;
		}
	}
}
