/*
 * Store link helpers. They read the installer package to tell which store installed the app, turn
 * a details?id= sublink into a market link, and open a link with a fallback when no activity
 * handles it.
 */
package com.torvevio.ayoubafricano2019;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Ouverture des liens de store, selon le store qui a installe l'application.
 */
public final class MarketHelper {

    private MarketHelper() {
    }

    private static String getInstaller() {
        Context context = MainApplication.getContext();
        // Null when the installer is unknown, as for an app installed outside a store.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static boolean isAmazonStore() {
        return "com.amazon.venezia".equals(getInstaller());
    }

    /**
     * @return true si un autre store que Google Play a installe l'application.
     */
    public static boolean isAlternativeStore() {
        String installer = getInstaller();
        // A null installer does not count as alternative, so only a known installer other than
        // Google Play returns true.
        return installer != null && !installer.equals("com.android.vending");
    }

    /**
     * @return le package d'un lien details?id=PKG, "" pour les autres liens.
     */
    public static String extractPackageName(String sublink) {
        // Example: details?id=a.b gives a.b. Any other prefix, or a details link without an id,
        // gives an empty string.
        String id = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
        return id != null ? id : "";
    }

    public static String getAlternativeStoreLink(Context context, String sublink) {
        String packagename = extractPackageName(sublink);
        // An empty result means no package could be extracted from the sublink.
        return packagename.length() > 0 ? "market://details?id=" + packagename : "";
    }

    public static void openMarketLink(Context context, String link, String fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The fallback reuses the same intent and flags with only the data replaced. If
            // nothing handles it either, the exception propagates.
            context.startActivity(intent.setData(Uri.parse(fallback)));
        }
    }
}
