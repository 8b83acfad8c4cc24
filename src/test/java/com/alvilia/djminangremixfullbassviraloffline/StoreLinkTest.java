/*
 * Checks which store address the Googleplay_1614844374_17a4b1b1c8 link opens. The result depends
 * on the device manufacturer, the sub-link string resource, and whether any installed app resolves
 * the store URI. withSubLink swaps in one resource value. installAppFor registers a fake resolver
 * in Robolectric's package manager, and opened reports the data URI of the next started activity,
 * or null when nothing starts.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String APP = "com.alvilia.djminangremixfullbassviraloffline";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's context, with resources that give another sub-link. */
    private Context withSubLink(final String sub) {
        final Resources appResources = app.getResources();
        // A Resources copy that answers only the sub-link id with the given text and defers every
        // other id to the app's real resources.
        final Resources resources = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(),
                appResources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1614844374_17a4b1b1c8_sublink ? sub : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that switches to the
        // application context still sees the overridden sub-link.
        return new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public Resources getResources() { return resources; }
        };
    }

    private String opened(Context context) {
        new Googleplay_1614844374_17a4b1b1c8().runIntent(context);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Null means runIntent started no activity.
        return intent == null ? null : intent.getDataString();
    }

    private void installAppFor(String url) {
        // A minimal ResolveInfo, so that an ACTION_VIEW intent for exactly this URL resolves to an
        // app.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void launcherEntryOpensThePlayListing() {
        RecyclerView entries = AppHost.startLauncher();
        installAppFor("market://details?id=" + APP);
        // The launcher's third entry (index 2) is expected to open the store listing.
        entries.getChildAt(2).performClick();
        assertEquals("market://details?id=" + APP, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        // With no store app installed, the default sub-link opens the web listing. The "dev?id="
        // sub-link is expected over https, and the other sub-links over http.
        assertEquals("http://play.google.com/store/apps/details?id=" + APP, opened(app));
        assertEquals("http://play.google.com/store/apps/developer?id=Alvilia", opened(withSubLink("developer?id=Alvilia")));
        assertEquals("https://play.google.com/store/apps/dev?id=42", opened(withSubLink("dev?id=42")));
        assertEquals("http://play.google.com/store/search?q=remix", opened(withSubLink("search?q=remix")));
    }

    @Test
    public void amazonDevicesOpenAmazonsStore() {
        ShadowBuild.setManufacturer("Amazon");
        // On Amazon devices the web address is used until an app resolves the amzn URI. A
        // developer sub-link opens nothing and shows the unable_to_open_market_link toast.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + APP, opened(app));
        installAppFor("amzn://apps/android?p=" + APP);
        assertEquals("amzn://apps/android?p=" + APP, opened(app));
        assertNull(opened(withSubLink("developer?id=Alvilia")));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoresOpenTheResolvedLinkOrNothing() {
        ShadowBuild.setManufacturer("HUAWEI");
        // On HUAWEI devices the appmarket URI is opened with no resolver registered. A developer
        // sub-link opens nothing and shows no toast.
        assertEquals("appmarket://details?id=" + APP, opened(app));
        assertNull(opened(withSubLink("developer?id=Alvilia")));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
