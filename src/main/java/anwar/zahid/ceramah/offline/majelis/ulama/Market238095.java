/*
 * Opens the store page named by the Market238095_sublink string resource, with the URI form chosen
 * by which store IntentLauncher reports. Each branch passes an app URI and a web fallback to
 * IntentLauncher.openWithFallback.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;
import android.widget.Toast;

public class Market238095 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market238095_sublink);

        if (IntentLauncher.isAmazonStore()) {
            String asin = IntentLauncher.getAmazonId(sublink);

            // An empty id opens nothing and shows a toast.
            if (asin.length() > 0) {
                IntentLauncher.openWithFallback(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentLauncher.usesCustomStore()) {
            String url = IntentLauncher.getCustomStoreUrl(context, sublink);

            // A null or empty custom URL does nothing, with no toast; otherwise the same URL
            // serves as both primary and fallback.
            if (url != null && !url.equals("")) {
                IntentLauncher.openWithFallback(context, url, url);
            }
        } else {
            String marketUri;
            String webUri;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                marketUri = "market://" + sublink;
                webUri = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")) {
                marketUri = "market://" + sublink;
                webUri = "https://play.google.com/store/apps/" + sublink;
            } else {
                marketUri = "market://" + sublink;
                webUri = "http://play.google.com/store/" + sublink;
            }

            IntentLauncher.openWithFallback(context, marketUri, webUri);
        }
    }
}
