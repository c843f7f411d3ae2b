/*
 * Decides when to ask the user to rate the app and shows that request as a three-button dialog.
 * recordLaunch runs once per launch: it counts launches and keeps the first-launch time in the
 * "PREF_NAME" preferences, then sets the static shouldPrompt flag once both thresholds are met.
 * showRatePrompt reads that flag and the time of the last recorded launch. It shows the dialog
 * only if the flag is set and a minute has passed since that launch. Opening the dialog clears the
 * flag and resets both stored counters. The "no thanks" button stores a flag that stops all later
 * counting.
 */
package com.velmeren.religions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;

public class AppRater {

    /**
     * Whole days that must pass after the stored first launch before the prompt can be armed.
     */
    private static int daysUntilPrompt = 1;
    /**
     * Recorded launches needed before the prompt can be armed; with 2, the second launch is the
     * earliest.
     */
    private static int launchesUntilPrompt = 2;
    /**
     * Set only by recordLaunch and read by showRatePrompt, so it lasts for the process and not
     * across restarts.
     */
    private static boolean shouldPrompt = false;
    private static long lastPromptTime = 0;

    public static void recordLaunch(Context context) {
        // Each launch disarms the prompt and restarts the one-minute delay that showRatePrompt
        // checks against lastPromptTime.
        shouldPrompt = false;
        lastPromptTime = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return; // dontshowagain !
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch is recorded, either on the very first run or after
        // showRatePrompt reset it, so this launch becomes the new start.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        editor.apply();
        // Wait at least x days before opening
        if (launch_count >= launchesUntilPrompt) {
            // With the defaults, the second launch arms the prompt if it is at least 1 *
            // 86,400,000 ms, one day, after the stored first launch.
            if (System.currentTimeMillis() >= date_firstLaunch + (daysUntilPrompt * 24 * 60 * 60 * 1000)) {
                shouldPrompt = true;
            }
        }
    }

    public static void showRatePrompt(final Context context, final RateListener listener) {
        // Nothing happens unless recordLaunch armed the prompt in this process.
        if (!shouldPrompt) return;
        // The dialog is held back until at least 60,000 ms after the last recordLaunch call.
        if (System.currentTimeMillis() < lastPromptTime + 1000*60) return;
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(R.string.rate_the_app)
                .setMessage(R.string.please_rate)
                .setPositiveButton(R.string.ok_exclamation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onRated();
                        try {
                            // Opens the store app's page for this package; the catch below runs
                            // when no app can handle the market scheme.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store app: the store's web page instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                        dialog.dismiss();
                    }

                })
                .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No thanks" stores the flag that makes recordLaunch return early from
                        // then on, so the prompt is never armed again.
                        SharedPreferences.Editor editor = context.getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE).edit();
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.apply();
                        }
                        dialog.dismiss();
                    }

                })
                .setIcon(R.drawable.ic_star_black_24dp)
                .show();

        // show() returns at once, so this and the resets below run as the dialog opens, whichever
        // button is pressed later.
        if (listener != null) listener.onDismissed();
        shouldPrompt = false;
        SharedPreferences prefs = context.getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Zeroing both values restarts the cycle: the next launch counts as first, and two
        // launches and one day are needed again.
        editor.putLong("launch_count", 0);
        editor.putLong("date_firstlaunch", 0);
        editor.apply();
    }

    /**
     * Callbacks for showRatePrompt; either method is skipped when the listener passed in is null.
     */
    interface RateListener {
        void onRated();
        void onDismissed();
    }
}
