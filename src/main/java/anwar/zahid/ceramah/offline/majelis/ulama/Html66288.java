/*
 * Shows HTML content in a WebView inside a toolbar activity, with JavaScript, DOM storage,
 * database, cookie and zoom settings applied in onCreate before the first page loads. The first
 * page is a NAVIGATION_PAGE extra appended to the asset path, or else the saved WebView state, or
 * else a URL from a string resource. Navigations go through LinkWebViewClient.handleUrl, which
 * hands app links and the tel, mailto, geo, market and vnd.youtube schemes to other activities and
 * lets other URLs load in place. GeoChromeClient answers web geolocation prompts and parks the
 * pending callback in geoCallback and geoOrigin until onRequestPermissionsResult settles it. The
 * loading flag and refreshItem are shared by the page callbacks and onCreateOptionsMenu to swap
 * the refresh icon for a progress view while a page loads.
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

public class Html66288 extends AndromoActivity {
	
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable passes it
	 * the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString( R.string.Html66288_activity_title ); }
	
	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle( R.string.Html66288_activity_title );
		
		// Must run before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished, because getInstance throws IllegalStateException until an instance
		// exists.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(anwar.zahid.ceramah.offline.majelis.ulama.R.id.webView1);
		// Installed before any load so quota requests and geolocation prompts from the first page
		// already reach GeoChromeClient.
		webView.setWebChromeClient( new GeoChromeClient() );
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient( new LinkWebViewClient() );

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, e.g.
		// "/data/data/anwar.zahid.ceramah.offline.majelis.ulama/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookies exist only from API 21, so older devices skip
		// both calls.
		if ( Build.VERSION.SDK_INT >= 21 ) {
			webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies( webView, true );
		}
		
		if ( Build.VERSION.SDK_INT > 7 ) {
			webView.getSettings().setPluginState( WebSettings.PluginState.ON );
		}
		
		// One flag drives all five zoom and viewport settings; the on-screen zoom buttons stay
		// hidden while pinch zoom follows zoomEnabled.
		webView.getSettings().setBuiltInZoomControls( zoomEnabled );
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom( zoomEnabled );
		webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
		webView.getSettings().setUseWideViewPort( zoomEnabled );
		
		// Downloads go to an external viewer chosen by URL and MIME type; if no activity accepts
		// that pair, IntentLauncher.openUrl gets the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength ) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.setDataAndType(Uri.parse(url),mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl( webView.getContext(), url );
				}
			}
		});
		
		// getStringExtra returns null when the extra is absent, so the test below checks for both
		// null and empty.
		String startingPage = "";
		Intent intent = getIntent();
		if ( intent != null ) {
			startingPage = intent.getStringExtra( "anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE" );
		}
		
		if ( startingPage != null && ! startingPage.equals( "" ) ) {
			String pageToLoad = "file:///android_asset/Html66288" + startingPage;
			webView.loadUrl( pageToLoad );
		}
		else {
			// An explicit page extra wins over saved state; restoreState runs only when there is
			// no extra and the activity is being recreated.
			if ( savedInstanceState != null ) {
				webView.restoreState( savedInstanceState );
			}
			else {
				webView.loadUrl( getString( R.string.Html66288_webview_content ) );
			}
		}
		
		AdLoader.loadAd(
				this,
				(LinearLayout) findViewById( R.id.contentAdLayout ),
				AdConfig.AdPlacement.BANNER
			);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate( R.menu.webview_options_menu, menu );
		// The item is kept so page callbacks can change its action view; if a page began loading
		// before the menu existed, the spinner is applied here.
		refreshItem = menu.findItem( R.id.refresh );
		if (loading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Back first walks the WebView history and only reaches the activity's own handling once
		// there is nothing left to go back to.
		boolean result = true;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if ( webView.canGoBack() ) {
				webView.goBack();
			}
			else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.refresh:
			if ( webView != null ) {
				// Reloads the current page; the null check covers a menu selection when no WebView
				// was found.
				webView.reload();
			}
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Called by name through reflection, so any failure to find or run the method is swallowed
		// and the rest of onPause still runs.
		invokeWebViewMethod( "onPause" );
		
		// Pairs with startSync in onResume, so cookies sync only while the activity is in the
		// foreground.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults
		) {
		
		switch ( requestCode ) {
		case LOCATION_PERMISSION_REQUEST_CODE:
			if ( geoCallback != null && geoOrigin != null) {
				// Denied unless at least one result arrived and every entry is granted: an empty
				// array counts as denied, and [GRANTED, DENIED] gives false.
				boolean allGranted = ( grantResults.length > 0 );
				for ( int granted : grantResults ) {
					if ( granted != PackageManager.PERMISSION_GRANTED ) {
						allGranted = false;
						break;
					}
				}
				// Retain is false, so WebView asks again on later prompts; clearing both fields
				// stops a second result from reaching the same callback.
				geoCallback.invoke( geoOrigin, allGranted, false );
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// no pending geolocation prompt: fall through to the default handling
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		invokeWebViewMethod( "onResume" );
		
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		// Writes into the same Bundle that onCreate passes to restoreState when no page extra is
		// given.
		webView.saveState( outState );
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
		// onCreate looks up webView1 and contentAdLayout, so this layout must contain both views.
		setContentView( R.layout.webview_main );
	}
	
	// Calls a no-argument WebView method by reflection, ignoring it if unavailable.
	private void invokeWebViewMethod( String methodName ) {
		// InvocationTargetException is caught too, so an exception thrown inside the WebView
		// method is also silent.
		if ( webView != null ) {
			try {
				Method method = WebView.class.getMethod( methodName );
				method.invoke( webView );
			}
			catch ( NoSuchMethodException e ) { }
			catch ( IllegalAccessException e ) { }
			catch ( InvocationTargetException e ) { }
		}
	}
	
	private class GeoChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(
				String url,
				String databaseIdentifier,
				long currentQuota,
				long estimatedSize,
				long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater
			) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota( estimatedSize * 2 );
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(
				final String origin,
				final GeolocationPermissions.Callback callback
			) {
			
			// Disabled geolocation always denies; if both location permissions are held it allows
			// at once; otherwise the prompt stays pending while a rationale dialog or the system
			// request runs.
			if ( geolocationEnabled ) {
				if ( ContextCompat.checkSelfPermission(
							Html66288.this,
							Manifest.permission.ACCESS_FINE_LOCATION
						) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(
								Html66288.this,
								Manifest.permission.ACCESS_COARSE_LOCATION
							) != PackageManager.PERMISSION_GRANTED
					) {
					
					// Stored before any dialog or request so onRequestPermissionsResult and the
					// dialog listeners can answer this origin later; a second prompt before then
					// replaces the first.
					geoCallback = callback;
					geoOrigin = origin;
					
					if ( ActivityCompat.shouldShowRequestPermissionRationale( Html66288.this, Manifest.permission.ACCESS_FINE_LOCATION )
							|| ActivityCompat.shouldShowRequestPermissionRationale( Html66288.this, Manifest.permission.ACCESS_COARSE_LOCATION )
						) {
						
						String explanation = getString( R.string.location_permission_request );
						
						// Yes starts the system permission request, whose answer arrives in
						// onRequestPermissionsResult; No, like cancelling the dialog, denies the
						// origin directly.
						DialogInterface.OnClickListener dialogClicker = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch ( i ) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Html66288.this,
											locationPermissions,
											LOCATION_PERMISSION_REQUEST_CODE
										);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke( geoOrigin, false, false );
									break;
								default:
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelClicker = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke( geoOrigin, false, false );
							}
						};
						
						new android.support.v7.app.AlertDialog.Builder( Html66288.this )
							.setMessage( explanation )
							.setPositiveButton( android.R.string.yes, dialogClicker )
							.setNegativeButton( android.R.string.no, dialogClicker )
							.setOnCancelListener( cancelClicker )
							.create()
							.show();
					}
					else {
						ActivityCompat.requestPermissions(
								Html66288.this,
								locationPermissions,
								LOCATION_PERMISSION_REQUEST_CODE
							);
					}
				}
				else {
					callback.invoke( origin, true, false );
				}
			}
			else {
				callback.invoke( origin, false, false );
			}
		}
	}
	
	private final class LinkWebViewClient extends WebViewClient {
		/**
		 * Target of the last link this client handled, so an about:blank navigation can replay it.
		 */
		String lastUrl = "";
		
		/**
		 * Returns true when the URL was consumed here and WebView must not load it, false to let
		 * WebView load it; app links are checked before any scheme test.
		 */
		private boolean handleUrl( WebView view, Uri uri ) {
			boolean result = true;
			
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// App links open the named screen of this app.
			if ( UriChecks.isAppLink( uri ) ) {
				if ( ! IntentLauncher.launch( Html66288.this, uri ) ) {
					Toast.makeText(
							getApplicationContext(),
							getString(
									R.string.failed_to_open_url,
									UriChecks.toDisplayString( uri )
								),
							Toast.LENGTH_SHORT
						).show();
				}
				lastUrl = uri.toString();
			}
			else if ( "tel".equals( scheme ) ) {
				// Opens the dialer rather than calling; the URI is rebuilt with the builder's
				// default flags plus extra bits.
				launchIntent(
						Intent.ACTION_DIAL,
						IntentUriBuilder.build(
								uri,
								IntentUriBuilder.DEFAULT_FLAGS
									| 0x38
								),
						R.string.dialer_not_available
					);
			}
			else if ( "mailto".equals( scheme ) ) {
				launchIntent(
						Intent.ACTION_VIEW,
						IntentUriBuilder.build(
								uri,
								IntentUriBuilder.DEFAULT_FLAGS
									| 8
									| 0x20
								),
						R.string.no_email_clients_configured
					);
			}
			else if ( "geo".equals( scheme ) ) {
				launchIntent(
						Intent.ACTION_VIEW,
						IntentUriBuilder.build(
								uri,
								IntentUriBuilder.DEFAULT_FLAGS
									| 8
									| 0x20
								),
						R.string.no_app_found_to_open_map_location
					);
			}
			else if ( "market".equals( scheme ) ) {
				launchIntent(
						Intent.ACTION_VIEW,
						IntentUriBuilder.build(
								uri,
								IntentUriBuilder.MARKET_FLAGS | 0x38
							),
						R.string.no_app_found_to_open_market_link
					);
			}
			else if ( "vnd.youtube".equals( scheme ) ) {
				// YouTube links are rebuilt with the builder's plain overload, without the extra
				// flag bits used for the other schemes.
				launchIntent(
						Intent.ACTION_VIEW,
						IntentUriBuilder.build( uri ),
						R.string.no_app_found_to_open_url
					);
			}
			else if ( openExternalLinks ) {
				// External URLs are opened outside and consumed; internal ones load in place. On
				// any exception the toast shows the most specific URI available: the internal URI,
				// the rebuilt external one, or the raw one.
				Uri externalUri = null;
				
				try {
					if ( ! UriChecks.isInternal( uri ) ) {
						externalUri = IntentUriBuilder.build( uri );
						url = externalUri.toString();
						try {
							IntentLauncher.openUrl( view.getContext(), url );
						}
						catch ( ActivityNotFoundException e ) {
							Toast.makeText(
									getApplicationContext(),
									R.string.no_app_found_to_open_url,
									Toast.LENGTH_SHORT
								).show();
						}
						lastUrl = url;
					}
					else {
						lastUrl = url;
						result = false;
					}
				}
				catch ( Exception e ) {
					if ( UriChecks.isInternal( uri ) ) {
						Toast.makeText(
								getApplicationContext(),
								getString(
										R.string.failed_to_open_url,
										UriChecks.formatForDisplay( UriChecks.toDisplayString( uri ) )
									),
								Toast.LENGTH_SHORT
							).show();
						lastUrl = url;
					}
					else if ( externalUri != null ) {
						Toast.makeText(
								getApplicationContext(),
								getString(
										R.string.failed_to_open_url,
										UriChecks.toDisplayString( externalUri )
									),
								Toast.LENGTH_SHORT
							).show();
						lastUrl = url;
					}
					else {
						Toast.makeText(
								getApplicationContext(),
								getString(
										R.string.failed_to_open_url,
										UriChecks.toDisplayString( uri )
									),
								Toast.LENGTH_SHORT
							).show();
						lastUrl = url;
					}
				}
			}
			else if ( "file:///android_asset/webkit/".equals( url ) ) {
				// This asset URL is let through and loads inside the WebView.
				result = false;
			}
			else if ( "about:blank".equalsIgnoreCase( url ) ) {
				// Replays the last target instead of showing a blank page, e.g. lastUrl "tel:123"
				// dials again, while an ordinary web URL is reloaded in the WebView; result stays
				// true either way.
				Uri uriObject = Uri.parse( lastUrl );
				boolean goExternal = false;
				if ( uriObject != null ) {
					scheme = uriObject.getScheme();
					goExternal = ( "andromo".equals( scheme )
							|| "tel".equals( scheme )
							|| "mailto".equals( scheme )
							|| "geo".equals( scheme )
							|| "market".equals( scheme )
							|| "vnd.youtube".equals( scheme )
						);
				}
				if ( goExternal ) {
					handleUrl( view, uriObject );
				}
				else {
					view.loadUrl( lastUrl );
				}
			}
			else {
				lastUrl = url;
				result = false;
			}
			
			return result;
		}
		
		private boolean launchIntent( String intentAction, Uri intentUri, int errorMessageId ) {
			// Recorded before starting the activity so an about:blank navigation can replay it
			// even if the launch fails.
			lastUrl = intentUri.toString();
			boolean success = true;
			try {
				Intent i = new Intent( intentAction, intentUri );
				startActivity( i );
			}
			catch ( Exception e ) {
				success = false;
				// A message id of 0 suppresses the toast; any exception from startActivity, not
				// only a missing handler, marks failure.
				if ( errorMessageId != 0 ) {
					Toast.makeText(
							getApplicationContext(),
							errorMessageId,
							Toast.LENGTH_SHORT
						).show();
				}
			}
			return success;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished( WebView view, String url ) {
			// Clears the spinner set in onPageStarted and flushes cookies once the page has
			// finished.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView( refreshItem, (android.view.View) null );
			}
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			loading = true;
			updateRefreshIcon();
		}
		
		@Override
		public void onReceivedError(
				WebView view,
				int errorCode,
				String description,
				String failingUrl
			) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse result = null;
			// Returns the default response, so WebView fetches every resource itself.
			result = super.shouldInterceptRequest(view, url);
			return result;
		}
		
		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			boolean result = false;
			result = handleUrl( view, request.getUrl() );
			return result;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			boolean result = false;
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if ( url == null || url.equals("") ) {
				lastUrl = url;
				result = true;
			}
			else {
				result = handleUrl( view, Uri.parse( url ) );
			}
			return result;
		}
		
	}

	int pendingStatus = -1;
	/**
	 * Both location permissions are requested together under one request code.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	private int pendingRequest = -1;
	WebView webView;
	private boolean openExternalLinks = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	MenuItem refreshItem;
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending geolocation prompt from GeoChromeClient until the permission result or
	 * dialog answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Shows the progress layout in the refresh item's place; onPageFinished removes it by setting
	 * a null action view.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

}
