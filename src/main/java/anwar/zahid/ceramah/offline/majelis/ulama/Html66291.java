/*
 * Shows HTML content in a WebView on a toolbar screen, taking the first page from a navigation
 * extra, from saved state or from a string resource, in that order. HtmlViewClient sends each link
 * through handleUrl, which either hands it to another app through an intent or lets the WebView
 * load it, and it records the last URL so that a later about:blank can repeat it. ChromeClient and
 * onRequestPermissionsResult share the pending geolocation callback and origin across the
 * permission request, joined by request code 1. The pageLoading flag and the refresh menu item are
 * shared between the page callbacks and the options menu so that the refresh spinner follows
 * loading.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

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

public class Html66291
  extends AndromoActivity
{
  /**
   * Both location permissions are asked for in one request with code 1, which
   * onRequestPermissionsResult matches.
   */
  private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  /**
   * One checker is shared by every instance of the class and is used by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  int unusedCounter = -1;
  private int unusedIndex = -1;
  private boolean openExternally = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can still
   * start the spinner.
   */
  private boolean pageLoading = false;
  /**
   * Stays null until onCreateOptionsMenu runs, so every use checks it first.
   */
  MenuItem refreshMenuItem;
  /**
   * While false, onCreate leaves WebView geolocation off and ChromeClient answers every prompt
   * with a denial.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together, and the
   * on-screen zoom buttons stay hidden either way.
   */
  private boolean zoomEnabled = true;
  /**
   * These two fields hold the WebView's geolocation request while the rationale dialog or the
   * system permission request is open, and they are answered when the result arrives.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  WebView webView;
  
  // Invokes a no-argument WebView method by name, ignoring any failure.
  private void callWebViewMethod(String methodName)
  {
    if (webView != null) {
      try
      {
        // Calling by name through reflection means a runtime without the method throws an
        // exception that is caught below, so the call is skipped quietly.
        WebView.class.getMethod(methodName, new Class[0]).invoke(webView, new Object[0]);
      }
      catch (NoSuchMethodException e) {}catch (IllegalAccessException e) {}catch (InvocationTargetException e) {}
    }
  }
  
  /**
   * Swaps the refresh item's view for the progress layout. Before the menu exists this does
   * nothing, and onCreateOptionsMenu shows it later from pageLoading.
   */
  protected final void showRefreshIndicator()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html66291_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "HTML Archive";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    // Reachability of the parent is decided by the shared checker with the fixed key "material".
    return parentChecker.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setToolbarTitle(R.string.Html66291_activity_title);
    // The sync manager must exist before onPause, onResume and onPageFinished call
    // CookieSyncManager.getInstance, which throws if createInstance was never called.
    CookieSyncManager.createInstance(this);
    webView = ((WebView)findViewById(R.id.webView1));
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new HtmlViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web databases go under the app's own data folder, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed content mode and third-party cookies are set only on API 21 and above, where these
    // methods exist.
    if (Build.VERSION.SDK_INT >= 21)
    {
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
    webView.setDownloadListener(new DownloadListener()
    {
      // Hands the download URL and MIME type to any app that can view them. If no app handles the
      // intent, it falls back to opening the bare URL.
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        viewIntent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          Html66291.this.startActivity(viewIntent);
        }
        catch (ActivityNotFoundException e)
        {
          IntentLauncher.openUrl(webView.getContext(), url);
        }
      }
    });
    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
    }
    // getStringExtra returns null when the extra is absent, so null and empty both fall through to
    // the other sources.
    if ((navigationPage != null) && (!navigationPage.equals(""))) {
      webView.loadUrl("file:///android_asset/Html66291" + navigationPage);
    } else if (paramBundle != null) {
      webView.restoreState(paramBundle);
    } else {
      webView.loadUrl(getString(R.string.Html66291_webview_content));
    }
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
  }
  
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, paramMenu);
    // The item is cached for the spinner. If a page is already loading when the menu is built, the
    // spinner is started at once.
    refreshMenuItem = paramMenu.findItem(R.id.refresh);
    if (pageLoading) {
      showRefreshIndicator();
    }
    return super.onCreateOptionsMenu(paramMenu);
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back walks the WebView history first and leaves the screen only when there
    // is no page to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack()))
    {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    case R.id.refresh: 
      if (webView != null) {
        // The spinner appears through onPageStarted once the reload begins, not here.
        webView.reload();
      }
      return true;
    default: 
      return super.onOptionsItemSelected(paramMenuItem);
    }
  }
  
  protected void onPause()
  {
    super.onPause();
    // Pausing the WebView and stopping cookie sync here is mirrored by onResume, which resumes
    // both.
    callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((pendingGeoCallback != null) && (pendingGeoOrigin != null))
      {
        boolean granted;
        // An empty result array, which happens when the request is interrupted, counts as a
        // denial.
        if (grantResults.length > 0)
        {
          // Granted only if every requested permission was granted
          granted = true;
          for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
              granted = false;
              break;
            }
          }
        }
        else
        {
          granted = false;
        }
        // Passing false as the last argument keeps the WebView from remembering the answer, so the
        // origin is asked again next time. The pending fields are cleared so that a later result
        // is not delivered twice.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
        return;
      }
      // No pending prompt: fall through to the default handling
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
  
  protected void onResume()
  {
    super.onResume();
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }
  
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // The WebView state is saved too. onCreate restores it when no navigation extra is given.
    webView.saveState(paramBundle);
  }
  
  protected void onStart()
  {
    super.onStart();
  }
  
  protected void onStop()
  {
    super.onStop();
  }
  
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }
  
  private final class ChromeClient
    extends WebChromeClient
  {
    private ChromeClient() {}
    
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size, for example 10 MB when 5 MB is estimated. The totalQuota
      // is not taken into account.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }
    
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      if (geolocationEnabled)
      {
        // The origin is allowed at once only when both fine and coarse location are already
        // granted.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html66291.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html66291.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
        {
          callback.invoke(origin, true, false);
        }
        else
        {
          // The callback and origin are stored before any dialog or request, because the answer
          // comes back through onRequestPermissionsResult or the dialog listeners.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // A rationale dialog is shown if either permission calls for one. Otherwise the system
          // request goes out straight away.
          if ((ActivityCompat.shouldShowRequestPermissionRationale(Html66291.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Html66291.this, "android.permission.ACCESS_COARSE_LOCATION")))
          {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface dialog, int which)
              {
                // The negative button denies the origin. The positive button goes on to the
                // system permission request.
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE: 
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  return;
                case DialogInterface.BUTTON_POSITIVE: 
                  ActivityCompat.requestPermissions(Html66291.this, Html66291.locationPermissions, 1);
                  return;
                default: 
                  return;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
              public final void onCancel(DialogInterface dialog)
              {
                // Dismissing the dialog without a button, with back or a tap outside, denies the
                // origin the same way as the negative button.
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            // Both buttons share one click listener, which tells them apart by the which argument.
            new android.support.v7.app.AlertDialog.Builder(Html66291.this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
          }
          else
          {
            ActivityCompat.requestPermissions(Html66291.this, Html66291.locationPermissions, 1);
          }
        }
      }
      else
      {
        callback.invoke(origin, false, false);
      }
    }
  }
  
  private final class HtmlViewClient
    extends WebViewClient
  {
    /**
     * Holds the last URL handled, used by the about:blank branch to repeat or reload the previous
     * navigation.
     */
    String lastUrl = "";
    
    private HtmlViewClient() {}
    
    /**
     * Returns true when the app has dealt with the URL itself, so the WebView must not load it,
     * and false to let the WebView load it. The checks run in order, so an app link is caught
     * before any scheme test and the special schemes are caught before the openExternally branch.
     */
    private boolean handleUrl(WebView paramWebView, Uri paramUri)
    {
      String externalUrl = null;
      int replayLastUrl = 0;
      boolean handled = true;
      String scheme = paramUri.getScheme();
      String url = paramUri.toString();
      if (UriChecks.isAppLink(paramUri))
      {
        // If the launch fails, a toast names the URL in display form, and the URL is still
        // recorded.
        if (!IntentLauncher.launch(Html66291.this, paramUri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriChecks.toDisplayString(paramUri) }), Toast.LENGTH_SHORT).show();
        }
        lastUrl = paramUri.toString();
      }
      else if ("tel".equals(scheme))
      {
        // The dial action opens the dialer with the number filled in and does not place the call.
        Uri dialUri = IntentUriBuilder.build(paramUri, IntentUriBuilder.DEFAULT_FLAGS | 0x38);
        launchIntent("android.intent.action.DIAL", dialUri, R.string.dialer_not_available);
      }
      else if ("mailto".equals(scheme))
      {
        paramUri = IntentUriBuilder.build(paramUri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
        launchIntent("android.intent.action.VIEW", paramUri, R.string.no_email_clients_configured);
      }
      else if ("geo".equals(scheme))
      {
        paramUri = IntentUriBuilder.build(paramUri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
        launchIntent("android.intent.action.VIEW", paramUri, R.string.no_app_found_to_open_map_location);
      }
      else if ("market".equals(scheme))
      {
        paramUri = IntentUriBuilder.build(paramUri, IntentUriBuilder.MARKET_FLAGS | 0x38);
        launchIntent("android.intent.action.VIEW", paramUri, R.string.no_app_found_to_open_market_link);
      }
      else if ("vnd.youtube".equals(scheme))
      {
        paramUri = IntentUriBuilder.build(paramUri);
        launchIntent("android.intent.action.VIEW", paramUri, R.string.no_app_found_to_open_url);
      }
      else if (openExternally)
      {
        Uri externalUri = null;
        try
        {
          // Only non-internal URIs are sent out. Internal ones are recorded and left for the
          // WebView to load.
          if (!UriChecks.isInternal(paramUri))
          {
            externalUri = IntentUriBuilder.build(paramUri);
            externalUrl = externalUri.toString();
            try
            {
              IntentLauncher.openUrl(paramWebView.getContext(), externalUrl);
            }
            catch (ActivityNotFoundException e)
            {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = externalUrl;
          }
          else
          {
            lastUrl = url;
            handled = false;
          }
        }
        catch (Exception e)
        {
          // Any failure while building or opening the URI shows a toast, using the built external
          // URI when one exists and the original URI otherwise.
          if (UriChecks.isInternal(paramUri))
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriChecks.formatForDisplay(UriChecks.toDisplayString(paramUri)) }), Toast.LENGTH_SHORT).show();
            lastUrl = url;
          }
          else if (externalUri != null)
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriChecks.toDisplayString(externalUri) }), Toast.LENGTH_SHORT).show();
            lastUrl = externalUrl;
          }
          else
          {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriChecks.toDisplayString(paramUri) }), Toast.LENGTH_SHORT).show();
            lastUrl = url;
          }
        }
      }
      else if ("file:///android_asset/webkit/".equals(url))
      {
        // This exact asset URL is always left for the WebView to load.
        handled = false;
      }
      else if ("about:blank".equalsIgnoreCase(url))
      {
        // Re-handle the previous URL when it used one of the special schemes
        Uri lastUri = Uri.parse(lastUrl);
        // If the last URL used a listed scheme, it is handled again, so the previous intent is
        // relaunched. Otherwise the last URL is reloaded in the WebView, and true is returned in
        // both cases.
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          if (("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme))) {
            replayLastUrl = 1;
          }
        }
        if (replayLastUrl != 0) {
          handleUrl(paramWebView, lastUri);
        } else {
          paramWebView.loadUrl(lastUrl);
        }
      }
      else
      {
        // Ordinary URLs are recorded and loaded by the WebView.
        lastUrl = url;
        handled = false;
      }
      return handled;
    }
    
    private boolean launchIntent(String action, Uri paramUri, int messageId)
    {
      boolean launched = false;
      // The URL is recorded before the launch, so a failed launch is still remembered for the
      // about:blank replay.
      lastUrl = paramUri.toString();
      try
      {
        Intent intent = new Intent(action, paramUri);
        startActivity(intent);
        launched = true;
      }
      catch (Exception e)
      {
        // A messageId of 0 suppresses the toast. Any exception from startActivity means the result
        // is false.
        if (messageId != 0) {
          android.widget.Toast.makeText(Html66291.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }
      }
      return launched;
    }
    
    public final void onLoadResource(WebView paramWebView, String paramString) {}
    
    public final void onPageFinished(WebView paramWebView, String paramString)
    {
      pageLoading = false;
      if (refreshMenuItem != null) {
        // Clearing the action view brings back the plain refresh icon, and the cookies loaded by
        // the page are then flushed to storage.
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
      }
      CookieSyncManager.getInstance().sync();
    }
    
    public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
    {
      pageLoading = true;
      showRefreshIndicator();
    }
    
    public final void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2) {}
    
    public final WebResourceResponse shouldInterceptRequest(WebView paramWebView, String paramString)
    {
      return super.shouldInterceptRequest(paramWebView, paramString);
    }
    
    /**
     * This WebResourceRequest overload is used from API 24. The String overload below serves older
     * versions, and both go through handleUrl.
     */
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView paramWebView, WebResourceRequest paramWebResourceRequest)
    {
      return handleUrl(paramWebView, paramWebResourceRequest.getUrl());
    }
    
    public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
    {
      boolean bool;
      // A null or empty URL is recorded as the last URL and swallowed by returning true, so
      // nothing loads.
      if ((paramString != null) && (!paramString.equals("")))
      {
        bool = handleUrl(paramWebView, Uri.parse(paramString));
      }
      else
      {
        lastUrl = paramString;
        bool = true;
      }
      return bool;
    }
  }
}
