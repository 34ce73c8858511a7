/*
 * Opens the store target named by this class's own sublink string resource. It routes to Amazon,
 * an alternative store or Google Play as the StoreLinks checks decide. Each branch hands openLink
 * an app-scheme link together with a web equivalent.
 */
package com.ixlerel.dev257677.app807177;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1593594910_a1afa610b5 {
    public void runIntent(final Context context) {

        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1593594910_a1afa610b5_sublink);

        // opening the intent
        if (StoreLinks.isAmazonStore()) {
            String id = StoreLinks.getPackageId(sublink);
            // When getPackageId yields an empty id, no Amazon link is attempted and the user only
            // sees a short toast.
            if (id.length() > 0) {
                String amazon_link = "amzn://apps/".concat(id);
                String equivalent_http_source = "http://www.amazon.com/gp/mas/dl/".concat(id);
                StoreLinks.openLink(context, amazon_link, equivalent_http_source);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (StoreLinks.isAlternativeStore()) {
            String link = StoreLinks.getAlternativeStoreLink(context, sublink);
            // With a null or empty alternative link, nothing is opened and no message appears.
            if (link != null && !link.equals("")) {
                StoreLinks.openLink(context, link, link);
            }
        } else {
            String android_link = "market://".concat(sublink);
            String equivalent_http_source;
            if (sublink.startsWith("details?")) {
                equivalent_http_source = "http://play.google.com/store/apps/".concat(sublink);
            } else if (sublink.startsWith("developer?")) {
                equivalent_http_source = "http://play.google.com/store/apps/".concat(sublink);
            } else if (sublink.startsWith("dev?")) {
                equivalent_http_source = "https://play.google.com/store/apps/".concat(sublink);
            } else {
                equivalent_http_source = "http://play.google.com/store/".concat(sublink);
            }
            StoreLinks.openLink(context, android_link, equivalent_http_source);
        }
    }
}
