/*
 * Shows an HTML page in a WebView and decides, for each link the page follows, whether the WebView
 * loads it or an external app opens it through an intent. Page-start and page-finish callbacks set
 * a shared loading flag and swap the options-menu refresh item between a progress view and its
 * plain icon. Geolocation prompts from pages go through the runtime permission flow: the callback
 * and origin are held in fields until a dialog button or onRequestPermissionsResult answers them.
 * WebView history is saved and restored across recreation, and pause and resume are passed on to
 * the WebView through reflection.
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

public class Html66285 extends AndromoActivity {
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState dereference it without a null check,
	 * so they assume onCreate has run.
	 */
	WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null; a page can start
     * loading before the menu exists.
     */
    MenuItem refreshItem = null;
	int initialIndex = -1;
	private int unusedIndex = -1;
	/**
	 * When true, links that are not internal go to another app instead of loading in place; it is
	 * false as declared.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restart
	 * the spinner if the menu is built while a page is still loading.
	 */
	private boolean loading = false;
	/**
	 * False as declared, so onCreate leaves geolocation off and GeoChromeClient denies every
	 * prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives the built-in zoom, zoom support, overview mode and wide viewport settings
	 * together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a single geolocation request while permission is being asked; a second prompt before
	 * the answer replaces both fields.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Returning true from the override methods keeps the WebView where it is because the activity
	 * has handled the link; returning false lets the WebView load it.
	 */
	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * The last URL handled or loaded; the about:blank branch uses it to reload the page or
		 * launch the link again.
		 */
		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is only remembered; returning true means the WebView loads
			// nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
			} else {
				return handleUrl(view, Uri.parse(url));
			}

			return true;
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer platforms call this overload; it routes through the same handleUrl as the
            // String overload.
            return handleUrl(view, request.getUrl());
		}

        private boolean handleUrl(WebView view, Uri uri) {
            boolean retVal = true;
            String intentUrl = null;
            Uri intentUri = null;
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // App links are checked before the scheme branches, so they win even if their scheme
            // would match a later branch.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Html66285.this, uri)) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Each scheme branch rebuilds the URI with its own flag set and then hands it to
                // launchIntent, which records it as lastUrl and shows that branch's message if the
                // launch fails.
                Uri dialUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38);
                launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
                launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentUriBuilder.build(uri);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                // The outer catch picks the most specific URI known when the failure happened: the
                // original if it is internal, the rebuilt one if building succeeded, and otherwise
                // the original.
                try {
                    if (!UriChecks.isInternal(uri)) {
                        intentUri = IntentUriBuilder.build(uri);
                        intentUrl = intentUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), intentUrl);
                        } catch (android.content.ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        // Both the success and the no-app paths record the rebuilt URL, and retVal
                        // stays true so the WebView does not load it as well.
                        lastUrl = intentUrl;
                    } else {
                        lastUrl = uriString;
                        retVal = false;
                    }
                } catch (Exception e) {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriChecks.toDisplayString((intentUri))), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                retVal = false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri blankUri = Uri.parse(lastUrl);
                if (blankUri != null) {
                    String blankScheme = blankUri.getScheme();
                    boolean specialScheme = "andromo".equals(blankScheme);
                    specialScheme = specialScheme || "tel".equals(blankScheme);
                    specialScheme = specialScheme || "mailto".equals(blankScheme);
                    specialScheme = specialScheme || "geo".equals(blankScheme);
                    specialScheme = specialScheme || "market".equals(blankScheme);
                    specialScheme = specialScheme || "vnd.youtube".equals(blankScheme);
                    if (specialScheme)
                        handleUrl(view, blankUri);
                    else
                        view.loadUrl(lastUrl);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                lastUrl = uriString;
                retVal = false;
            }

            return retVal;
        }

        /**
         * The URI is recorded as lastUrl before the attempt, so the about:blank branch can repeat
         * it even when the launch fails. Every exception from startActivity is caught, and a resId
         * of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int resId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (resId != 0) {
					Toast.makeText(getApplicationContext(), resId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The loading flag and the spinner both switch on here; onPageFinished turns them off.
			loading = true;
            startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			MenuItem refreshItem = Html66285.this.refreshItem;
			if (refreshItem != null) {
				// Clearing the action view brings back the plain refresh icon, and the cookie sync
				// writes this page's cookies to storage.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class GeoChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated it needs; an estimate of 5 MB, for example,
			// gets a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// While geolocation is off, the request is denied at once and nothing is kept pending.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				// Check if we have the proper runtime permissions
				int perm1 = android.support.v4.content.ContextCompat.checkSelfPermission(Html66285.this,
						Manifest.permission.ACCESS_FINE_LOCATION);
				int perm2 = android.support.v4.content.ContextCompat.checkSelfPermission(Html66285.this,
						Manifest.permission.ACCESS_COARSE_LOCATION);
				// Access is allowed without asking only when both the fine and the coarse
				// permission are already granted.
				if (perm1 == PackageManager.PERMISSION_GRANTED && perm2 == PackageManager.PERMISSION_GRANTED) {
					// We have permissions, so invoke the request
					callback.invoke(origin, true, false);
				} else {
					// We don't have the necessary permissions so we need to request them
					pendingCallback = callback;
					pendingOrigin = origin;
					// If either permission calls for a rationale, the explanatory dialog is shown
					// first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html66285.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html66285.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// No rationale needed, so request the permissions directly
						ActivityCompat.requestPermissions(Html66285.this, locationPermissions, 1);
					} else {
						// Display a dialog explaining why we want the user to grant permissions
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// No denies at once, while Yes moves on to the system permission
								// request, whose result arrives in onRequestPermissionsResult.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingCallback.invoke(pendingOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html66285.this, locationPermissions, 1);
										break;

									default:
										// Do nothing here
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without pressing a button counts as a
								// denial.
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder dlgBuilder =
								new android.support.v7.app.AlertDialog.Builder(Html66285.this)
										.setMessage(message)
										.setPositiveButton(android.R.string.yes, listener)
										.setNegativeButton(android.R.string.no, listener)
										.setOnCancelListener(cancelListener);
						android.support.v7.app.AlertDialog dlg = dlgBuilder.create();
						dlg.show();
					}
				}
			}
		}
	}

	/**
	 * Uses reflection to invoke a no-argument method on the wrapped WebView, ignoring any failure.
	 */
	private void invokeWebViewMethod(String name) {
		// Does nothing if onCreate has not yet assigned the WebView.
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				// We only come here if method name doesn't exist, so ignore exception
			} catch (IllegalAccessException e) {
				// We only come here if method name isn't accessible, so ignore exception
			} catch (InvocationTargetException e) {
				// We only come here if the method name threw an exception when invoked, so ignore exception
			}
		}
	}

	/**
	 * Called both when a page starts and when the menu is created mid-load, so the spinner appears
	 * whichever of the two happens last.
	 */
	protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
	}

	// *********************************************************************
	// Standard Android Overrides
	// *********************************************************************

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html66285_activity_title);

		// Initialize webView
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web database files go in the app's own databases folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // From API 21, pages may mix secure and insecure content in compatibility mode, and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is first offered to an app that can view its URL and MIME type; if none
        // exists, the URL is opened in the general way instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// Load the page passed in the intent, if any
		String newUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			newUrl = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}
		// A missing extra and an empty one both count as no navigation request.
		if (newUrl != null && !newUrl.equals("")) {
			newUrl = "file:///android_asset/Html66285" + newUrl;
			webView.loadUrl(newUrl);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html66285_webview_content));
			}
		}
		// The content ad is loaded into its own layout after the page load has been started.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can switch the spinner on and off later.
		refreshItem = menu.findItem(R.id.refresh);
		// Covers a page that started loading before the menu existed.
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		switch (pItem.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;

		default:
			return super.onOptionsItemSelected(pItem);
		}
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Code 1 is the location request made by GeoChromeClient.
			case 1:
				if (pendingCallback != null && pendingOrigin != null) {
					// If request is granted, we have all the requested permissions
					boolean granted = grantResults.length > 0;
					for (int index = 0; index < grantResults.length; index++) {
						if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}

					pendingCallback.invoke(pendingOrigin, granted, false);
					// Clearing the fields means a later code-1 result with nothing pending goes to
					// the default handling.
					pendingCallback = null;
					pendingOrigin = null;
					break;
				}
				// No pending request, so fall through to the default handling

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused and cookie syncing stops while the activity is in the background;
		// onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history for restoreState in onCreate, which uses it only when no
		// navigation extra is given.
		webView.saveState(outState);
	}

	@Override
	protected boolean isParentReachable() {
		// The check uses a single static checker shared by all instances of this activity.
		return helper.isReachable(this, "material");
	}

	private static ParentChecker helper = new ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Html66285_activity_title); }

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

}
