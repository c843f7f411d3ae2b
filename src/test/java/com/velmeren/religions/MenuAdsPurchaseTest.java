/*
 * Drives MainActivity under Robolectric through its share, info, remove-ads, welcome, rate and
 * quit paths, then checks the dialogs, the views and the "ADDS" and "PREF_NAME" preferences each
 * path leaves behind. Billing runs against the stubbed BillingClient, whose owned products sit in
 * one static map that the tests fill with setProductBought. Launch.start builds an activity,
 * Launch.idle runs the work it queued, and Launch.backdate moves a named time field back by just
 * past each threshold the tests name: 46000 for 45 s and 61000 for 60 s. ShadowDialog's list of
 * shown dialogs grows through a whole test, so the dialog counts include dialogs from earlier
 * activities in the same test.
 */
package com.velmeren.religions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuAdsPurchaseTest {
    /**
     * The product whose ownership removes the ads; "other" serves as an owned product that must
     * not remove them.
     */
    private static final String PRODUCT = "remove_ads";

    @After
    public void unpaid() {
        // The stub keeps owned products in a static map, so a purchase left in place here would
        // still be owned in the next test run in this process.
        BillingClient.setProductBought(PRODUCT, false);
        BillingClient.setProductBought("other", false);
    }

    /** Share sends the store link, info shows linked text, remove ads buys only when paid. */
    @Test
    public void menuSharesInformsAndRemovesAds() {
        MainActivity activity = Launch.start().get();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the store path is checked, so the wording around the link can change freely.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.velmeren.religions"));

        shadowOf(activity).clickMenuItem(R.id.action_info);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Only the first 20 characters are compared, so the check holds whatever the rest becomes
        // once it is turned into linked text; a message resource shorter than 20 characters would
        // make substring throw.
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.info_message).substring(0, 20)));
        // The two URLSpans prove the links survive into the shown text.
        assertEquals(2, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);

        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        // With nothing owned, the stub's billing flow reports USER_CANCELED, so the flag must not
        // even be written; contains is stricter than getBoolean with a false default.
        assertFalse(ads(activity).contains("isRemoveAds"));
        assertTrue(removeAdsItemVisible(activity));

        BillingClient.setProductBought(PRODUCT, true);
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        // Lets the purchase handling and any posted work finish before the checks.
        Launch.idle();
        assertTrue(ads(activity).getBoolean("isRemoveAds", false));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(removeAdsItemVisible(activity));
        // owned returns the same Purchase objects that the stub's map holds, so the stub's
        // acknowledgePurchase, which matches on the token "token-remove_ads", sets the flag seen
        // here.
        assertTrue(owned(activity).get(0).isAcknowledged());
    }

    /** The banner loads; one interstitial on a back-stack change after 45 s; none once ads are removed. */
    @Test
    public void bannerAndOneInterstitialAfter45Seconds() {
        MainActivity activity = Launch.start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // In this test setup the banner is a TextView whose text "Ad" shows that it loaded.
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        openAndCloseSheet(activity);
        // Within 45 s of the start, a back-stack change shows no interstitial.
        assertEquals(0, interstitials());

        Launch.backdate(activity, "startTime", 46000);
        openAndCloseSheet(activity);
        openAndCloseSheet(activity);
        // Two back-stack changes past the 45 s mark still give only one interstitial.
        assertEquals(1, interstitials());

        MainActivity other = Launch.start().get();
        other.onAdsRemoved();
        Launch.backdate(other, "startTime", 46000);
        openAndCloseSheet(other);
        // The count stays at 1 from the first activity: once onAdsRemoved has run, a back-stack
        // change past 45 s shows no interstitial.
        assertEquals(1, interstitials());
        assertEquals(View.GONE, other.findViewById(R.id.adView).getVisibility());
    }

    /** Unpaid keeps the ads and welcomes; an owned product removes them, with no welcome, until it is no longer owned. */
    @Test
    public void purchaseCheckAtStartDecidesTheAds() {
        MainActivity unpaid = Launch.start().get();
        // That single dialog is the welcome shown to an unpaid user.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ads(unpaid).getBoolean("isRemoveAds", false));

        BillingClient.setProductBought(PRODUCT, true);
        MainActivity owner = Launch.start().get();
        assertTrue(ads(owner).getBoolean("isRemoveAds", false));
        assertEquals(View.GONE, owner.findViewById(R.id.adView).getVisibility());
        // Still one because of the unpaid start's welcome, so the owner got no welcome.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // stored as removed, but no longer owned: the ads come back, banner included
        BillingClient.setProductBought(PRODUCT, false);
        MainActivity lapsed = Launch.start().get();
        // The default is true, so this passes only if the start really wrote false, not if it left
        // the key absent.
        assertFalse(ads(lapsed).getBoolean("isRemoveAds", true));
        assertEquals(View.VISIBLE, lapsed.findViewById(R.id.adView).getVisibility());
    }

    /** The welcome dialog's box stops it at the next start; its buttons buy or close. */
    @Test
    public void welcomeDialogCanBeTickedOff() {
        Launch.start();
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        press(welcome, DialogInterface.BUTTON_POSITIVE);
        assertFalse(welcome.isShowing());

        Launch.start();
        welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks the box that stops the welcome, before the dialog is closed.
        welcome.findViewById(R.id.accueil_neplusmontrer).performClick();
        press(welcome, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(welcome.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();

        Launch.start();
        // No dialog was added, so the third start showed no welcome.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** After 2 launches and a day, 60 s after launch, on a back-stack change; rate opens the store. */
    @Test
    public void ratePromptOpensTheStore() {
        Context context = RuntimeEnvironment.getApplication();
        // date_firstlaunch 1 ms after the epoch is far more than a day ago; with the launch that
        // start records, the count reaches 2.
        context.getSharedPreferences("PREF_NAME", 0).edit().putLong("launch_count", 1).putLong("date_firstlaunch", 1).commit();
        MainActivity activity = Launch.start().get();
        Launch.backdate(AppRater.class, "lastPromptTime", 61000);
        Launch.backdate(activity, "startTime", 46000);
        openAndCloseSheet(activity);
        // The first cycle, 46 s after the start, already took its turn for an interstitial; this
        // moves that time back as well before the second cycle, which must then bring up the rate
        // prompt.
        Launch.backdate(activity, "lastInterstitialTime", 46000);
        openAndCloseSheet(activity);

        AlertDialog rate = rateDialog(activity);
        press(rate, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.velmeren.religions", store.getDataString());

        // with no store app, the store's web page
        String web = "https://play.google.com/store/apps/details?id=com.velmeren.religions";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so the market: link fails and only the web link, now resolved by the
        // fake browser, can open.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Showing the prompt reset launch_count to 0 (see rateCountsLaunchesAndDays), so the
        // conditions are set again before the second prompt.
        context.getSharedPreferences("PREF_NAME", 0).edit().putLong("launch_count", 1).putLong("date_firstlaunch", 1).commit();
        AppRater.recordLaunch(activity);
        Launch.backdate(AppRater.class, "lastPromptTime", 61000);
        AppRater.showRatePrompt(activity, null);
        press(rateDialog(activity), DialogInterface.BUTTON_POSITIVE);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Back on the list page asks to quit; cancel stays, OK finishes. */
    @Test
    public void backOnTheListAsksBeforeQuitting() {
        MainActivity activity = Launch.start().get();
        activity.onBackPressed();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** Launches count toward the prompt only with a day since the first; "no thanks" stops the counting; "later" keeps it. */
    @Test
    public void rateCountsLaunchesAndDays() {
        MainActivity activity = Launch.start().get();
        SharedPreferences prefs = activity.getSharedPreferences("PREF_NAME", 0);
        AppRater.recordLaunch(activity);
        // Launch.start recorded the first launch, so this call makes 2.
        assertEquals(2, prefs.getLong("launch_count", 0));
        Launch.backdate(AppRater.class, "lastPromptTime", 61000);
        int shown = ShadowDialog.getShownDialogs().size();
        AppRater.showRatePrompt(activity, null);
        // date_firstlaunch was just set at the first launch, so the prompt stays back even after
        // 60 s.
        assertEquals("within the first day", shown, ShadowDialog.getShownDialogs().size());

        prefs.edit().putLong("date_firstlaunch", 1).commit();
        AppRater.recordLaunch(activity);
        AppRater.showRatePrompt(activity, null);
        // recordLaunch started the 60 s wait again, cancelling the backdate made above.
        assertEquals("less than 60 s after the launch", shown, ShadowDialog.getShownDialogs().size());
        Launch.backdate(AppRater.class, "lastPromptTime", 61000);
        AppRater.showRatePrompt(activity, null);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // Showing the prompt sets the count back to 0.
        assertEquals(0, prefs.getLong("launch_count", -1));
        press(rate, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("dontshowagain", false));

        prefs.edit().putLong("launch_count", 5).putLong("date_firstlaunch", 1).commit();
        AppRater.recordLaunch(activity);
        Launch.backdate(AppRater.class, "lastPromptTime", 61000);
        AppRater.showRatePrompt(activity, null);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // "No thanks" (negative) sets dontshowagain, while "later" (neutral) leaves it false.
        assertTrue(prefs.getBoolean("dontshowagain", false));
        AppRater.recordLaunch(activity);
        // With dontshowagain set, a launch no longer adds to the count.
        assertEquals(0, prefs.getLong("launch_count", -1));
    }

    /** Only a completed purchase of the product removes ads; every completed purchase is acknowledged. */
    @Test
    public void billingHandlesPendingOtherAndOwnedPurchases() {
        MainActivity activity = Launch.start().get();
        RemoveAdsBilling billing = RemoveAdsBilling.getInstance();
        BillingClient.setProductBought("other", true);
        Purchase other = owned(activity).get(0);
        Purchase pending = new Purchase(PRODUCT, Purchase.PurchaseState.PENDING, "pending");
        // A PENDING purchase of the product must not remove ads; the completed "other" purchase
        // must still be acknowledged.
        billing.onPurchasesUpdated(okResult(activity), Arrays.asList(pending, other));
        assertFalse(ads(activity).contains("isRemoveAds"));
        assertTrue(other.isAcknowledged());

        activity.onAdsRemovedChecked(false);
        // The stored value is unchanged, so the preference must not be written.
        assertFalse("same value: nothing written", ads(activity).contains("isRemoveAds"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        BillingClient.setProductBought(PRODUCT, true);
        // The list holds "other" and then the product, in the map's insertion order, so the
        // product need not come first.
        billing.onPurchasesUpdated(okResult(activity), owned(activity));
        assertTrue(ads(activity).getBoolean("isRemoveAds", false));
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posted before the caller checks the result.
        Launch.idle();
    }

    private static com.android.billingclient.api.BillingResult okResult(Context context) {
        final com.android.billingclient.api.BillingResult[] result = new com.android.billingclient.api.BillingResult[1];
        // This works only because the stub calls the history listener before
        // queryPurchaseHistoryAsync returns; the one-slot array is a holder the lambda can write
        // to, and a client that answered later would leave result[0] null.
        BillingClient.newBuilder(context).build().queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (r, list) -> result[0] = r);
        return result[0];
    }

    private static List<Purchase> owned(Context context) {
        // A new client each time, but the stub copies its static map into the list, so the
        // Purchase objects are shared and acknowledgements show up here.
        return BillingClient.newBuilder(context).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    /**
     * The preferences in which the app stores isRemoveAds.
     */
    private static SharedPreferences ads(Context context) {
        return context.getSharedPreferences("ADDS", Context.MODE_PRIVATE);
    }

    private static boolean removeAdsItemVisible(MainActivity activity) {
        // Runs any queued menu refresh before the item's visibility is read.
        Launch.idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu().findItem(R.id.action_remove_ads).isVisible();
    }

    private static void openAndCloseSheet(MainActivity activity) {
        // Opening the first region of the first country and pressing back gives the back-stack
        // changes on which the interstitial and rate prompt depend.
        activity.onRegionSelected(activity.getCountries().get(0).children.get(0));
        Launch.idle();
        activity.onBackPressed();
        Launch.idle();
    }

    private static int interstitials() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // In these tests the welcome, rate and quit dialogs are AlertDialogs, so every other
            // shown dialog is counted as an interstitial.
            if (!(dialog instanceof AlertDialog)) {
                count++;
            }
        }
        return count;
    }

    private static AlertDialog rateDialog(MainActivity activity) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Fails the test unless the latest dialog is a showing AlertDialog with the rate message.
        assertTrue(latest instanceof AlertDialog && latest.isShowing());
        assertEquals(activity.getString(R.string.please_rate),
                ((TextView) latest.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) latest;
    }
}
