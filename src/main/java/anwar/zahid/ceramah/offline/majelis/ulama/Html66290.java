/*
 * Hosts a WebView that loads a page chosen by an intent extra (a bundled asset), by saved state,
 * or by a string resource, in that order of priority. Each navigation goes through
 * UrlHandlingWebViewClient.handleUrl, which sends special schemes to other apps through intents
 * and either keeps other links in the view or opens them outside, depending on openExternally.
 * Geolocation prompts from pages go through PermissionWebChromeClient, which stores the pending
 * callback and origin in fields that onRequestPermissionsResult or the rationale dialog later
 * answers. The pageLoading flag and refreshItem are shared between the page callbacks and the menu
 * code to drive a refresh spinner, and the lifecycle methods forward pause and resume to the
 * WebView and cookie sync.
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

public class Html66290 extends AndromoActivity
{
    /**
     * Set in onCreate from the layout; invokeWebViewMethod and the refresh menu check it for null,
     * but onKeyDown and onSaveInstanceState use it directly and so rely on onCreate having run.
     */
    WebView webView;

    /**
     * Assigned in onCreateOptionsMenu and null until the menu is built, so every use checks it
     * first.
     */
    MenuItem refreshItem;
    /**
     * When true, handleUrl opens links that are not internal outside the WebView instead of
     * loading them in place.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
     * spinner if the menu is created while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether prompts are handled at
     * all or denied straight away.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView callback while a runtime permission request or rationale dialog is
     * pending; it is answered by onRequestPermissionsResult or by the dialog's negative and cancel
     * paths.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions =
        { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

    /**
     * Calls a public no-argument WebView method by name through reflection so onPause and onResume
     * can forward lifecycle calls; a missing method or an exception thrown inside it is swallowed,
     * and nothing happens before webView is set.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e) { }
            catch (IllegalAccessException e) { }
            catch (InvocationTargetException e) { }
        }
    }

    /**
     * Answers storage-quota and geolocation requests raised by pages in webView.
     */
    private final class PermissionWebChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, e.g. an estimated 5 MB yields a 10 MB quota, so
            // the request succeeds without asking the user.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation off, the else branch denies every origin without remembering the
            // choice.
            if (geolocationEnabled)
            {
                // Both permissions must already be granted to answer at once; if either is
                // missing, the request path below is taken.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html66290.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html66290.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    // The final false means the grant is not retained, so the page's next request
                    // prompts again.
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored before any request so the asynchronous permission result or a dialog
                    // button can answer this same prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // Requests directly unless the system asks for a rationale for either
                    // permission, in which case the dialog below explains first and the user's
                    // choice decides.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html66290.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html66290.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        ActivityCompat.requestPermissions(Html66290.this, locationPermissions, 1);
                    }
                    else
                    {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String requestText = getString(anwar.zahid.ceramah.offline.majelis.ulama.R.string.location_permission_request);
                        // The positive button retries the system request; the negative button
                        // denies the pending prompt at once.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html66290.this,
                                            locationPermissions,
                                            1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside touch counts as a denial,
                        // so the page's prompt still gets an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html66290.this)
                                .setMessage(requestText)
                                .setPositiveButton(android.R.string.yes, listener)
                                .setNegativeButton(android.R.string.no, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    /**
     * Swaps the refresh item's icon for a progress layout; called at page start and when the menu
     * appears during a load.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    /**
     * Decides for each navigation whether the WebView loads it or the app handles it; a true
     * result from handleUrl means the app took over.
     */
    private final class UrlHandlingWebViewClient extends WebViewClient
    {
        /**
         * Updated by most branches of handleUrl and by shouldOverrideUrlLoading, including to null
         * or empty for empty URLs.
         */
        String lastUrl = ""; /* So that about:blank page knows which page to go back to */

        /**
         * lastUrl is set before the attempt, so it changes even when no activity can be started;
         * any exception shows a toast with failMessage unless it is 0.
         */
        private boolean launchIntent(String action, Uri uri, int failMessage)
        {
            boolean success = false;
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                success = true;
            }
            catch (Exception e)
            {
                if (failMessage != 0)
                    Toast.makeText(getApplicationContext(),
                        failMessage,
                        Toast.LENGTH_SHORT).show();
            }
            return success;
        }

        /**
         * The checks run in order: an app link wins over a scheme match, and the scheme branches
         * win over openExternally, so a tel: link goes to the dialer even when openExternally is
         * true; result stays true unless a branch lets the WebView load the page.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean result = true;

            // App links are handed to IntentLauncher; a failed launch only shows a toast naming
            // the link.
            if (UriChecks.isAppLink(uri))
            {
                if (!IntentLauncher.launch(Html66290.this, uri))
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            }
            else if ("tel".equals(scheme))
            {
                // Each scheme branch passes its own option bits to IntentUriBuilder.build along
                // with the link.
                int options = IntentUriBuilder.DEFAULT_FLAGS | 0x38;

                launchIntent(Intent.ACTION_DIAL,
                             IntentUriBuilder.build(uri, options),
                             R.string.dialer_not_available);
            }
            else if ("mailto".equals(scheme))
            {
                int options = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;

                launchIntent(Intent.ACTION_VIEW,
                             IntentUriBuilder.build(uri, options),
                             R.string.no_email_clients_configured);
            }
            else if ("geo".equals(scheme))
            {
                int options = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;

                launchIntent(Intent.ACTION_VIEW,
                             IntentUriBuilder.build(uri, options),
                             R.string.no_app_found_to_open_map_location);
            }
            else if ("market".equals(scheme))
            {
                int options = IntentUriBuilder.MARKET_FLAGS | 0x38;

                launchIntent(Intent.ACTION_VIEW,
                             IntentUriBuilder.build(uri, options),
                             R.string.no_app_found_to_open_market_link);
            }
            else if ("vnd.youtube".equals(scheme))
            {
                // vnd.youtube links use the builder's default form with no extra option bits.
                launchIntent(Intent.ACTION_VIEW,
                    IntentUriBuilder.build(uri),
                    R.string.no_app_found_to_open_url);
            }
            else if (openExternally)
            {
                // Stays null until conversion succeeds, so the catch block can tell whether the
                // failure came before or after building the external URI.
                Uri extUri = null;
                try
                {
                    // Internal links stay in the WebView with result false; other links are
                    // converted and opened outside, with a toast if no app can take them.
                    if (!UriChecks.isInternal(uri))
                    {
                        extUri = IntentUriBuilder.build(uri);
                        url = extUri.toString();
                        try
                        {
                            IntentLauncher.openUrl(view.getContext(), url);
                        }
                        catch (ActivityNotFoundException e1)
                        {
                            // No app available to open the URL.
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // Show the page within the WebView.
                        result = false;
                    }
                    // Holds the converted URL for external links and the original URL for internal
                    // ones.
                    lastUrl = url;
                }
                catch (Exception e)
                {
                    // For any other failure in the try block, the toast names the formatted
                    // original for internal links, the converted URI if conversion had finished,
                    // and otherwise the original.
                    if (UriChecks.isInternal(uri))
                    {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else if (extUri != null)
                    {
                        // Opening the converted URL failed.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(extUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else
                    {
                        // Converting the URL failed; show the original one.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                // Let the WebView load the WebKit asset page itself.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url))
            {
                // Go back to the last URL, handing special schemes back to handleUrl.
                Uri lastUri = Uri.parse(lastUrl);
                // Set when the last URL used one of the listed schemes, so it is dispatched again
                // through handleUrl rather than loaded, which would bypass the intent branches.
                boolean andromoUri = false;
                if (lastUri != null)
                {
                    String scheme2 = lastUri.getScheme();
                    if ("andromo".equals(scheme2) ||
                            "tel".equals(scheme2) ||
                            "mailto".equals(scheme2) ||
                            "geo".equals(scheme2) ||
                            "market".equals(scheme2) ||
                            "vnd.youtube".equals(scheme2))
                    {
                        andromoUri = true;
                    }
                }
                if (andromoUri)
                {
                    // The recursive result is dropped and this branch returns true, so about:blank
                    // itself is never shown.
                    handleUrl(view, lastUri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }
            }
            else
            {
                // Ordinary links are remembered and loaded by the WebView itself.
                lastUrl = url;
                result = false;
            }

            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean result;

            // Null or empty URLs are consumed without loading anything.
            if (url == null || url.equals(""))
            {
                result = true;
                lastUrl = url;
            }
            else
            {
                Uri uri = Uri.parse(url);
                result = handleUrl(view, uri);
            }

            return result;
        }

        /**
         * Used on API 24 and later; the WebView passes a parsed Uri, so the string variant's null
         * and empty check is not applied here.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            boolean result;

            Uri uri = request.getUrl();

            result = handleUrl(view, uri);
            return result;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Marks loading and shows the spinner; onPageFinished reverses both.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            // A null action view restores the normal refresh icon.
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

            // Pushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class gets the names of parent classes from this string array resource.
        return getResources().getStringArray(anwar.zahid.ceramah.offline.majelis.ulama.R.array.activity_000_classes);
    }

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(anwar.zahid.ceramah.offline.majelis.ulama.R.string.Html66290_activity_title);

        // Must run before getInstance() is called in onResume, onPause and onPageFinished.
        CookieSyncManager.createInstance(this);

        // webView1 comes from the webview_main layout that setContentView() supplies to the base
        // class.
        webView = (WebView)findViewById(anwar.zahid.ceramah.offline.majelis.ulama.R.id.webView1);
        // Set before anything loads, so prompts from the first page reach this client.
        webView.setWebChromeClient(new PermissionWebChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        // Route link navigation through our own URL handling.
        webView.setWebViewClient(new UrlHandlingWebViewClient());

        // JavaScript may run and open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        /* Database and DOM storage support */
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory for this package.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        /* Mixed content and third-party cookies */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // Compatibility mode lets secure pages load some insecure subresources, and
            // third-party cookies are accepted for this view only from Lollipop on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        /* Plugin support */
        if (android.os.Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden, and
        // pages open zoomed out to fit a wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener()
        {
            // A download is offered to any app that views the URL with its MIME type; if none
            // exists, the URL is opened through IntentLauncher instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String navPage = "";
        Intent startIntent = getIntent();
        if (startIntent != null)
            navPage = startIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");

        if (navPage != null && !navPage.equals(""))
        {
            final String prexfix = "file:///android_asset/Html66290";
            String html = prexfix + navPage;
            webView.loadUrl(html);
        }
        else if (savedInstanceState != null)
        {
            // For rotation support.
            // Make sure the WebView keeps the existing content while rotating.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            // A fresh start with no extra loads the URL stored in the content string resource.
            webView.loadUrl(getString(anwar.zahid.ceramah.offline.majelis.ulama.R.string.Html66290_webview_content));
        }

        // Fills the content ad slot from the layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    int savedPosition = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can swap its action view.
        refreshItem = menu.findItem(R.id.refresh);

        // A page may have started loading before the menu existed.
        if (pageLoading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            // Refresh is reported as handled even when webView is null.
            case R.id.refresh:
                if (webView != null)
                    webView.reload();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html66290_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private int defaultMenuId = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key steps through WebView history first; only on the first page does the
        // activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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

        // Forwards the pause to the WebView so it pauses along with the activity.
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while paused; onResume restarts it.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Code 1 is the geolocation request made by PermissionWebChromeClient and its dialog.
        switch (requestCode)
        {
            case 1:
                // Answers only when a prompt is pending; otherwise the base class handles the
                // result.
                if (pendingGeoCallback != null && pendingGeoOrigin != null)
                {
                    // An empty grant array counts as a denial, and every entry must be granted, so
                    // [GRANTED, DENIED] gives false.
                    boolean allGranted = false;
                    if (grantResults.length > 0)
                    {
                        // If request is cancelled, the result arrays are empty.
                        allGranted = true;
                        for (int res: grantResults)
                        {
                            if (res != PackageManager.PERMISSION_GRANTED)
                            {
                                allGranted = false;
                                break;
                            }
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                    // Clearing both fields after answering keeps a later result from reaching a
                    // stale callback.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // Without a pending request, fall through to the default handling.

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saving the WebView lets onCreate restore the page after rotation when no navigation
        // extra is present.
        super.onSaveInstanceState(savedInstanceState);
        // Save the state of the WebView if user rotates screen
        webView.saveState(savedInstanceState);
    }

}
