/*
 * Shows web content in an embedded WebView under a toolbar, and routes the links the page follows
 * either into the WebView or out to other apps. onCreate configures the WebView, attaches
 * ChromeClient and UrlLoadingClient, and picks the start page from an intent extra, from saved
 * state or from a string resource. UrlLoadingClient.handleUri sorts each navigation by scheme and
 * keeps lastUrl so that an about:blank navigation can repeat or reload the previous target.
 * ChromeClient answers geolocation prompts and may park the WebView callback in pendingCallback
 * and pendingOrigin until onRequestPermissionsResult delivers the runtime permission answer.
 * onPageStarted, onPageFinished and onCreateOptionsMenu share pageLoading and refreshItem to swap
 * the refresh action for a progress view while a page loads.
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

public class Website434456 extends AndromoActivity {
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * theme.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();;
	int pendingAction = -1;
	private int pendingIndex = -1;
	/**
	 * When true, handleUri opens links that UriChecks.isInternal rejects in an outside app instead
	 * of the WebView.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load still gets
	 * the progress view.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the answer to every geolocation
	 * prompt; while false, each prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	MenuItem refreshItem;
	/**
	 * The WebView request waiting on a runtime permission answer; both fields are set together in
	 * ChromeClient and cleared together in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	/**
	 * Request code that ties requestPermissions in ChromeClient to onRequestPermissionsResult;
	 * fine and coarse location are always requested together.
	 */
	private final static int LOCATION_PERMISSION_GRANTED_CALLBACK = 1;private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Looks up a public no-argument WebView method by name through reflection and invokes it; a
	 * missing method or any failure inside it is swallowed, so the call quietly does nothing, as
	 * it also does when webView is null.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(anwar.zahid.ceramah.offline.majelis.ulama.R.string.Website434456_activity_title ) );
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return ( false );
	}
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource, not from code.
		return getResources().getStringArray(anwar.zahid.ceramah.offline.majelis.ulama.R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return ( true );
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String pageToLoad;
		super.onCreate(savedInstanceState);
		setToolbarTitle( anwar.zahid.ceramah.offline.majelis.ulama.R.string.Website434456_activity_title );
		// The sync manager has to exist before onPause, onResume and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		webView  = (WebView)findViewById(anwar.zahid.ceramah.offline.majelis.ulama.R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlLoadingClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, e.g. package "a.b" gives
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode 2 and third-party cookies are set only from Lollipop on; older
		// devices skip both calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final int MIXED_CONTENT_COMPATIBILITY_MODE = 2;
			webView.getSettings().setMixedContentMode(MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives pinch zoom, overview mode and wide viewport together; the on-screen zoom
		// buttons stay hidden either way.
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
				// A download is first offered to any app that views this URL and MIME type; if
				// none exists, IntentLauncher.openUrl is tried instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}

			}
		});
		String pageToInject = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageToInject = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}
		if (pageToInject != null && !pageToInject.equals("")) {
			pageToLoad = "file:///android_asset/Website434456" +pageToInject ;
			webView.loadUrl(pageToLoad);
		}
		else { 
			// Saved state is used only when no extra is present, so an extra always forces a fresh
			// load even after recreation.
			if (savedInstanceState != null) { 
				webView.restoreState(savedInstanceState); 
			} else { 
				pageToLoad = getString(anwar.zahid.ceramah.offline.majelis.ulama.R.string.Website434456_webview_content );
				webView.loadUrl(pageToLoad); 
			} 
		}
		// The ad is placed in contentAdLayout with the CONTENT placement once the page load has
		// been started.
		AdLoader.loadAd(this, (LinearLayout) findViewById(anwar.zahid.ceramah.offline.majelis.ulama.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		return;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(anwar.zahid.ceramah.offline.majelis.ulama.R.menu.webview_options_menu, menu);
		// refreshItem is kept so page callbacks can swap its action view; if a load began before
		// the menu existed, the progress view is applied now.
		refreshItem = menu.findItem(anwar.zahid.ceramah.offline.majelis.ulama.R.id.refresh);
		if (pageLoading) {
			updateRefreshIcon();
		}
		return ( super.onCreateOptionsMenu(menu) );
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		return;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key walks WebView history first; the activity's own handling runs only when
		// there is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		// Refresh is reported as handled even when webView is null and nothing reloads.
		case anwar.zahid.ceramah.offline.majelis.ulama.R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected( item );
			break;
		}
		return handled;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused by reflection and cookie syncing stops; onResume reverses both in
		// the same order after super.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		return;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case LOCATION_PERMISSION_GRANTED_CALLBACK:
			if (pendingCallback != null && pendingOrigin != null) {
				boolean permissionGranted = false;
				// Access counts as granted only if at least one result came back and every entry
				// is PERMISSION_GRANTED, e.g. {GRANTED, DENIED} gives false and an empty array
				// gives false.
				if (grantResults.length > 0) {
					permissionGranted = true;
					for(int i: grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED) {
							permissionGranted = false;
							break;
						}
					}
				}
				// The false third argument tells the WebView not to retain the decision; the
				// fields are cleared afterwards so a later result with this code takes the default
				// path.
				pendingCallback.invoke(pendingOrigin, permissionGranted, false);
				pendingCallback = null;
				pendingOrigin = null;
				break;
			}
			// no pending request: fall through to the default handling
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		return;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView history goes into the same bundle that onCreate restores from when no page extra
		// is given.
		webView.saveState(outState);
	}
	@Override
	protected void onStart() {
		super.onStart();
		return;
	}
	@Override
	protected void onStop() {
		super.onStop();
		return;
	}
	@Override
	protected void setContentView() {
		setContentView( anwar.zahid.ceramah.offline.majelis.ulama.R.layout.webview_main );
		return;
	}
	/**
	 * Replaces the refresh item with the refresh_progress layout; onPageFinished restores the
	 * plain item by setting a null action view.
	 */
	final protected void updateRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	/**
	 * Set in onCreate and read by both inner clients and the lifecycle methods.
	 */
	WebView webView;
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota granted is twice the estimate, e.g. an estimate of 5,000,000 bytes yields
			// 10,000,000; the current and total quotas are not consulted.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both location permissions already granted means the origin is allowed at once;
				// otherwise the request is parked and the runtime permission flow starts.
				if ( (android.support.v4.content.ContextCompat.checkSelfPermission(Website434456.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED)
						&&
						(android.support.v4.content.ContextCompat.checkSelfPermission(Website434456.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					pendingCallback = callback;
					pendingOrigin = origin;
					// A rationale dialog is shown if the system asks for one for either
					// permission; Yes requests the permissions, while No or cancelling denies
					// through the parked callback.
					boolean displayDialog =
							ActivityCompat.shouldShowRequestPermissionRationale( Website434456.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale( Website434456.this, Manifest.permission.ACCESS_COARSE_LOCATION);
					if (displayDialog) {
						String message = getString(anwar.zahid.ceramah.offline.majelis.ulama.R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website434456.this, locationPermissions, LOCATION_PERMISSION_GRANTED_CALLBACK);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingCallback.invoke(pendingOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(Website434456.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.yes, buttonListener)
						.setNegativeButton(android.R.string.no, buttonListener)
						.setOnCancelListener(cancelListener)
						.create();
						dialog.show();
					} else {
						// Without a rationale the system prompt is shown directly, and its answer
						// arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Website434456.this, locationPermissions, LOCATION_PERMISSION_GRANTED_CALLBACK);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	private final class UrlLoadingClient extends WebViewClient {
		/**
		 * The last URL handled or passed to the WebView; the about:blank branch of handleUri uses
		 * it to repeat or reload the previous target.
		 */
		String lastUrl = "";
		/**
		 * Returns true when the app has taken over the navigation and false when the WebView
		 * should load it; branches are tried in order: app link, tel, mailto, geo, market,
		 * vnd.youtube, external opening, the webkit asset URL, about:blank, and then everything
		 * else.
		 */
		private boolean handleUri( WebView view, Uri uri ) {
			boolean processed = true;
			final String scheme = uri.getScheme();
			final String urlOriginal = uri.toString();
			if (UriChecks.isAppLink(uri)) {
				if (!IntentLauncher.launch(Website434456.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(anwar.zahid.ceramah.offline.majelis.ulama.R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// lastUrl is updated whether or not the launch worked; a failed launch only shows
				// a toast.
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// Each scheme branch rebuilds the URI with IntentUriBuilder flags and hands it to
				// startActivityForUri; processed stays true even if no app is found, so the
				// WebView never loads these schemes.
				final int processingFlags = IntentUriBuilder.DEFAULT_FLAGS | 0x38;
				Uri processedUri = IntentUriBuilder.build(uri, processingFlags);
				startActivityForUri(Intent.ACTION_DIAL, processedUri, anwar.zahid.ceramah.offline.majelis.ulama.R.string.dialer_not_available);
			} else if ("mailto".equals(scheme)) {
				final int processingFlags = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;
				Uri processedUri = IntentUriBuilder.build(uri, processingFlags);
				startActivityForUri(Intent.ACTION_VIEW, processedUri, anwar.zahid.ceramah.offline.majelis.ulama.R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				final int processingFlags = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;
				Uri processedUri = IntentUriBuilder.build(uri, processingFlags);
				startActivityForUri(Intent.ACTION_VIEW, processedUri, anwar.zahid.ceramah.offline.majelis.ulama.R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				final int processingFlags = IntentUriBuilder.MARKET_FLAGS | 0x38;
				Uri processedUri = IntentUriBuilder.build(uri, processingFlags);
				startActivityForUri(Intent.ACTION_VIEW, processedUri, anwar.zahid.ceramah.offline.majelis.ulama.R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				Uri processedUri = IntentUriBuilder.build(uri);
				startActivityForUri(Intent.ACTION_VIEW, processedUri, anwar.zahid.ceramah.offline.majelis.ulama.R.string.no_app_found_to_open_url);
			} else if (openExternally) {
				Uri processedUri = null;
				try {
					// Internal URIs stay in the WebView; any other URI is rebuilt and opened
					// outside, and an exception picks the toast text from whichever URI is best
					// known at that point.
					if ( !UriChecks.isInternal(uri) ) {
						processedUri = IntentUriBuilder.build(uri);
						String sProcessedUrl = processedUri.toString();
						try {
							IntentLauncher.openUrl(view.getContext(), sProcessedUrl);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), anwar.zahid.ceramah.offline.majelis.ulama.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = sProcessedUrl;
					} else {
						lastUrl = urlOriginal;
						processed = false;
					}
				} catch (Exception e) {
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(getApplicationContext(), getString(anwar.zahid.ceramah.offline.majelis.ulama.R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlOriginal;
					} else if (processedUri != null) {
						Toast.makeText(getApplicationContext(), getString(anwar.zahid.ceramah.offline.majelis.ulama.R.string.failed_to_open_url, UriChecks.toDisplayString(processedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = processedUri.toString();
					} else {
						Toast.makeText(getApplicationContext(), getString(anwar.zahid.ceramah.offline.majelis.ulama.R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlOriginal;
					}
				}
			}
			else if("file:///android_asset/webkit/".equals(urlOriginal)) {
				processed = false;
			}
			else if("about:blank".equalsIgnoreCase(urlOriginal)) {
				// If lastUrl has one of the listed intent schemes, handleUri is rerun with it,
				// e.g. lastUrl "tel:123" opens the dialer again; otherwise the WebView loads
				// lastUrl.
				Uri lastUrlUri = Uri.parse(lastUrl);			
				boolean priorUrlProcessed = false;
				if (lastUrlUri != null) {
					String lastUrlScheme = lastUrlUri.getScheme();
					if ( ("andromo".equals(lastUrlScheme))
							|| ("tel".equals(lastUrlScheme))
							|| ("mailto".equals(lastUrlScheme))
							|| ("geo".equals(lastUrlScheme))
							|| ("market".equals(lastUrlScheme))
							|| ("vnd.youtube".equals(lastUrlScheme))

							) {
						priorUrlProcessed = true;
					}
				}
				if (priorUrlProcessed) {
					handleUri(view, lastUrlUri);
				} else {
					view.loadUrl(lastUrl);
				}
			}
			else {
				// Any other URL is recorded and loaded by the WebView itself.
				lastUrl = urlOriginal;
				processed = false;
			}
			return processed;
		}
		private boolean startActivityForUri(final String action, final Uri uri, final int failMessageResId) {
			boolean processed = false;
			// lastUrl is recorded before the launch, so it reflects the attempt even when no app
			// can take it.
			lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				processed = true;
			} catch (Exception e) {
			}
			// A zero message id suppresses the toast on failure; handleUri's branches ignore the
			// boolean this returns.
			if (!processed) {
				if (failMessageResId != 0) {
					Toast.makeText(getApplicationContext(), failMessageResId, Toast.LENGTH_SHORT).show();
				}
			}
			return processed;
		}
		@Override
		public void onLoadResource( WebView view, String url ) {
			return;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// Loading ends here: the progress view is removed and cookies are written out.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			updateRefreshIcon();
		}

		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
			return ( super.shouldInterceptRequest( view, url ) );
		}
		/**
		 * From Android N the request-based overload is used and simply delegates to handleUri; the
		 * string overload below covers older versions.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			return handleUri( view, url );
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean processed = true;
			// A null or empty URL is recorded and reported as handled, so the WebView does not try
			// to load it.
			if (url == null || url.equals("")) {
				lastUrl = url;

			} else {
				Uri uri = Uri.parse(url);

				processed = handleUri( view, uri );

			}

			return processed; 
		}
	}

}
