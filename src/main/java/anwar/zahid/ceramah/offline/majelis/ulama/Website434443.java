/*
 * Hosts one WebView screen. It loads a bundled asset page named by the launching intent, or
 * restores saved WebView state, or loads a URL from string resources. ExternalLinkWebViewClient
 * handles link clicks: it sends app links and tel, mailto, geo, market and vnd.youtube links to
 * other apps through intents. It also reports page start and finish, so the refresh menu item
 * shows a progress view while pageLoading is true. GeolocationChromeClient answers page location
 * requests: it parks the callback and origin in fields while runtime permissions are requested
 * with code 1, and onRequestPermissionsResult settles them. Pause and resume are forwarded to the
 * WebView, and cookie syncing is started or stopped with them.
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

public class Website434443 extends AndromoActivity {

    WebView webView;
    MenuItem refreshMenuItem;
    int lastErrorCode = -1;
    /**
     * Both permissions are requested together. A location prompt is granted without asking only
     * when both are already held, and onRequestPermissionsResult grants only when every returned
     * result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static AndromoActivity.ParentChecker permissionHelper = new AndromoActivity.ParentChecker();

    private int pendingRequestId = -1;
    /**
     * When true, handleUrl opens non-internal links outside the WebView. As initialized to false,
     * those links load in the view, and the about:blank recovery branch further down can be
     * reached.
     */
    private boolean openExternalLinks = false;
    private boolean pageLoading = false;

    /**
     * As initialized to false, onCreate never turns on WebView geolocation, and
     * GeolocationChromeClient denies every origin without asking for permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate, so one flag turns pinch zoom
     * and overview layout on or off as a group.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Set only while a location prompt waits for the runtime permission answer.
     * onRequestPermissionsResult clears both fields after invoking the callback.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds public methods, inherited ones included. If the method is
                // missing, the NoSuchMethodException is caught below and the call becomes a no-op.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
            }
        }
    }

    /**
     * Swaps the refresh icon for the progress layout. onPageFinished undoes this by setting a null
     * action view. The null check covers page loads that start before the options menu exists.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434443_activity_title);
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
        return permissionHelper.isReachable(this, "material");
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

        
        setToolbarTitle(R.string.Website434443_activity_title);
    
        // createInstance must run before CookieSyncManager.getInstance is used in onResume,
        // onPause and onPageFinished, because getInstance throws IllegalStateException when no
        // instance exists.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeolocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ExternalLinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package p gives /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie acceptance exist only from Lollipop, so older
        // platforms skip both settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available through the built-in controls, while the on-screen zoom
        // buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads hand the URL and MIME type to any app that views that type. If none exists,
        // the URL goes to IntentLauncher.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDispositionUnused, String mimetype, long contentLength) {
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException anfe) {
                    // Failed to find an on-device handler. Try opening link in external browser at least
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            String pageUrl = "file:///android_asset/Website434443" + pageName;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website434443_webview_content));
        }
        
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can swap its action view later. If a page is already loading when
        // the menu is built, the progress view is shown at once.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back steps through WebView history first. Only when there is no history does the base
        // class get the key, as it does for every other key.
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
            if (webView != null) {
                // Reloading fires onPageStarted, which turns the refresh item into the progress
                // view until the page finishes.
                webView.reload();
            }
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, then stops cookie syncing. onResume reverses both
        // in the opposite order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Code 1 matches the requestPermissions calls in GeolocationChromeClient.
        case 1:
            if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                // An empty grantResults array leaves this false, so the origin is denied. Example:
                // results {GRANTED, DENIED} set true, then false at the second entry, where the
                // loop stops.
                boolean allPermissionsGranted = false;
                if (grantResults.length > 0) {
                    allPermissionsGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allPermissionsGranted = false;
                            break;
                        }
                    }
                }
                // The third argument is false, so the decision is not retained and a later request
                // from the same origin prompts again.
                pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
                // Clearing both fields means a later result for code 1, with nothing pending,
                // falls through to the base handling.
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                break;
            }
            // no pending geolocation request: fall through to the default handling
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Writes the WebView history into the bundle. onCreate restores it only when no asset page
        // extra is present.
        webView.saveState(savedState);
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
        // onCreate looks up the webView1 and contentAdLayout ids, so this layout needs to supply
        // both.
        setContentView(R.layout.webview_main);
    }




    /**
     * lastUrl holds the most recent URL this client consumed or let through, so that an
     * about:blank load can be turned back into that URL.
     */
    private final class ExternalLinkWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URI as lastUrl before launching, so about:blank recovery can re-dispatch it.
         * Any exception from startActivity gives a toast, unless the message id is 0, and a false
         * result. The callers here ignore the result.
         */
        private boolean launchIntent(String intentAction, Uri uri, int failureMessageId) {
            boolean intentSuccess = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                intentSuccess = true;
            } catch (Exception ex) {
                if (failureMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return intentSuccess;
        }


        /**
         * Returns true when the link is consumed and the WebView must not load it, or false to let
         * the WebView load it. Tests run in order: app links, then the special schemes, then
         * external-link mode, then the asset root, then about:blank, then the default.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean handled = false;
            
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                if (IntentLauncher.launch(Website434443.this, uri)) {
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                handled = true;
            } else if ("tel".equals(scheme)) {
                // Each special-scheme branch rebuilds the URI through IntentUriBuilder.build with
                // its flag set. It marks the link handled even if no app accepted it, so the
                // WebView never tries to load a non-web scheme.
                uri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38);
                launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                handled = true;
            } else if ("mailto".equals(scheme)) {
                uri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                handled = true;
            } else if ("geo".equals(scheme)) {
                uri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                handled = true;
            } else if ("market".equals(scheme)) {
                uri = IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                handled = true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = IntentUriBuilder.build(uri);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                handled = true;
            } else if (openExternalLinks) {									// open links outside the web view unless they belong in it
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (!UriChecks.isInternal(uri)) {
                        externalUri = IntentUriBuilder.build(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = externalUrl;
                        handled = true;
                    } else {
                        lastUrl = url;
                        handled = false;
                    }
                } catch (Exception ex) {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    handled = true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(url)) { // if about:blank is the url, try to load the previous url
                uri = Uri.parse(lastUrl);
                boolean isCustomReceiverLink = false;
                if (uri != null) {
                    scheme = uri.getScheme();
                    isCustomReceiverLink = ("andromo".equals(scheme)) || ("tel".equals(scheme)) || ("mailto".equals(scheme)) || ("geo".equals(scheme)) || ("market".equals(scheme)) || ("vnd.youtube".equals(scheme));
                }
                if (isCustomReceiverLink) {
                    handleUrl(view, uri); // handle the url
                } else {
                    view.loadUrl(lastUrl); // load the url
                }
                handled = true;
            } else {
                lastUrl = url;
                handled = false;
            }
            return handled;
        }


        @Override
        public void onLoadResource(WebView view, String url) {
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and the progress view, then flushes cookies to storage with
            // sync.
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before updating the item, so a menu created mid-load also shows
            // progress through onCreateOptionsMenu.
            pageLoading = true;
            updateRefreshItem();
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        /**
         * The API 24 overload receives the Uri directly. Older platforms call the String overload
         * below, which parses first.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            Uri uri = null;
            // A null or empty URL is consumed, so nothing loads, and lastUrl takes that value.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                handled = true;
            } else {
                uri = Uri.parse(url);
                handled = handleUrl(view, uri);
            }
            return handled;
        }

    }

    
    /**
     * Provide an implementation for chrome client callbacks that alter the web view behavior
     */
    private final class GeolocationChromeClient extends WebChromeClient {
        
        
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. Example: an estimate of 5,000,000 bytes sets the
            // quota to 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                boolean haveLocationPermission = false;
                if ((ContextCompat.checkSelfPermission(Website434443.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website434443.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    haveLocationPermission = true;
                }
                if (haveLocationPermission) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    boolean displayRationale = false;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434443.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        displayRationale = true;
                    }
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434443.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        displayRationale = true;
                    }
                    if (displayRationale) {
                        String message = getString(R.string.location_permission_request);

                        // No denies through the parked callback, and Yes starts the permission
                        // request. The cancel listener below also denies, covering back presses or
                        // taps outside the dialog.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website434443.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                }
                            }
                        };
                        
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        
                        new android.support.v7.app.AlertDialog.Builder(Website434443.this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website434443.this, LOCATION_PERMISSIONS, 1);
                    }
                }
                
            } else {
                // With geolocation turned off, each origin is denied at once and nothing is
                // parked.
                callback.invoke(origin, false, false);
            }
        }
    }
    
    
}
