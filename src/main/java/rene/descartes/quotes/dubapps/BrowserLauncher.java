/*
 * Turns a web address into an ACTION_VIEW intent and hands it to ActivityLauncher.start, so the
 * system picks the app that shows it.
 */
package rene.descartes.quotes.dubapps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web addresses in the device's browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Throws ActivityNotFoundException when no browser is installed.
     */
    public static void openUrl(Context context, String url) {
        ActivityLauncher.start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
