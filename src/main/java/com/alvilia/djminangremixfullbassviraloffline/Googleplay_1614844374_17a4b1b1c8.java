/*
 * Opens the store page named by a string resource and picks the target by device: an Amazon app
 * link, an alternate store's resolved link, or a Google Play market link paired with a web URL.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1614844374_17a4b1b1c8 {

    public void runIntent(Context context) {
        String sub = context.getApplicationContext().getResources().getString(R.string.Googleplay_1614844374_17a4b1b1c8_sublink);

        if (StoreLinks.isAmazonDevice()) {
            String idMkt = StoreLinks.getAmazonId(sub);
            // An empty Amazon id shows a toast instead of opening a link.
            if (idMkt.length() > 0) {
                StoreLinks.openLink(
                        context,
                        "amzn://apps/" + idMkt,
                        "http://www.amazon.com/gp/mas/dl/" + idMkt);
            } else {
                Toast.makeText(
                        context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (StoreLinks.isAlternateStore()) {
            // Resolve an alternate link
            String url = StoreLinks.resolveLink(context, sub);
            // A null or empty resolved link opens nothing and, unlike the Amazon branch, shows no
            // toast.
            if (url != null && !url.equals("")) {
                StoreLinks.openLink(context, url, url);
            }
        } else {
            // Google Play (Default)
            String urlPrefix = "";
            // The web prefix follows the sub-link's form: "details?id=x" gets the http apps URL,
            // "dev?" gets the https apps URL, and anything else gets the plain store URL.
            if (sub.startsWith("details?") || sub.startsWith("developer?"))
                urlPrefix = "http://play.google.com/store/apps/";
            else if (sub.startsWith("dev?"))
                urlPrefix = "https://play.google.com/store/apps/";
            else
                urlPrefix = "http://play.google.com/store/";
            StoreLinks.openLink(context, "market://" + sub, urlPrefix + sub);

        }
    }
}
