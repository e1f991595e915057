/*
 * Checks under Robolectric which view intent Market42135 and Market42136 start from a bare
 * activity, reading each started activity back as "action data" text. The tests cover the default
 * market links, a web fallback when only a browser resolves the web link, and behaviour that
 * depends on the recorded installer: an amzn link, or a toast with no activity at all.
 */
package com.torvevio.ayoubafricano2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity and an empty
     * queue of started activities.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call reads the next start;
        // null means nothing was started.
        return intent != null ? intent.getAction() + " " + intent.getDataString() : null;
    }

    void installedBy(String installer) {
        // Records the installer of this app's own package, which the Market classes read to choose
        // a store.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), installer);
    }

    @Test
    public void market42135OpensTheAppPage() {
        new Market42135().runIntent(activity);
        assertEquals("android.intent.action.VIEW market://details?id=com.torvevio.ayoubafricano2019", opened());
    }

    @Test
    public void market42136OpensTheDeveloperPage() {
        new Market42136().runIntent(activity);
        assertEquals("android.intent.action.VIEW market://developer?id=torvevio", opened());
    }

    @Test
    public void webFallbackWhenNoAppTakesTheMarketLink() {
        String web = "http://play.google.com/store/apps/details?id=com.torvevio.ayoubafricano2019";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Only the web URL gets a resolving activity, so the market link is the one with no taker.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException instead of being recorded, which forces the fallback.
        shadowOf(activity.getApplication()).checkActivities(true);
        new Market42135().runIntent(activity);
        assertEquals("android.intent.action.VIEW " + web, opened());
    }

    @Test
    public void amazonAndOtherStores() {
        installedBy("com.amazon.venezia");
        new Market42135().runIntent(activity);
        assertEquals("android.intent.action.VIEW amzn://apps/com.torvevio.ayoubafricano2019", opened());
        new Market42136().runIntent(activity);
        // Under this installer the developer page starts nothing and shows the toast instead.
        assertNull(opened());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Any other installer gets the plain market app link, but still no developer page.
        installedBy("org.example.store");
        new Market42135().runIntent(activity);
        assertEquals("android.intent.action.VIEW market://details?id=com.torvevio.ayoubafricano2019", opened());
        new Market42136().runIntent(activity);
        assertNull(opened());
    }
}
