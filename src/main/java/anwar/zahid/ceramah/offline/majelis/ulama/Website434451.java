/*
 * Shows one screen that hosts a WebView, loads its start page and decides where each link the page
 * follows should go. UrlWebViewClient sends dial, mail, map, store and video links, and web links
 * that are not internal when external links are on, to other apps through intents. It lets the
 * WebView load everything else, and it keeps the last routed address in lastUrl so a later
 * about:blank can be answered. ChromeClient answers database quota and geolocation prompts,
 * parking a pending geolocation callback and origin in fields that onRequestPermissionsResult
 * later completes and clears. Lifecycle methods pause and resume the WebView and cookie syncing,
 * and page start and finish toggle a progress view on the refresh menu item.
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

public class Website434451 extends AndromoActivity
{
	/**
	 * Request code that ties the permission request made from ChromeClient to the matching branch
	 * in onRequestPermissionsResult.
	 */
	private static final int GEOLOCATION_PERMISSION_REQUEST_CODE = 1;
	/**
	 * Both location permissions are requested together, and the result handler allows geolocation
	 * only if every returned result is a grant.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable consults it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	WebView webView;
	private MenuItem refreshItem;
	int unusedCounter = -1;
	private int position = -1;
	/**
	 * When true, handleUrl passes web links that UriChecks does not treat as internal to another
	 * app instead of loading them here.
	 */
	private boolean externalLinks = false;
	/**
	 * Set on page start and cleared on page finish, so onCreateOptionsMenu can restore the
	 * progress view if the menu is built while a page is still loading.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether ChromeClient can ever
	 * grant a site's location prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied to the zoom, overview and wide-viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation answer. It is held between the permission request and either the
	 * rationale dialog or onRequestPermissionsResult, and the result handler clears it together
	 * with geoOrigin.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website434451_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
			long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the size the page estimated, so an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// When geolocation is disabled the prompt is refused at once; the last argument false
			// means the answer is not remembered for the origin.
			if (geolocationEnabled)
			{
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website434451.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Website434451.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// Both permissions are already held, so the site is allowed immediately
					// without any dialog.
					callback.invoke(origin, true, false);
				}
				else
				{
					// The callback and origin are stored before asking, because the answer arrives
					// later in onRequestPermissionsResult or in the dialog listeners below.
					geoCallback = callback;
					geoOrigin = origin;
					// If the user should be shown a rationale, explain first; only the positive
					// button goes on to the system request, and the negative button refuses the
					// site.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website434451.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website434451.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Okay
										ActivityCompat.requestPermissions(Website434451.this, locationPermissions, GEOLOCATION_PERMISSION_REQUEST_CODE);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									{
										// Cancel
										geoCallback.invoke(geoOrigin, false, false);
										break;
									}
								}
							}
						};

						// Dismissing the dialog without pressing a button counts as a refusal, so
						// the page still gets an answer.
						DialogInterface.OnCancelListener cancellationListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Website434451.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.yes, buttonClickListener)
							.setNegativeButton(android.R.string.no, buttonClickListener)
							.setOnCancelListener(cancellationListener)
							.create()
							.show();
					}
					else
					{
						// No rationale is needed, so the system request is made directly and its
						// answer is delivered to onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Website434451.this, locationPermissions, GEOLOCATION_PERMISSION_REQUEST_CODE);
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Decides for each navigation whether the WebView loads it (return false) or this code has
	 * taken it over (return true), and records in lastUrl the address last routed.
	 */
	private final class UrlWebViewClient extends WebViewClient
	{
		/**
		 * Most recent address seen by handleUrl or launchIntent; it is read back when a page
		 * navigates to about:blank.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears the loading flag and the progress view that onPageStarted placed on the
			// refresh item, then pushes cookies to storage through CookieSyncManager.
			pageLoading = false;

			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// The flag is set before showLoading so that a menu created later can still show
			// progress.
			pageLoading = true;
			showLoading();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Newer callback variant; like the older overload below, it ends in handleUrl, so routing
		 * rules live in one place.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Deprecated
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean handled;

			// An empty or null address is marked handled, so the WebView does not navigate.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				handled = true;
			}
			else
			{
				handled = handleUrl(view, Uri.parse(url));
			}

			return handled;
		}

		/**
		 * Tries its cases in a fixed order: app links, then the tel, mailto, geo, market and
		 * vnd.youtube schemes, then the external-links rule, then the asset folder and
		 * about:blank, and finally lets the WebView load anything else. It returns true when
		 * navigation was taken over here and false when the WebView should load the address
		 * itself.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			boolean handled = true;

			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// Counts as handled whether or not the launch succeeds; a failure only shows a toast
			// naming the address.
			if (UriChecks.isAppLink(uri))
			{
				if (!IntentLauncher.launch(Website434451.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
			}
			else if ("tel".equals(scheme))
			{
				// Each scheme branch rebuilds the URI with its own flag set before launching;
				// launchIntent shows its own toast on failure, so its return value is not needed
				// here.
				launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38),
					R.string.dialer_not_available);
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
					R.string.no_email_clients_configured);
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
					R.string.no_app_found_to_open_map_location);
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38),
					R.string.no_app_found_to_open_market_link);
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
			}
			else if (externalLinks)
			{
				// Declared outside the try so the catch can tell whether the failure came before
				// or after the intent URI was built.
				Uri intentUri = null;
				String intentUriString = null;

				try
				{
					// Links that are not internal leave the WebView; a missing app only gives a
					// toast, and the link still counts as handled.
					if (!UriChecks.isInternal(uri))
					{
						intentUri = IntentUriBuilder.build(uri);
						intentUriString = intentUri.toString();

						try
						{
							IntentLauncher.openUrl(view.getContext(), intentUriString);
						}
						catch (ActivityNotFoundException anfe)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = intentUriString;
					}
					else
					{
						// Internal links fall back to being loaded by the WebView.
						lastUrl = urlString;
						handled = false;
					}
				}
				catch (Exception e)
				{
					// The toast names the address that failed: the original for internal links,
					// the built intent URI when building succeeded, and otherwise the original
					// again.
					if (UriChecks.isInternal(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT)
							.show();

						lastUrl = urlString;
					}
					else if (intentUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(intentUri)), Toast.LENGTH_SHORT)
							.show();

						lastUrl = intentUriString;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

						lastUrl = urlString;
					}
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
			{
				// The asset folder root is always left for the WebView to load.
				handled = false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
				// If the last URL has a scheme handled here, handle it again; otherwise let the WebView load it.

				Uri lastUri = Uri.parse(lastUrl);
				// For example, after a tel link lastUrl holds the tel URI, so the dialer is
				// offered again, while after an ordinary web page that page is reloaded in the
				// WebView. The recursive call gets a URI with one of the schemes listed below,
				// which cannot equal about:blank, so it cannot recurse again; this branch keeps
				// handled true either way.
				boolean handleUri = false;

				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					boolean schemeHandled;

					if ("andromo".equals(lastScheme))
					{
						schemeHandled = true;
					}
					else if ("tel".equals(lastScheme))
					{
						schemeHandled = true;
					}
					else if ("mailto".equals(lastScheme))
					{
						schemeHandled = true;
					}
					else if ("geo".equals(lastScheme))
					{
						schemeHandled = true;
					}
					else if ("market".equals(lastScheme))
					{
						schemeHandled = true;
					}
					else if ("vnd.youtube".equals(lastScheme))
					{
						schemeHandled = true;
					}
					else
					{
						schemeHandled = false;
					}

					if (schemeHandled)
					{
						handleUri = true;
					}
				}

				if (handleUri)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
			}
			else
			{
				// Default case: record the address and let the WebView load it.
				lastUrl = urlString;
				handled = false;
			}

			return handled;
		}

		/**
		 * Start an activity based on the specified action and URI.
		 *
		 * @param action    the action
		 * @param uri       the URI
		 * @param errorText if an activity can't be found to handle the intent, this is the ID of the string that will be used in a toast message. Pass zero to suppress the message.
		 * @return <code>true</code> if the activity was found and launched successfully, <code>false</code> if an error occurred
		 */
		private boolean launchIntent(String action, Uri uri, int errorText)
		{
			boolean result = false;
			// Recorded before the launch, so lastUrl reflects the attempt even when no app handles
			// it.
			lastUrl = uri.toString();

			try
			{
				Intent i = new Intent(action, uri);
				startActivity(i);
				result = true;
			}
			catch (Exception e)
			{
				// Catches any exception, not only a missing activity, so a failed launch does not
				// escape into the WebView callback.
				if (errorText != 0)
				{
					Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
				}
			}

			return result;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Website434451_activity_title);
		// CookieSyncManager must exist before onResume and onPageFinished call getInstance, so it
		// is created before the WebView is set up.
		CookieSyncManager.createInstance(this);
		webView = ((WebView) findViewById(R.id.webView1));

		webView.setWebChromeClient(new ChromeClient());

		// The WebView setting follows the same flag that ChromeClient checks when a site asks for
		// location.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under this app's package directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookies are applied only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Built-in pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always
		// hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is first offered to an app registered for its URL and MIME type; if none
		// matches, the URL is handed to IntentLauncher.openUrl instead.
		webView.setDownloadListener(new DownloadListener()
        {
           	@Override
           	public void onDownloadStart(String downloaduri, String useragent, String contentDisposition, String mimetype, long contentLength)
           	{
           		// Try to open the download with an app that handles its type
           		
           		Intent i = new Intent(Intent.ACTION_VIEW);
           		i.setDataAndType(Uri.parse(downloaduri), mimetype);
           		
            	try
            	{
            		startActivity(i);
            	}
            	catch (ActivityNotFoundException anfe)
            	{
            		// No app handles it, so pass the URL on instead

             		IntentLauncher.openUrl(webView.getContext(), downloaduri);
            	}
            
            }
        });
        
		String extraPage = "";
		Intent startIntent = getIntent();
		
		if (startIntent != null)
		{
			extraPage = startIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
		}
		
        // getStringExtra returns null when the extra is absent, so both null and empty fall
        // through to the other sources.
        if (extraPage != null && !extraPage.equals(""))
        {
        	webView.loadUrl("file:///android_asset/Website434451" + extraPage);
        }
        else if (savedInstanceState != null)
        {
        	webView.restoreState(savedInstanceState);
        }
        else
        {
        	webView.loadUrl(getString(R.string.Website434451_webview_content));
        }
		
		// An ad is placed in the content ad layout below the WebView.
		AdLoader.loadAd(this,
			((LinearLayout) findViewById(R.id.contentAdLayout)),
			AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Resumes the WebView by reflection, then restarts cookie syncing to match the stop in
		// onPause.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView by reflection and stops cookie syncing while the screen is not in
		// front.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Call a no-argument WebView method by name via reflection; failures are ignored
	 */
	private void invokeWebViewMethod(String name)
	{
		// Does nothing until onCreate has assigned the WebView.
		if (webView != null)
		{
			try
			{
				// The method is looked up by name at run time, so if the WebView lacks it the call
				// is simply skipped.
				WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException nsme) {}
            catch (IllegalAccessException iae) {}
            catch (InvocationTargetException ite) {}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;

		// The back key walks back through the WebView history first, and only leaves the screen
		// when there is no page to return to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so that page start and finish can swap a progress view onto this item.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (pageLoading)
		{
			showLoading();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
				case R.id.refresh:
				{
					// Refresh reloads the current page, which triggers onPageStarted and so the
					// progress view.
					if (webView != null)
					{
						webView.reload();
					}

					handled = true;
					break;
				}

				default:
				{
					handled = super.onOptionsItemSelected(item);
					break;
				}
		}

		return handled;
	}
	
	protected final void showLoading()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case GEOLOCATION_PERMISSION_REQUEST_CODE:
			{
				// Acts only while a prompt is pending; otherwise the result goes to the
				// superclass.
				if (geoCallback != null && geoOrigin != null)
				{
					boolean allowed = false;

					// An empty result array, as when the request is interrupted, leaves allowed
					// false. With results GRANTED and DENIED the loop stops at the second, so the
					// site is refused.
					if (grantResults.length > 0)
					{
						// Make sure all selected permissions were granted
						
						allowed = true; // Assume all were granted, then see if that's true

						for (int result : grantResults)
						{
							if (result != PackageManager.PERMISSION_GRANTED)
							{
								allowed = false;
								break;
							}
						}
					}

					// The stored answer is delivered once, without being remembered, and then both
					// fields are cleared so a later result cannot reuse it.
					geoCallback.invoke(geoOrigin, allowed, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// No pending prompt: fall through to the default handling
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}	

	// Save the state of the WebView
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The WebView history is saved into the same bundle that onCreate restores from when no
        // navigation extra is given.
        webView.saveState(outState);
    }
}
