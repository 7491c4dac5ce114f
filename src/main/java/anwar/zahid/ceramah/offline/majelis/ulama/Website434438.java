/*
 * Shows one web page in an embedded WebView inside a toolbar activity. The page is a bundled asset
 * named by an intent extra, else the saved WebView state, else a configured URL. PageWebViewClient
 * sends each link through handleUrl, which passes app links and special schemes to other apps by
 * intent and keeps ordinary pages in the view, recording lastUrl so a blank page can return to it.
 * PageChromeClient grows storage quota and runs geolocation prompts, parking the callback in
 * pendingCallback and pendingOrigin until onRequestPermissionsResult answers it. Lifecycle methods
 * pause and resume the WebView and cookie syncing, and the refresh menu item shows progress while
 * loading is true.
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

public class Website434438 extends AndromoActivity {
	WebView webView;
    MenuItem refreshItem;
    int requestCode = -1;
    private int pendingCode = -1;
    /**
     * When true, handleUrl opens every link that UriChecks does not treat as internal in another
     * app instead of the WebView; it starts false.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built while a page is still loading shows the progress view at once.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the permission workflow in
     * PageChromeClient; while it is false, every page request for location is denied immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The geolocation callback and its origin are held here between the permission request and
     * onRequestPermissionsResult, which invokes and then clears them.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);

        setToolbarTitle(R.string.Website434438_activity_title);

        
        // The sync manager has to exist before the CookieSyncManager.getInstance calls made in
        // onPageFinished, onPause and onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        
        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content compatibility mode and third-party cookies are only available from API 21,
        // so older devices skip both settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // With overview mode and a wide viewport, pages are first shown zoomed out to fit the
        // screen width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads off to an app that can view them
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is offered to any app that can view the URL with its MIME type; if
                // none can, IntentLauncher.openUrl is tried with the bare URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch  (ActivityNotFoundException ex) {
                    // This exception will occur when android cannot handle a URI.
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Handle cases passing a page to load via the intent
        String pageAsset = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which is why the check below
            // tests for null as well as the empty string.
            pageAsset = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        if (pageAsset != null && !pageAsset.equals("")) {
            String path = "file:///android_asset/" + "Website434438" + pageAsset;
            webView.loadUrl(path);
        } else {
            // A non-null bundle means the activity is being recreated, so the history saved by
            // onSaveInstanceState is restored instead of reloading the start URL.
            if (b != null) {
                webView.restoreState(b);
            } else {
                webView.loadUrl(getString(R.string.Website434438_webview_content));
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is placed in the content ad layout that sits alongside the WebView.
        AdLoader.loadAd(Website434438.this, adLayout, AdConfig.AdPlacement.CONTENT);
        
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the fixed key "material".
        return helper.isReachable(this, "material");
    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();


	@Override
	public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
	
	@Override
	protected void setContentView() {
		// This layout supplies the webView1 and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.webview_main);
	}
	
    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434438_activity_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The WebView's history and state also go into the bundle. onCreate restores them when no
        // page asset is passed.
        webView.saveState(outState);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			// Back steps through the WebView's history first and only leaves the activity once
			// there is nothing to go back to.
			webView.goBack();
			return true;
		}

        // If it wasn't the Back key or there's no web page history, bubble up to the default system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Swaps the refresh item's action view for a progress layout; before the menu exists
     * refreshItem is null and nothing happens, and onPageFinished removes the progress view again.
     */
    protected final void showRefreshItem() {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }


    /**
     * Handles storage quota and geolocation prompts for pages shown in the WebView.
     */
    private final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Double the current estimate
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The final false tells the WebView not to remember the answer, so the page is
                // asked again next time.
                callback.invoke(origin, false, false);
            } else {

                // Check the current permission to determine workflow
                final int permissionFine = android.support.v4.content.ContextCompat.checkSelfPermission(Website434438.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                final int permissionCoarse = android.support.v4.content.ContextCompat.checkSelfPermission(Website434438.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

                // Both permissions must already be granted; if only coarse location is granted,
                // the code falls to the request path below.
                if (permissionFine == PackageManager.PERMISSION_GRANTED && permissionCoarse == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Pass this callback off to be used once the permission is granted
                    pendingCallback = callback;
                    pendingOrigin = origin;

                    // Show a rationale first if needed, otherwise request the permission directly
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434438.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website434438.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the case that
                                        // onRequestPermissionsResult answers using the pending
                                        // callback.
                                        ActivityCompat.requestPermissions(Website434438.this, Website434438.LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining in the dialog answers the page with a denial
                                        // and shows no system permission prompt.
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Cancelling the dialog denies the location request
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button also answers the
                                // page with a denial.
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website434438.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.yes, listener)
                                .setNegativeButton(android.R.string.no, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // No rationale is needed, so the system prompt is shown directly; its
                        // result arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website434438.this, Website434438.LOCATION_PERMISSIONS, 1);
                    }
                }
            }
        }

    }

    /**
     * Fine location comes first, then coarse; grantResults in onRequestPermissionsResult follow
     * this same order.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Handles the result of the location permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 1, the location request, is handled here, and only while a
            // callback is pending.
            case 1: {
                if (pendingCallback != null && pendingOrigin != null) {
                    boolean granted = true;
                    // Location is granted only if every result is granted: results of granted and
                    // denied give false, and an empty array, as from an interrupted request, also
                    // counts as denied.
                    if (grantResults.length > 0) {
                        for (int r : grantResults) {
                            if (r != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    pendingCallback.invoke(pendingOrigin, granted, false);
                    // Clearing both fields means a later result with no new prompt goes to the
                    // superclass instead.
                    pendingCallback = null;
                    pendingOrigin = null;
                    return;
                }
                // Without a pending request, fall through to the default handling
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Decides for each navigation whether the WebView loads the URL itself or another app handles
     * it.
     */
    private final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL handled or loaded; the about:blank branch of handleUrl uses it to
         * re-dispatch or reload the previous link.
         */
        String lastUrl = "";
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is claimed (true) so the WebView loads nothing, and it is
            // recorded as lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * From API 24 the WebView calls this overload; it takes the same route through handleUrl.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Hands deep links and tel, mailto, geo, market and vnd.youtube links to other apps.
         * @return true if the WebView must not load the URL itself
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Branches are tried in order: app link, then the tel, mailto, geo, market and
            // vnd.youtube schemes, then openExternally, the webkit asset page, about:blank, and
            // finally ordinary loading in the view.
            boolean overridden = false;
            String scheme = uri.getScheme();

            String originalUriString = uri.toString();
            String overrideUriString = null;

            // An app link is always claimed, whether or not an app opened it; a failure only shows
            // a toast.
            if (UriChecks.isAppLink(uri)) {
                overridden = true;

                boolean handled = IntentLauncher.launch(Website434438.this, uri);

                if (!handled) {
                    // Inform user of failure to open the link
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

            } else if ("tel".equals(scheme)) {
                // Handle the case that the user clicked on a link having the "tel" scheme
                launchIntent(Intent.ACTION_DIAL,
                        IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38),
                        R.string.dialer_not_available);

                // Each scheme branch claims the URL even if launchIntent could not start an app,
                // so the WebView never tries to load these schemes.
                overridden = true;

            } else if ("mailto".equals(scheme)) {
                // Handle the case that the user clicked on a link having the "mailto" scheme
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
                        R.string.no_email_clients_configured);

                overridden = true;

            } else if ("geo".equals(scheme)) {
                // Handle the case that the user clicked on a link having the "geo" scheme
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
                        R.string.no_app_found_to_open_map_location);

                overridden = true;

            } else if ("market".equals(scheme)) {
                // Handle the case that the user clicked on a link having the "market" scheme
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38),
                        R.string.no_app_found_to_open_market_link);

                overridden = true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Handle the case that the user clicked on a link having the "vnd.youtube" scheme
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri),
                        R.string.no_app_found_to_open_url);

                overridden = true;

            } else if (openExternally) {

                // Links are handed to other apps unless they stay in the WebView
                Uri overrideUri = null;
                try {
                    // Internal links stay in the WebView; any other link is rebuilt by
                    // IntentUriBuilder and opened elsewhere.
                    if (!UriChecks.isInternal(uri)) {
                        overrideUri = IntentUriBuilder.build(uri);
                        overrideUriString = overrideUri.toString();
                        try {
                            // This call will throw an ActivityNotFoundException if
                            // there is no app to handle the URI
                            IntentLauncher.openUrl(view.getContext(), overrideUriString);
                        } catch (ActivityNotFoundException e) {
                            // Inform the user that there's no configured application to handle the request
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = overrideUriString;
                        overridden = true;
                    } else {
                        lastUrl = originalUriString;
                        overridden = false;
                    }
                } catch (final Exception ex) {
                    overridden = true;

                    // Display a message as a toast to let the user know the app could not deep link to the content
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = originalUriString;
                    } else {
                        if (overrideUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(overrideUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = overrideUriString;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = originalUriString;
                        }
                    }
                }
            } else if ("file:///android_asset/webkit/".equals (originalUriString)) {
                // This page is loaded by the WebView itself
                overridden = false;
            } else if (originalUriString != null && originalUriString.equalsIgnoreCase("about:blank")) {
                // A blank placeholder page: go back to the link that was handled before it
                Uri last = Uri.parse(lastUrl);
                boolean lastIsExternal = false;
                if (last != null) {
                    String lastScheme = last.getScheme();
                    // If the previous URL used one of the listed schemes it is dispatched again
                    // through handleUrl; otherwise it is reloaded in this WebView.
                    lastIsExternal = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme));
                }
                if (lastIsExternal) {
                    handleUrl(view, last);
                    overridden = true;
                } else {
                    // Load the lastUrl with our WebView
                    view.loadUrl(lastUrl);
                    overridden = true;
                }
            } else {
                // An ordinary link is recorded and left to the WebView to load (overridden stays
                // false).
                lastUrl = originalUriString;
            }

            return overridden;
        }

        /**
         * Records the URI as lastUrl before trying, starts the activity, shows errorMsg on any
         * exception unless it is 0, and returns whether the launch succeeded.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsg) {
            boolean launched = false;
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                launched = true;
            } catch (Exception x) {
                if (errorMsg != 0) {
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            return launched;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks the page as loading and shows progress on the refresh item if the menu exists
            // yet.
            loading = true;
            showRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, removes the progress view from the refresh item and pushes
            // cookies to persistent storage.
            loading = false;
            if(refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            CookieSyncManager.getInstance().sync();
        }
        @Override
        public void onLoadResource(WebView view, String url)
        {
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // Defers entirely to the default implementation.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // refreshItem is kept so page load callbacks can change its action view; if a load is
        // already running the progress view is shown now.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading) showRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh reloads the current page; loading then restarts the progress display
                // through onPageStarted.
                if (webView != null) webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The WebView and cookie syncing are paused while the activity is not in front, and
        // resumed in onResume.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Looks up a public no-argument WebView method by name with reflection and invokes it; if the
     * method is missing or the call fails, the exception is dropped and nothing else happens.
     */
    private void callWebViewMethod(String name)
    {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
    
}
