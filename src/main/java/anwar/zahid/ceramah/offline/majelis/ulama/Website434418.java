/*
 * Hosts a WebView that shows a bundled asset page, a restored session or a configured start URL,
 * with zooming, web storage, cookies and downloads set up in onCreate. PageClient decides for each
 * navigation whether the WebView loads it or another app gets it through an intent; ordinary web
 * links stay in place unless openExternally is set. ChromeClient turns page geolocation prompts
 * into Android runtime permission requests, parking the WebView callback in fields until a dialog
 * button or onRequestPermissionsResult answers it. The loading flag links page start and finish
 * events to the refresh menu item, and the pause and resume hooks forward to the WebView and
 * cookie syncing.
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

public class Website434418 extends AndromoActivity {

    /**
     * Both location permissions are requested together, and a prompt is granted only when both are
     * held.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Shared by every instance of this activity because the field is static.
     */
    private static ParentChecker parentNavigation = new ParentChecker();

    WebView webView;

    MenuItem refreshItem;

    int requestCode = -1;
    private int pendingState = -1;

    /**
     * When true, links that are not internal leave the WebView for an external app; when false
     * they load in place.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * spinner for a load that began before the menu existed.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every page
     * request for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Holds the pending prompt while a rationale dialog or permission request is open;
     * onRequestPermissionsResult answers it and then nulls both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. Any
     * lookup, access or invocation failure is caught and ignored, so a missing method simply does
     * nothing, as does a null webView.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Does nothing until the options menu has been created; onCreateOptionsMenu calls this again
     * when a load is already under way.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            // begin loading animation
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434418_activity_title);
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
        // Parent navigation is judged by the shared checker using the "material" key.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean toolbar = true;

        return toolbar;
    }

    @Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Website434418_activity_title);

        // Creates the cookie sync singleton that onPause, onResume and onPageFinished later fetch
        // with getInstance.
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


        // these lines enable web storage

        webView.getSettings().setDatabaseEnabled(true);
        // Points the web database at the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content compatibility and per-view third-party cookies are API 21 features, so
        // they are applied only from that level up.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);  // do not display built-in zoom controls
        webView.getSettings().setSupportZoom(zoomEnabled);  // support zoom
        // Overview mode and a wide viewport together make pages open zoomed out to fit the screen
        // width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);  // zoom out
        webView.getSettings().setUseWideViewPort(zoomEnabled);  // zoom out


        // Hands each download to any app that can view the URL with the server's MIME type; if no
        // activity matches, IntentLauncher opens the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String navPage = "";

        Intent intent = getIntent();

        if (intent != null) {
            navPage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        if ((navPage != null) && (!navPage.equals(""))) {
            String toLoad = "file:///android_asset/Website434418" + navPage;
            webView.loadUrl(toLoad);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website434418_webview_content));
            }

        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);


	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so that page events can swap this item's view between the refresh icon and a
        // progress spinner.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) showLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates; for example, an estimate of 5 MB raises
            // the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {
				// When both permissions are already held, the origin is allowed at once without
				// remembering the choice.
				if ((ContextCompat.checkSelfPermission(Website434418.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Website434418.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;

					// When Android says a rationale should be shown, a yes/no dialog comes first;
					// yes triggers the permission request, while no or cancelling denies the
					// stored origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website434418.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website434418.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Website434418.this, locationPermissions, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											geoCallback.invoke(geoOrigin, false, false);

											break;
									}
								}
							};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website434418.this);
						builder.setMessage(message).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).setOnCancelListener(cancelListener).create().show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Website434418.this, locationPermissions, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
					}
				}
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		final boolean result;

		// Back steps through WebView history first and only reaches the activity once there is no
		// page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;

		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) webView.reload();

				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

        return result;
    }

    /*
	 * Call webView onPause()
	 * 
	 * @see android.app.Activity#onPause()
	 */
    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView's timers and media; paired with the onResume call in onResume.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The break sits inside the pending-callback check, so a location result with no pending
		// prompt falls through to the superclass handler.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
				if (geoCallback != null && geoOrigin != null) {
					boolean granted = false;

					// An empty results array, as when the request is interrupted, counts as
					// denied; otherwise every entry must be granted.
					if (grantResults.length > 0) {
						granted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}

					geoCallback.invoke(geoOrigin, granted, false);
					// Clearing the pending prompt ensures it is answered only once.
					geoCallback = null;
					geoOrigin = null;

                    break;
				}
			}

			default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/*
	 * Call webView onResume()
	 * 
	 * @see android.app.Activity#onResume()
	 */
    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so onCreate can restore it when no navigation extra is
        // present.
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
         * Records the last URL handled or loaded, which the about:blank branch replays.
         */
        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URI itself and false when it should load
         * it normally. Special schemes are turned into intents, and lastUrl is updated on nearly
         * every path.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            String toLoad = null;
            boolean result = true;

            final String scheme = uri.getScheme();
            String url = uri.toString();

            // App links go to IntentLauncher; if it reports failure, a toast shows the link in
            // display form.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website434418.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Each special scheme builds its intent URI with its own option flags combined
                // with the builder's defaults.
                int options = IntentUriBuilder.DEFAULT_FLAGS | 0x38;

                launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, options), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                int options = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;

                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, options), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                int options = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;

                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, options), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS |
                                        0x38), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                Uri newUri = null;

                try {
                    // Only non-internal URIs are sent out; internal ones return false so the
                    // WebView loads them itself.
                    if (!UriChecks.isInternal(uri)) {
                        newUri = IntentUriBuilder.build(uri);
                        toLoad = newUri.toString();

                        try {
                            IntentLauncher.openUrl(webView.getContext(), toLoad);
                        } catch (ActivityNotFoundException e) {
                            // Will happen if there is no app to handle Uri
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = toLoad;
                    } else {
                        result = false;
                        lastUrl = url;
                    }
                } catch (final Exception e) {
                    if (UriChecks.isInternal(uri)){
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = url;
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(newUri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = toLoad;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = url;
                    }
                }
            } else {
                // This asset directory URL is left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(url)) {
                    result = false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Replay the last special-scheme URL, otherwise reload the last URL
                    boolean andromoUrl = false;
                    boolean loadWithIntent = false;

                    Uri lastUriWithScheme = Uri.parse(lastUrl);
                    if (lastUriWithScheme != null) {
                        String scheme1 = lastUriWithScheme.getScheme();

                        andromoUrl = "andromo".equals(scheme1) || "tel".equals(scheme1) ||
                                "mailto".equals(scheme1) || "geo".equals(scheme1) || "market".equals(scheme1) ||
                                "vnd.youtube".equals(scheme1);
                        loadWithIntent = andromoUrl;
                    }

                    if (loadWithIntent) {
                        handleUrl(webView, lastUriWithScheme);
                    } else {
                        webView.loadUrl(lastUrl);
                    }
                } else {
                    // Ordinary URLs load in the WebView and become the new lastUrl.
                    result = false;
                    lastUrl = url;
                }
            }

            return result;
        }

        /**
         * Records the intent URI as lastUrl before launching, so a later about:blank can replay
         * it. Returns false and shows the given message on failure unless the message ID is 0;
         * current callers ignore the result.
         */
        private boolean launchIntent(final String intentAction, final Uri intentUri, final int errorTextID) {
            boolean result = true;

            lastUrl = intentUri.toString();

            try {
                final Intent emailIntent = new Intent(intentAction, intentUri);

                startActivity(emailIntent);
            } catch (final Exception e) {
                result = false;

                if (errorTextID != 0) {
                    Toast.makeText(getApplicationContext(), errorTextID, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            return;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag before hiding the spinner so a menu created later does not show it
            // again.
            loading = false;

            if (refreshItem != null) {
                // stop loading animation
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // flush the new data to SQlite
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;

            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            return;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The request-based overload is used from API 24 and sends the request URI through the
         * same handleUrl logic.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
            boolean result = true;

            // A null or empty target blocks the load and only records it as lastUrl; any other
            // target is parsed and passed to handleUrl.
            if ((targetUrl != null) && !targetUrl.equals("")) {
                final Uri uri = Uri.parse(targetUrl);

                result = handleUrl(view, uri);
            } else {
                lastUrl = targetUrl;
            }

            return result;
        }
    }
}
