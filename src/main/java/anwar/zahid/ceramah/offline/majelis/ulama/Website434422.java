/*
 * Shows a web page in a WebView inside a toolbar activity: a page from the bundled asset folder
 * named by an intent extra, history restored after the activity is recreated, or the URL in a
 * string resource. onCreate configures the view and installs two helper clients. UrlWebViewClient
 * decides for each navigation whether the WebView loads the URL or hands it to another app by
 * scheme, and GeoChromeClient answers location prompts from pages. The page start and finish
 * callbacks toggle pageLoading and the refresh item's progress view, which onCreateOptionsMenu
 * also reads because the menu may be built after loading has started. A location prompt is held in
 * geolocationCallback and geolocationOrigin until onRequestPermissionsResult answers it under
 * request code 1.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Website434422 extends AndromoActivity {

    /*
    	Location permissions
    */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /*
    	HTML viewer
    */
    WebView webView;


    /*
    	Menu items
    */
    MenuItem refreshItem;


    /*
    	Navigation control
    */
    int placeholderIndex = -1;
    private int pendingIndex = -1;
    private boolean openUnknownSchemesExternally = false;		// If URI scheme is unknown, open externally?
    private boolean pageLoading = false;		// Set when page is loading


    /*
    	Settings
    */
    private boolean geolocationEnabled = false;		// Enable access to device location (GPS, etc)
    private boolean zoomEnabled = true;		// Enable webView built-in zoom buttons and pinch to zoom
    /**
     * Callback of a location prompt that is waiting on the Android permission dialog.
     * GeoChromeClient sets it together with geolocationOrigin, and onRequestPermissionsResult
     * clears both after answering.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434422_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Swaps the refresh action for a progress layout while a page loads, and onPageFinished clears
     * it again. It does nothing before the menu exists, which is why onCreateOptionsMenu repeats
     * the call when pageLoading is already set.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }


    /**
     * Calls a public no-argument WebView method by name through reflection. If the method is
     * absent or throws, the exception is caught and nothing happens. Calls made before webView is
     * set are skipped.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method method2 = WebView.class.getMethod(method);
                method2.invoke(webView);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Website434422_activity_title);


        /*
        	Create HTML viewer
        */
        CookieSyncManager.createInstance(this);
        // The CookieSyncManager created just above is fetched again with getInstance in onResume,
        // onPause and onPageFinished, so it must exist before any of those run.
        webView = (WebView) findViewById(R.id.webView1);


        /*
        	Configure webView
        */
        webView.setWebChromeClient(new GeoChromeClient());
        // Location support in the WebView is switched on only when geolocationEnabled is set;
        // GeoChromeClient checks the same flag before asking Android for permission.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");		// App's internal databases directory
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from API 21, hence the
        // version guard.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);        // Enable plugins on API 8 and later
        // The four zoom settings all follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden even when zoom is on, so only pinch zoom remains.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);


        /*
        	Configure file downloads
        */
        webView.setDownloadListener(new DownloadListener() {
            // A download is offered to any app that can view this URL with its MIME type; if no
            // such app exists, the URL goes to IntentLauncher.openUrl instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });


        /*
        	Navigate
        */
        String navigation_page = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigation_page = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }
        // A null or empty extra falls back to restoring the saved back-forward history after
        // recreation, or else to loading the URL from the content string resource.
        if (navigation_page == null || navigation_page.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website434422_webview_content));
            }
        } else {
            navigation_page = "file:///android_asset/Website434422" + navigation_page;
            webView.loadUrl(navigation_page);
        }


        /*
        	Load ad
        */
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept in a field so the page start and finish callbacks can change its action view later.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            updateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back walks the WebView history first. Only when there is nothing to go back to does the
        // key reach the activity, which can then close it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                /*
                 * Reload page
                 */
                if (webView != null)
                    webView.reload();
                // The refresh item counts as handled even when webView is null.
                handled = true;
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
        // Mirrors onResume: the WebView is paused through the reflective call and cookie syncing
        // stops until the activity resumes.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request code GeoChromeClient passes to requestPermissions.
            case 1:
                /*
                	Request granted/denied for Geolocation API
                */
                if (geolocationCallback != null && geolocationOrigin != null) {
                    boolean allow = false;
                    // Access is granted only when the result array is non-empty and every entry is
                    // granted; an empty array counts as a denial. For example, results of granted
                    // and denied give false.
                    if (grantResults.length > 0) {
                        allow = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allow = false;
                                break;
                            }
                        }
                    }
                    // The final false means the page's permission decision is not retained for
                    // later prompts.
                    geolocationCallback.invoke(geolocationOrigin, allow, false);
                    // Clearing both fields keeps a later result from answering the same prompt a
                    // second time.
                    geolocationCallback = null;
                    geolocationOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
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
        // Writes the WebView's back-forward history into the bundle that onCreate later passes to
        // restoreState.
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


    /**
     * Routes every navigation. The shouldOverrideUrlLoading overloads return true when this client
     * dealt with the URL itself and false to let the WebView load it.
     */
    private final class UrlWebViewClient extends WebViewClient {
        /**
         * The most recent URL handled or let through; the about:blank branch uses it to repeat the
         * last navigation.
         */
        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URI. The branches are tried in order:
         * app links; then tel, mailto, geo, market and vnd.youtube, each sent to an external
         * activity; then the unknown-scheme option; then the webkit asset and about:blank special
         * cases. Any other URL is recorded and loaded in place.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            /*
             * Process URL intent
             */
            boolean handled = true;
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            // An app link stays handled even when launching fails; the user only sees a toast
            // naming the URI.
            if (UriChecks.isAppLink(uri)) {
                /*
                 * Andromo URI
                 */
                if (IntentLauncher.launch(Website434422.this, uri)) {
                } else {
                    // The intent request for another activity failed to start.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Each scheme branch from here through vnd.youtube leaves handled true even if no
                // app accepts the intent, so the WebView never loads these schemes itself; in that
                // case startIntent shows the given error toast instead.
                startIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (openUnknownSchemesExternally) {
                /*
                 * Open unrecognised URI externally
                 */
                Uri uri2 = null;
                // With the option set, internal URIs are still loaded by the WebView, while all
                // others are rebuilt and opened in another app; a missing app only produces a
                // toast.
                try {
                    if (UriChecks.isInternal(uri)) {
                        lastUrl = urlString;		// Let the WebView load it
                        handled = false;
                    } else {
                        uri2 = IntentUriBuilder.build(uri);
                        String urlString2 = uri2.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), urlString2);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = urlString2;
                    }
                } catch (Exception e) {
                    // The catch works out how far the attempt got. An internal URI is named as it
                    // is. A non-null uri2 means building succeeded and opening failed, so the
                    // rebuilt URI is named. Otherwise building itself failed.
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;		// Intent start failed
                    } else if (uri2 != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri2)), Toast.LENGTH_SHORT).show();
                        lastUrl = uri2.toString();		// Intent start failed
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;		// Intent start failed
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                /*
                 * Let the WebView load it
                 */
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                /*
                 * Instead of the blank page, re-handle lastUrl if it was an intent, else reload it
                 */
                Uri uri2 = Uri.parse(lastUrl);
                boolean hasIntent = false;
                if (uri2 != null) {
                    String scheme2 = uri2.getScheme();
                    // Only these schemes count as intents here. For example, a last URL of tel:123
                    // is dialled again, while an ordinary https URL is reloaded in the WebView;
                    // either way handled stays true, so the blank page is not shown.
                    hasIntent = ("andromo".equals(scheme2) || ("tel".equals(scheme2))
                            || ("mailto".equals(scheme2))
                            || ("geo".equals(scheme2))
                            || ("market".equals(scheme2))
                            || ("vnd.youtube".equals(scheme2)));
                }
                if (hasIntent) {
                    // The recursive call re-runs the matching scheme branch, which sets lastUrl
                    // again.
                    handleUrl(view, uri2);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any remaining URL, such as a normal http page, is remembered and left for the
                // WebView to load.
                lastUrl = urlString;
                handled = false;
            }
            return handled;
        }


        /**
         * Records the URI as lastUrl before trying, so the about:blank branch can repeat it.
         * Returns whether an activity started, and shows the toast only when the resource id is
         * nonzero.
         */
        private boolean startIntent(String action, Uri uri, int noAppErrorResourceId) {
            boolean handled = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                handled = true;
            } catch (Exception e) {
                if (noAppErrorResourceId != 0)
                    Toast.makeText(getApplicationContext(), noAppErrorResourceId, Toast.LENGTH_SHORT).show();
            }
            return handled;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }


        @Override
        public void onPageFinished(WebView webview, String url) {
            // Clears the progress view so the plain refresh button returns, then flushes cookies
            // to storage.
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            CookieSyncManager.getInstance().sync();
        }


        @Override
        public void onPageStarted(WebView webview, String url, Bitmap favicon) {
            // Marks loading before the menu may exist, so onCreateOptionsMenu can still show the
            // progress view.
            pageLoading = true;
            updateRefreshItem();
        }


        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest resourceRequest) {
            // From API 24 the WebView calls this request-based form; both overloads end in
            // handleUrl.
            return handleUrl(view, resourceRequest.getUrl());
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed and recorded as lastUrl, so the WebView loads
            // nothing.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;		// Do nothing
            }
            return handleUrl(view, Uri.parse(url));
        }
    }


    /**
     * Answers storage quota and location requests raised by pages.
     */
    private final class GeoChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request is granted at twice the page's estimate; for example, an
            // estimated size of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Either check for permissions and call the callback if already granted or ask Android for access.
                if (ContextCompat.checkSelfPermission(Website434422.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website434422.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Android permissions are set.  Just call the callback and tell the website that access is granted.
                    callback.invoke(origin, true, false);
                } else {
                    // Remember the request, then show a rationale if needed before asking for the permissions
                    geolocationCallback = callback;
                    // Storing the callback and origin lets onRequestPermissionsResult answer the
                    // page once Android replies.
                    geolocationOrigin = origin;
                    // A rationale dialog is shown first when Android says one is due for either
                    // permission. Yes requests both permissions with code 1, while No or
                    // cancelling denies the page at once without asking Android.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434422.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website434422.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website434422.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                }
                            }

                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };
                        // The dialog uses the platform's yes and no labels, and its message comes
                        // from a string resource.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website434422.this);
                        builder.setMessage(getString(R.string.location_permission_request));
                        builder.setPositiveButton(android.R.string.yes, clickListener);
                        builder.setNegativeButton(android.R.string.no, clickListener);
                        builder.setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        // When no rationale is due, the system permission dialog is requested
                        // directly with the same code 1.
                        ActivityCompat.requestPermissions(Website434422.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is not enabled.  Tell the website that access is denied and don't bother the user with a prompt.
                callback.invoke(origin, false, false);
            }
        }

    }


}
