package com.alvilia.djminangremixfullbassviraloffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Links to the app's store pages. A sub-link is the part of a Google Play link after its host,
 * such as details?id=PACKAGE.
 */
final class StoreLinks {
    private StoreLinks() {
    }

    /** Amazon's devices have Amazon's store, not Google Play. */
    static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon store's path for the app of a details sub-link, or "" for any other sub-link. */
    static String getAmazonId(String sub) {
        // For example, details?id=com.x.y gives android?p=com.x.y. Anything after the id in the
        // sub-link is kept.
        return sub.startsWith("details?id=") ? "android?p=" + sub.substring("details?id=".length()) : "";
    }

    /** Huawei's and Honor's devices come with AppGallery instead of Google Play. */
    static boolean isAlternateStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The AppGallery link for the app of a details sub-link, or "" for any other sub-link. */
    static String resolveLink(Context context, String sub) {
        return sub.startsWith("details?") ? "appmarket://" + sub : "";
    }

    /** Opens url where an app on the device takes it, else fallbackUrl; tells the user when neither opens. */
    static void openLink(Context context, String url, String fallbackUrl) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fallback is not checked in advance. If it fails too, the catch below handles it.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUrl));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}
