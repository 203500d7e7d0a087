/*
 * Starts an activity from any Context, either at once through the static start or later as a
 * Runnable that keeps the activity and intent until run is called.
 */
package rene.descartes.quotes.dubapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a screen. As a Runnable it is the action AdLoader.showInterstitial runs once the
 * interstitial is done.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        start(activity, intent);
    }

    /**
     * Starts the intent's activity; throws ActivityNotFoundException when none handles it.
     */
    public static void start(Context context, Intent intent) {
        // A context that is not an Activity has no task to put the new screen in, so the intent
        // asks for a new one; the flag stays on the caller's intent.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
