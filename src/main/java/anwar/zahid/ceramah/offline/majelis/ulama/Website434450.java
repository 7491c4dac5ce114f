/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, else a saved
 * WebView state, else a default URL from resources, and keeps the WebView and cookie syncing in
 * step with the activity lifecycle. Every navigation request goes through
 * AppWebViewClient.handleUrl, which sends special schemes, and non-internal links when
 * openExternally is set, to other apps, and records the last handled link in its url field.
 * AppChromeClient answers page geolocation prompts by parking the callback and origin in activity
 * fields, which onRequestPermissionsResult completes for request code 1. Page start and finish
 * events toggle the loading flag and the refresh item's progress view, and onCreateOptionsMenu
 * re-applies the spinner if a load began before the menu existed.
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

public class Website434450 extends AndromoActivity {

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use of it is null-guarded.
	 */
	MenuItem refreshItem;

	int unusedIndex = -1;
	private int pendingIndex = -1;
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * created mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Nothing in this class sets it, so as initialised onCreate skips enabling geolocation and
	 * AppChromeClient denies every page prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt that is waiting on the runtime permission result;
	 * onRequestPermissionsResult invokes it and resets both fields to null.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Swaps the refresh item's icon for the progress layout; onPageFinished restores it by setting
	 * a null action view.
	 */
	protected final void startRefreshAnimation() {
		if ( this.refreshItem != null ) android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website434450_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected void onStart() {
		super.onStart();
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
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Website434450_activity_title);

		// The sync manager must exist before CookieSyncManager.getInstance is called in onPause,
		// onResume and onPageFinished, which throws otherwise.
		CookieSyncManager.createInstance(this);

		webView = (WebView) this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Page databases are stored under the app's own private data directory.
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie control exist only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
					true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Display controls are turned off so pinch zoom works without the on-screen zoom buttons.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are not saved by the WebView; the URL and MIME type go to whatever app handles
		// ACTION_VIEW, and if none exists IntentLauncher.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);		
				
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					IntentLauncher.openUrl(Website434450.this.webView.getContext(),url);
				}

			};
		});

		String targetLink = "";
		Intent startingIntent = this.getIntent();
		if (startingIntent != null) {
			targetLink = startingIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}

		if (targetLink != null && !targetLink.equals("")) {
			targetLink = "file:///android_asset/Website434450"
					+ targetLink;
			webView.loadUrl(targetLink);
		} else {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Website434450_webview_content));
		}
		
		AdLoader.loadAd(this,(LinearLayout)this.findViewById(R.id.contentAdLayout),AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the page load callbacks can swap its action view later.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading)
			this.startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only leaves the activity once there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
		case R.id.refresh:
			if( webView != null ) webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it; a
	 * missing or failing method is ignored, so the call does nothing in that case.
	 */
	private void invokeWebViewMethod( String sMethodName ) {
		if( webView != null ) {
			try {
				Method m = WebView.class.getMethod(sMethodName);
				m.invoke(webView);
			}
			catch(NoSuchMethodException e) {}
			catch(IllegalAccessException e) {}
			catch(InvocationTargetException e) {}
		}
	}

	@Override
	protected void onPause()
	{
		// Pauses the WebView and stops cookie syncing; onResume undoes both in the reverse order
		// of setup.
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch( requestCode ) {
		case 1: {
			// Grants only if at least one result came back and every result is granted: [GRANTED,
			// GRANTED] allows, [GRANTED, DENIED] denies, and an empty array from an interrupted
			// request denies.
			if( this.geoCallback != null && this.geoOrigin != null ) {
				boolean allowed = false;
				if( grantResults.length > 0 ) allowed = true;
				for( int i : grantResults ) {
					if( i != PackageManager.PERMISSION_GRANTED ) {
						allowed = false;
						break;
					}
				}

				// The retain argument is false, so the WebView does not remember the answer and
				// the next prompt from the origin asks again.
				this.geoCallback.invoke(this.geoOrigin,allowed,false);
				this.geoCallback = null;
				this.geoOrigin = null;
				break;
			}
		}
		default:
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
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
		// Stores the back/forward history that onCreate passes to restoreState when no navigation
		// extra is present.
		webView.saveState(outState);
	}

	private final class AppChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, so a 5 MB estimate gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Denies when geolocation is off, allows at once when both location permissions are
		 * already held, and otherwise parks the callback and asks for permissions, showing a
		 * rationale dialog first if the system says one is due.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if( !geolocationEnabled ) {
				callback.invoke(origin,false,false);
				return;
			}

			if( ContextCompat.checkSelfPermission(Website434450.this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website434450.this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
				callback.invoke(origin,true,false);
				return;
			}
			else {
				Website434450.this.geoCallback = callback;
				Website434450.this.geoOrigin = origin;

				// When neither permission needs a rationale, which includes the very first
				// request, the system dialog is shown directly.
				if( ActivityCompat.shouldShowRequestPermissionRationale(Website434450.this,Manifest.permission.ACCESS_FINE_LOCATION) == false && ActivityCompat.shouldShowRequestPermissionRationale(Website434450.this,Manifest.permission.ACCESS_COARSE_LOCATION) == false ) {
					ActivityCompat.requestPermissions(Website434450.this, locationPermissions,1);
				}
				else {
					String rationale = getString(R.string.location_permission_request);

					// Yes goes on to the system request; No denies the parked prompt, and so does
					// dismissing the dialog.
					DialogInterface.OnClickListener doListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website434450.this, locationPermissions,1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Website434450.this.geoCallback.invoke(Website434450.this.geoOrigin,false,false);
								break;
							}
						}};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							Website434450.this.geoCallback.invoke(Website434450.this.geoOrigin,false,false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Website434450.this)
					.setMessage(rationale)
					.setPositiveButton(android.R.string.yes, doListener)
					.setNegativeButton(android.R.string.no, doListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
				}
			}
		}

	}

	private final class AppWebViewClient extends WebViewClient {

		/**
		 * Last link seen by handleUrl or launchIntent; the about:blank branch re-dispatches it.
		 */
		String url = "";

		/**
		 * Records the link, then starts an activity for it; any exception returns false and shows
		 * the given message unless the id is 0. The callers in handleUrl ignore the result.
		 */
		private boolean launchIntent(String action, Uri data,
				int failureMessageId) {
			boolean ret = true;

			url = data.toString();

			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
			} catch (Exception e) {
				ret = false;
				if (failureMessageId != 0)
					Toast.makeText(getApplicationContext(), failureMessageId,
							Toast.LENGTH_SHORT).show();
			}

			return ret;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String checkUrl) {
			return super.shouldInterceptRequest(view, checkUrl);
		}

		/**
		 * Returns true when the link was handled here and the WebView must not load it, false to
		 * let the WebView load it. Checks run in order: app links, the special schemes, external
		 * links when openExternally is set, the asset webkit root, about:blank, and finally any
		 * other link is recorded and loaded.
		 */
		private boolean handleUrl(WebView view, Uri data) {
			boolean ret = false;

			Uri finalUri = null;
			
			String scheme = data.getScheme();
			String surl = data.toString();
			
			if( UriChecks.isAppLink(data) ) {				
				ret = true;
				if( IntentLauncher.launch(Website434450.this,data) == false )
					Toast.makeText(Website434450.this.getApplicationContext(),Website434450.this.getString(R.string.failed_to_open_url,UriChecks.toDisplayString(data)),Toast.LENGTH_SHORT).show();
					
				this.url = data.toString();
			}
			else if ("tel".equals(scheme)) {

				ret = true;

				// The tel, mailto, geo and market branches differ only in the flag set given to
				// IntentUriBuilder, the intent action and the failure message.
				Uri trueUri = IntentUriBuilder.build(data, IntentUriBuilder.DEFAULT_FLAGS | 0x38 );
				
				launchIntent(Intent.ACTION_DIAL,trueUri,R.string.dialer_not_available);

			} else if ("mailto".equals(scheme)) {

				ret = true;

				Uri trueUri = IntentUriBuilder.build(data, IntentUriBuilder.DEFAULT_FLAGS | 0x08 | 0x20 );
				
				launchIntent(Intent.ACTION_VIEW,trueUri,R.string.no_email_clients_configured);

			} else if ("geo".equals(scheme)) {

				ret = true;

				Uri trueUri = IntentUriBuilder.build(data, IntentUriBuilder.DEFAULT_FLAGS | 0x08 | 0x20 );
				
				launchIntent(Intent.ACTION_VIEW,trueUri,R.string.no_app_found_to_open_map_location);

			} else if ("market".equals(scheme)) {

				ret = true;

				Uri trueUri = IntentUriBuilder.build(data, IntentUriBuilder.MARKET_FLAGS | 0x38 );
				
				launchIntent(Intent.ACTION_VIEW,trueUri,R.string.no_app_found_to_open_market_link);
				
			} else if( "vnd.youtube".equals(scheme) ) {

				ret = true;

				Uri trueUri = IntentUriBuilder.build(data);
				
				launchIntent(Intent.ACTION_VIEW,trueUri,R.string.no_app_found_to_open_url);

			} else if (openExternally) {

				ret = true;
				try {
					// links that are not internal are handed to an external app
					if (UriChecks.isInternal( data ) == false ) {						
						finalUri = IntentUriBuilder.build(data);
						surl = finalUri.toString();
						try {
							IntentLauncher.openUrl(view.getContext(),surl);
						} catch (ActivityNotFoundException e2) {
							Toast.makeText(getApplicationContext(),
									R.string.no_app_found_to_open_url,
									Toast.LENGTH_SHORT).show();
						}

						this.url = surl;
					} else {
						ret = false;
						this.url = surl;
					}
				} catch (Exception e2) {
					if (UriChecks.isInternal(data)) {
						Toast.makeText(
								getApplicationContext(),
								getString(
										R.string.failed_to_open_url,
										UriChecks.formatForDisplay(UriChecks.toDisplayString(data))),
								Toast.LENGTH_SHORT).show();
						this.url = surl;
					} else if (finalUri != null) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.toDisplayString(finalUri)),
								Toast.LENGTH_SHORT).show();
						this.url = surl;
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.toDisplayString(data)),
								Toast.LENGTH_SHORT).show();
						this.url = surl;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(surl))
				ret = false;
			else if ("about:blank".equalsIgnoreCase(surl)) {
				// re-dispatch the last handled link instead of showing the blank page
				ret = true;

				boolean knownScheme;
				Uri origUri = Uri.parse(this.url);
				if (origUri != null) {
					scheme = origUri.getScheme();
					if ("andromo".equals(scheme)
							|| "tel".equals(scheme)
							|| "mailto".equals(scheme)
							|| "geo".equals(scheme)
							|| "market".equals(scheme)
							|| "vnd.youtube".equals(scheme))
						knownScheme = true;
					else
						knownScheme = false;
				} else
					knownScheme = false;

				if (knownScheme)
					handleUrl(view, origUri);
				else
					view.loadUrl(this.url);
			} else
				this.url = surl;

			return ret;
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			// API 24 and later deliver a request object; both overloads share handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = true;

			// A null or empty URL is blocked by returning true and is recorded as the last link.
			if (url != null && !url.equals(""))
				ret = handleUrl(view, Uri.parse(url));
			else
				this.url = url;

			return ret;
		}

		@Override
		public void onLoadResource(WebView view, String sUrl) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the spinner and flushes cookies to storage once the page has finished.
			loading = false;
			if( refreshItem != null ) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks the load as started so a menu created later still shows the spinner.
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

	}

}
