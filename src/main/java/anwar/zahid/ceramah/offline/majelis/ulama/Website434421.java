/*
 * Hosts a single WebView that shows a bundled asset page named in the launching intent, a saved
 * WebView state, or a default URL from resources, in that order of preference. onCreate configures
 * JavaScript, storage, cookies, zoom and downloads, then installs ChromeClient for database quota
 * and geolocation prompts and LinkHandlingClient for routing links. Geolocation prompts that need
 * a runtime permission park their callback and origin in fields until a dialog listener or
 * onRequestPermissionsResult (request code 1) answers them. LinkHandlingClient sends app links and
 * tel, mailto, geo, market and vnd.youtube URIs to other apps, and records lastUrl so an
 * about:blank load can replay the previous link. Lifecycle overrides pause and resume the WebView
 * and cookie syncing, and the refresh menu item shows a progress view while pageLoading is true.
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
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website434421 extends AndromoActivity
{
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why every loading-state update checks it
	 * first.
	 */
	MenuItem refreshItem;
	int spareCounter = -1;

	/**
	 * Both request paths in the geolocation prompt pass this array with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. A missing
	 * method, an access failure or an exception thrown by the call are all swallowed, so the call
	 * quietly does nothing. It also does nothing when webView is null.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e) { } // Ignore if missing
			catch (IllegalAccessException e) { } // Ignore if illegal access
			catch (InvocationTargetException e) { } // Ignore if the call fails
		}
	}

	/**
	 * Swaps the refresh item's view for a progress layout; onPageFinished clears it again. If the
	 * menu is not built yet, onCreateOptionsMenu calls this later based on pageLoading.
	 */
	protected final void showLoadingState()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	private int spareState = -1;
	/**
	 * While false, handleUri skips its external-browser branch, so links without a special scheme
	 * load inside the WebView.
	 */
	private boolean openExternally = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so a menu built in the middle of a
	 * load can still show progress.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
	 * every site prompt is declined.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomControlsEnabled = true;
	/**
	 * There is one slot for a prompt waiting on the permission flow, so a newer prompt replaces
	 * the stored callback and origin of an older one.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
 	* @return the String-Array resource containing class names of all parent activities
 	*/
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
 	* Activity type for analytics
	 *
 	* @return activity type for analytics
 	*/
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	/**
 	* Activity title for analytics
	 *
 	* @return activity title for analytics
 	*/
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website434421_activity_title);
	}

	protected boolean isToolbarEnabled()
	{
	    return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
	    return false;
	}

	protected boolean isDetailActivity()
	{
		// Return "true" if this is a detail activity (as opposed to top-level activity or master-detail activity)
		return false;
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Website434421_activity_title);
		
		// CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
		// run, and onPause, onResume and onPageFinished all call getInstance.
		CookieSyncManager.createInstance(this); 

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new LinkHandlingClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content compatibility mode and third-party cookies need API 21, so they are only
		// applied there.
		if(android.os.Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
		// Keeps pinch zoom working while hiding the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomControlsEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
		webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

		// Hands a download to any app that can view its URL with the given MIME type. If no app
		// accepts the intent, it falls back to IntentLauncher.openUrl with the plain URL.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch(android.content.ActivityNotFoundException anfe)
				{
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// Load webpage
		String webUrl = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// The extra holds a path relative to the bundled asset folder, not a full URL.
			webUrl = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}


		if (webUrl != null && !webUrl.equals(""))
		{
			webUrl = "file:///android_asset/Website434421" + webUrl;
			webView.loadUrl(webUrl);
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Website434421_webview_content));

		// Prepare ads
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	private final class ChromeClient extends WebChromeClient
	{
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the size the page estimated, so an estimate of 5 MB is answered with a
			// 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// Answers right away when both location permissions are already held. Otherwise it
			// stores the callback and starts the runtime permission flow, showing a rationale
			// dialog first when Android asks for one.
			if (geolocationEnabled)
			{
				// Ask for geolocation
				if (ContextCompat.checkSelfPermission(Website434421.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Website434421.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED)
				{
					// Permission is already granted; invoke the callback
					callback.invoke(origin, true, false);
				}
				else
				{
					// Kept in fields because the answer arrives later, from a dialog listener or
					// from onRequestPermissionsResult.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Website434421.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website434421.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// A rationale should be shown, so first display a dialog indicating why this permission is required.

						String rationaleMessage = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener rejectListener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Yes starts the permission request, whose result arrives in
								// onRequestPermissionsResult. No denies the page straight away.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website434421.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the dialog without a button also denies the page, so the
						// prompt always gets an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Website434421.this)
								.setMessage(rationaleMessage)
								.setPositiveButton(android.R.string.yes, rejectListener)
								.setNegativeButton(android.R.string.no, rejectListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else
					{
						ActivityCompat.requestPermissions(Website434421.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// Not enabled, so "decline" quietly
				callback.invoke(origin, false, false);
			}
		}

	}

	private final class LinkHandlingClient extends WebViewClient
	{
		/**
		 * The last URL routed through this client; the about:blank branch of handleUri replays it.
		 */
		String lastUrl = "";

		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pageLoading = true;
			showLoadingState();
		}

		public void onLoadResource(WebView view, String url)
		{

		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{

		}

		/**
		 * Newer WebView versions call this request-based overload, while older ones call the
		 * String overload below. Both funnel into handleUri.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUri(view, request.getUrl());
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Return 'false' if normal web URL is to be loaded in WebView, or 'true' if link is to be suppressed
			if (url != null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);
				return handleUri(view, uri);
			}
			else
			{
				// Handle null and empty URLs quietly
				lastUrl = url;
				// A null or empty URL is suppressed (true) and recorded as lastUrl.
				return true;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false when it should. App
		 * links are checked first, then the special schemes, then the external-browser branch when
		 * openExternally is set, and finally the internal asset and about:blank cases.
		 */
		private boolean handleUri(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// Handle common links
			if (UriChecks.isAppLink(uri))
			{
				// If launching fails, only a toast is shown; the link is still consumed and
				// recorded.
				if (!IntentLauncher.launch(Website434421.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}

			// Handle special links
			else if ("tel".equals(scheme))
			{
				// Each special scheme is rebuilt by IntentUriBuilder with its own flag set and
				// handed to launchIntent. The branch returns true whether or not an app was found.
				launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
				return true;
			}
			// Other uncommon URLs can be loaded in external web browser, usually.  However, if openExternally is set to false, they
			// are quietly handled by the WebView.
			else if (openExternally)
			{
				// Open external link

				Uri actualUri = null;
				String actualUriString = null;

				try
				{
					// External URIs are rebuilt and opened outside the app. Internal ones return
					// false so the WebView loads them.
					if (!UriChecks.isInternal(uri))
					{
						actualUri = IntentUriBuilder.build(uri);
						actualUriString = actualUri.toString();
						try
						{
							IntentLauncher.openUrl(view.getContext(), actualUriString);
						}
						catch (ActivityNotFoundException anfe)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = actualUriString;
						return true;
					}
					else
					{
						lastUrl = uriString;
						return false;
					}
				}
				catch (Exception ex)
				{
					// Failed to resolve or open the link
					if (UriChecks.isInternal(uri))
					{
						// On any exception, the toast names the most specific URI available: the
						// original for internal links, the rebuilt one if it was built, otherwise
						// the original. The link is consumed in every case.
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					}
					else if (actualUri != null)
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.toDisplayString(actualUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = actualUriString;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					}
				}
			}
			// Handle internal web URLs
			else
			{
				// The asset webkit base URL is always left for the WebView to load.
				if ("file:///android_asset/webkit/".equals(uriString))
				{
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(uriString))
				{
					// Blank page: take the last URL, and if that is of an external scheme, go back to handle that;
					// otherwise load it in the WebView.
					Uri lastUri = Uri.parse(lastUrl);
					String lastUriScheme = null;
					boolean lastUriSchemeExternal = false;
					if (lastUri != null)
						lastUriScheme = lastUri.getScheme();
					// The schemes checked here are the special schemes handled above plus
					// "andromo". For example, after a tel: link, lastUrl is "tel:..." and an
					// about:blank load re-dispatches it through handleUri. A previous http page is
					// reloaded with loadUrl. lastUrl is not changed in this branch.
					if ("andromo".equals(lastUriScheme)
							|| "tel".equals(lastUriScheme)
							|| "mailto".equals(lastUriScheme)
							|| "geo".equals(lastUriScheme)
							|| "market".equals(lastUriScheme)
							|| "vnd.youtube".equals(lastUriScheme))
						lastUriSchemeExternal = true;
					if (lastUriSchemeExternal)
						handleUri(view, lastUri);
					else
						view.loadUrl(lastUrl);
					return true;
				}
			}

			// Any other URI is recorded and loaded by the WebView.
			lastUrl = uriString;
			return false;
		}

		/**
		 * Records lastUrl before trying, so the attempt counts even if it fails. Any exception
		 * shows the message when errorMessageId is nonzero and returns false, although the callers
		 * in handleUri return true regardless.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				if (errorMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Clears the progress view and pushes cookies to storage after each page.
		 */
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			CookieSyncManager.getInstance().sync();
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is captured here because the menu is built separately from onCreate; a load
		// already in progress gets its progress view immediately.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading)
			showLoadingState();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Refresh page
				if (webView != null)
					webView.reload();
				// The event is consumed even when webView is null and nothing reloads.
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart()
	{

		super.onStart();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:

				// With no pending prompt, there is no break inside case 1, so control falls
				// through to default and the superclass gets the result.
				if (pendingGeoCallback != null && pendingGeoOrigin != null)
				{
					boolean allGranted = false;

					// An empty result array counts as denied. Otherwise every entry must be
					// granted, so [GRANTED, DENIED] gives false.
					if (grantResults.length > 0)
					{
						allGranted = true;
						for (int grantResult : grantResults)
						{
							if (grantResult != PackageManager.PERMISSION_GRANTED)
							{
								allGranted = false;
								break;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
					// Cleared so a later result cannot answer the same prompt twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");		
		CookieSyncManager.getInstance().startSync();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate restores this state only when the intent carries no navigation page.
		webView.saveState(outState);
	}
}
