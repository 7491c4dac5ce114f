/*
 * Shows one WebView screen and decides, for each link, whether the WebView loads it or another app
 * opens it. The start page comes from a navigation extra naming a bundled asset page, else from
 * saved state, else from a configured URL string. UrlLoadingClient sends tel, mailto, geo, market
 * and vnd.youtube links, app links, and (when openExternalLinks is set) non-internal URLs to other
 * apps through intents, and keeps the last target in lastUrl so that an about:blank load can
 * replay it. GeolocationChromeClient keeps a location prompt's callback and origin in fields until
 * the user answers in a dialog or in onRequestPermissionsResult.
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

public class Website434427 extends AndromoActivity {
  /**
   * Static and shared by every instance; it is used only to answer isParentReachable.
   */
  private static ParentChecker navigationHelper = new ParentChecker();

  WebView webView;
  /**
   * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
   */
  MenuItem refreshMenuItem;

  int pendingIndex = -1;
  private int previousIndex = -1;

  /**
   * When true, handleUrl gives non-internal URLs to outside apps instead of the WebView, but only
   * after the fixed-scheme checks have missed.
   */
  private boolean openExternalLinks = false;

  /**
   * Set by onPageStarted and cleared by onPageFinished, so that a menu created while a page is
   * still loading can show the spinner at once.
   */
  private boolean loading = false;

  /**
   * Controls both the WebView geolocation setting in onCreate and whether prompts can be granted
   * at all. While it is false, every prompt is answered with a denial.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives the four zoom and viewport settings in onCreate together.
   */
  private boolean zoomEnabled = true;

  /**
   * Both permissions are requested together under request code 1, which onRequestPermissionsResult
   * matches.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  /**
   * The permission answer comes back asynchronously, so the WebView callback and its origin are
   * kept here until a result arrives.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;


  /**
   * Answers page location requests against the app's runtime location permissions, and raises the
   * web database quota when a page asks.
   */
  private final class GeolocationChromeClient extends WebChromeClient {
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        if ((ContextCompat.checkSelfPermission(Website434427.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
          PackageManager.PERMISSION_GRANTED)
         &&
            (ContextCompat.checkSelfPermission(Website434427.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
          PackageManager.PERMISSION_GRANTED)) {
          // Both permissions are already granted, so the page is allowed straight away. The false
          // third argument means the WebView does not retain the decision and will ask again on
          // later requests.
          callback.invoke(origin, true, false);
        } else {
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // If the system says a rationale should be shown for either permission, a yes/no dialog
          // explains the request first. Otherwise the permissions are requested directly.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Website434427.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Website434427.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Website434427.this, locationPermissions, 1);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  // Answering no denies the pending request without asking the system for
                  // permissions.
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  break;

                default:
                  break;
                }
              }
            };
            // Dismissing the dialog counts as a denial, so the WebView's prompt does not stay
            // unanswered.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Website434427.this)
              .setMessage(message)
              .setPositiveButton(android.R.string.yes, listener)
              .setNegativeButton(android.R.string.no, listener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
          } else {
            ActivityCompat.requestPermissions(Website434427.this, locationPermissions, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
      // Grants twice the estimated size, for example 5 MB requested gives a 10 MB quota.
      updater.updateQuota(estimatedSize * 2);
    }
  }

  /**
   * Routes each navigation: it returns true when the app handled the URL itself and false when the
   * WebView should load it.
   */
  private final class UrlLoadingClient extends WebViewClient {
    /**
     * Holds the last URL routed or attempted; the about:blank branch replays it.
     */
    String lastUrl = "";

    /**
     * lastUrl is set before the launch, so it is recorded even when the launch fails. Any
     * exception shows failureMessage as a toast unless it is 0, and the method then returns false.
     * Callers in handleUrl ignore the result.
     */
    private boolean startIntentActivity(String intentAction, Uri intentUri, int failureMessage) {
      lastUrl = intentUri.toString();
      try {
        Intent intent = new Intent(intentAction, intentUri);
        Website434427.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        if (failureMessage != 0) {
          Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
        }
      }

      return false;
    }

    /**
     * The branches are tested in order, so app links and the fixed schemes win over
     * openExternalLinks. Every branch that launches something leaves handled true, so the WebView
     * never tries to load such a link itself, even when no app accepted it.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      boolean handled = true;

      String scheme = uri.getScheme();
      String specific = uri.toString();

      // A failed launch only shows a toast; the link still counts as handled.
      if (UriChecks.isAppLink(uri)) {
        boolean launchedApp = IntentLauncher.launch(Website434427.this, uri);
        if (!launchedApp) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();

      } else if ("tel".equals(scheme)) {
        // Each scheme is rebuilt by IntentUriBuilder with its own flag set before the matching
        // intent action is fired.
        uri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38);
        startIntentActivity(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
      } else if ("mailto".equals(scheme)) {
        uri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
        startIntentActivity(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
      } else if ("geo".equals(scheme)) {
        uri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
        startIntentActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
      } else if ("market".equals(scheme)) {
        uri = IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38);
        startIntentActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
      } else if ("vnd.youtube".equals(scheme)) {
        uri = IntentUriBuilder.build(uri);
        startIntentActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
      } else if (openExternalLinks) {
        Uri externalUri = null;
        String externalUrl = null;
        try {
          // Internal URLs fall through to the WebView (handled becomes false); any other URL goes
          // to an outside app.
          if (!UriChecks.isInternal(uri)) {
            externalUri = IntentUriBuilder.build(uri);
            externalUrl = externalUri.toString();

            try {
              IntentLauncher.openUrl(view.getContext(), externalUrl);

            } catch (ActivityNotFoundException ex) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = externalUrl;

          } else {
            lastUrl = specific;
            handled = false;
          }
        } catch (Exception e) {
          if (UriChecks.isInternal(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = specific;
          } else if (externalUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
            lastUrl = externalUrl;
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = specific;
          }
        }

      } else if ("file:///android_asset/webkit/".equals(specific)) {
        handled = false;

      } else if ("about:blank".equalsIgnoreCase(specific)) {
        uri = Uri.parse(lastUrl);
        boolean handledRemembered = false;
        if (uri != null) {
          scheme = uri.getScheme();
          handledRemembered =
              "andromo".equals(scheme) ||
                  "tel".equals(scheme) ||
                  "mailto".equals(scheme) ||
                  "geo".equals(scheme) ||
                  "market".equals(scheme) ||
                  "vnd.youtube".equals(scheme);
        }
        if (handledRemembered) {
          // Attempt to handle the URL again
          handleUrl(view, uri);
        } else {
          // Load the remembered URL in the native webview
          view.loadUrl(lastUrl);
        }

      } else {
        // Any other URL is loaded by the WebView and becomes the new lastUrl.
        lastUrl = specific;
        handled = false;
      }

      return handled;
    }

    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
      // The request-based overload (API 24) and the string overload both end in handleUrl.
      return handleUrl(view, request.getUrl());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is swallowed: it counts as handled, so nothing loads, and lastUrl
      // takes that value.
      boolean handled = false;
      if (url != null && !url.equals("")) {
        Uri uri = Uri.parse(url);
        handled = handleUrl(view, uri);
      } else {
        lastUrl = url;
        handled = true;
      }
      return handled;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The flag is set before the spinner is shown, so a menu built later can still find out that
      // a load is under way.
      loading = true;
      showLoadingState();
    }

    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshMenuItem != null) {
        // Removing the action view brings back the plain refresh icon in place of the progress
        // layout.
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
      }
      // Cookies are synced to storage after each finished page.
      CookieSyncManager.getInstance().sync();
    }
  }

  /**
   * Calls a public no-argument WebView method by name through reflection. It does nothing when
   * webView is null, and a missing or failing method is ignored. onPause and onResume use it to
   * pass the lifecycle on to the WebView.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(name);
        method.invoke(webView);

      } catch (NoSuchMethodException nsme) {
      } catch (IllegalAccessException iae) {
      } catch (InvocationTargetException ite) {
      }
    }
  }

  /**
   * Swaps the refresh icon for a progress layout; it does nothing until the menu exists.
   */
  protected final void showLoadingState() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website434427_activity_title);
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
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Website434427_activity_title);

    // The cookie sync manager is created here, before onPageFinished, onPause and onResume call
    // getInstance on it.
    CookieSyncManager.createInstance(this);

    // Load a web page
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new GeolocationChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new UrlLoadingClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookies are set only on Lollipop and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // The on-screen zoom buttons stay hidden, while pinch zoom follows zoomEnabled.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // A download is first offered to an app that can view its URL and MIME type. If none exists,
    // the URL is handed to IntentLauncher.openUrl.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                  long contentLength) {
        final Intent intent = new Intent("android.intent.action.VIEW");
        final Uri uri = Uri.parse(url);
        intent.setDataAndType(uri, mimetype);
        try {
          Website434427.this.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
          IntentLauncher.openUrl(webView.getContext(), url);
        }
      }
    });

    // Obtain URL from intent attributes, if available
    String url = "";
    // The source URL is chosen in priority order: navigation extra, then saved state, then the
    // configured start URL.
    final Intent intent = getIntent();
    if (intent != null) {
      url = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
    }
    if (url != null && !url.equals("")) {
      // The extra is appended to the asset prefix with no separator added, so it must bring its
      // own leading slash. For example, an extra of "/a.html" becomes the prefix followed by
      // "/a.html".
      url = "file:///android_asset/Website434427" + url;
      webView.loadUrl(url);

    } else if (savedInstanceState != null) {
      // Saved WebView history is restored only when no navigation extra was given, so an extra
      // overrides it.
      webView.restoreState(savedInstanceState);

    } else {
      url = getString(R.string.Website434427_webview_content);
      webView.loadUrl(url);
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshMenuItem = menu.findItem(R.id.refresh);
    // If a page began loading before the menu existed, the spinner is applied now.
    if (loading) {
      showLoadingState();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key steps back through WebView history first and leaves the screen only when there
    // is no history left.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    // Refresh is always reported as handled, even when there is no WebView to reload.
    case R.id.refresh:
      handled = true;
      if (webView != null) {
        webView.reload();
      }
      break;
    default:
      handled = super.onOptionsItemSelected(item);
      break;
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the WebView and stops cookie syncing; onResume reverses both in the opposite order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
    case 1:
      // Request code 1 is consumed only while a geolocation callback is pending. Otherwise the
      // result is passed to super.
      if (pendingGeoCallback != null && pendingGeoOrigin != null) {
        boolean allGranted = false;
        // Empty results, as when the request is interrupted, count as a denial. Location is
        // granted only if every entry was granted, so one denied permission out of two denies it.
        if ((grantResults.length > 0)) {
          allGranted = true;
          for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
              allGranted = false;
              break;
            }
          }
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
        // The pending fields are cleared so that a later result cannot reuse a callback that has
        // already been answered.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
        return;
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
    // Saves the WebView state; onCreate restores it when no navigation extra is present.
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
}
