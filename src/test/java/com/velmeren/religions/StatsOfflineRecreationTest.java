/*
 * Checks, with no network unless a test sets one, how the app queues its stats as a JSON array
 * under listePending in the "STATS" preferences, counts sessions by day and month, limits the
 * offline toast, and keeps its data and page states across a recreation. pending parses that queue
 * and find picks one entry out of it or fails the test. The method run before each test empties
 * StatsTracker's static loggedStats so that each test starts with no event marked as sent today.
 * Every test here relies on the connectivity shadow's active network, which that same method sets
 * to none.
 */
package com.velmeren.religions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.android.volley.NetworkDispatcher;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatsOfflineRecreationTest {
    private Context context;

    @Before
    public void offlineAndNoEventSentToday() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // the events already sent today are held in memory, and other tests ran in this process
        Field sent = StatsTracker.class.getDeclaredField("loggedStats");
        sent.setAccessible(true);
        // loggedStats is static, so it is set on a null instance.
        sent.set(null, null);
    }

    /** Offline, the session and the events are queued, then resent at the next session; an event goes once a day. */
    @Test
    public void statsAreQueuedOfflineAndResentAtTheNextSession() throws Exception {
        MainActivity activity = Launch.start().get();
        List<JSONObject> queued = pending();
        // find throws when nothing matches, so the bare calls below also act as assertions.
        assertEquals("1", find(queued, "ncount", null).getString("ncount"));
        assertEquals("com.velmeren.religions", find(queued, "ncount", null).getString("package"));
        find(queued, "Page", "liste");
        // The default list page: World, ALL, POPULATION.
        find(queued, "Liste", "World,ALL,POPULATION");

        activity.findViewById(R.id.action_carte).performClick();
        Launch.idle();
        find(pending(), "Page", "carte");
        activity.findViewById(R.id.action_clock).performClick();
        Launch.idle();

        int before = pending().size();
        Launch.start();
        queued = pending();
        // Everything queued was sent again at the new session, failed again offline and was queued
        // again, so the queue grows by just the new session, whose ncount is 2.
        assertEquals("flushed, failed again, plus the new session", before + 1, queued.size());
        assertEquals("2", queued.get(queued.size() - 1).getString("ncount"));
        int pages = 0;
        for (JSONObject stat : queued) {
            if ("liste".equals(stat.optString("label"))) {
                pages++;
            }
        }
        // loggedStats is not cleared between the two starts of this test, so the list page event
        // is queued only once that day.
        assertEquals(1, pages);
    }

    /** Online, every send goes through one request queue, whose dispatcher threads don't pile up. */
    @Test
    public void onlineSendsShareOneRequestQueue() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        Launch.start();
        // Volley's default RequestQueue starts four network dispatcher threads, so more than four
        // would mean that more than one queue was made; waitFor polls, since earlier threads may
        // still be ending.
        Launch.waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() <= 4);
    }

    /** The day's counter restarts on another day, the month's in another month; a recreation counts nothing. */
    @Test
    public void dayAndMonthCountersRestart() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("STATS", 0);
        Calendar last = Calendar.getInstance();
        prefs.edit().putLong("lastSession", last.getTimeInMillis()).putLong("countDay", 3).putLong("countMonth", 7).commit();
        // Same day as the last session: 3/7 becomes 4/8.
        assertEquals("4/8", session(true));

        // Moves to day 1, or to day 2 when today is the 1st, so the day always differs while the
        // month stays the same: the day count restarts at 1 and the month count becomes 8.
        last.set(Calendar.DAY_OF_MONTH, last.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        prefs.edit().putLong("lastSession", last.getTimeInMillis()).putLong("countDay", 3).putLong("countMonth", 7).commit();
        assertEquals("1/8", session(true));

        last.add(Calendar.MONTH, -1);
        // The counts are left at 1/8 from the step above, so a month earlier restarts both: 1/1.
        prefs.edit().putLong("lastSession", last.getTimeInMillis()).commit();
        assertEquals("1/1", session(true));
        assertEquals("no count on recreation", "1/1", session(false));
    }

    /** With no network, a toast at start and on the map page, at most once a minute. */
    @Test
    public void offlineToastAtMostOnceAMinute() {
        MainActivity activity = Launch.start().get();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.action_carte).performClick();
        activity.findViewById(R.id.action_clock).performClick();
        // Opening the map within the minute shows no second toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // After moving lastToastTime back past a minute, the map page shows the toast again.
        Launch.backdate(activity, "lastToastTime", 61000);
        activity.findViewById(R.id.action_carte).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** On rotation the data is kept, not reloaded, and the list, the sheet and the map keep their state. */
    @Test
    public void rotationKeepsDataAndPageStates() {
        ActivityController<MainActivity> controller = Launch.start();
        MainActivity activity = controller.get();
        Object data = activity.getSupportFragmentManager().findFragmentByTag("data");
        select(activity, R.id.religion_spinner, 1);
        select(activity, R.id.region_spinner, 2);
        select(activity, R.id.mode_spinner, 1);
        activity.findViewById(R.id.play_pause).performClick();
        String date = Launch.text(activity, R.id.date_text);
        Region country = activity.getCountries().get(1).children.get(0);
        activity.onRegionSelected(country);
        Launch.idle();
        activity.findViewById(R.id.fiche_suiv_annee).performClick();

        activity = controller.recreate().get();
        Launch.idle();
        // Same instance: the "data" fragment lives through the recreation, so the data is not
        // loaded again.
        assertSame(data, activity.getSupportFragmentManager().findFragmentByTag("data"));
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.main_progress).getVisibility());
        // fiche_suiv_annee moved the sheet on one year, and the recreated sheet still shows it.
        assertEquals("2020", Launch.text(activity, R.id.fiche_text_annee));
        assertEquals(9, ((TableLayout) activity.findViewById(R.id.table_stats)).getChildCount());
        assertEquals(country.displayName, activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        Launch.idle();
        assertEquals(1, ((Spinner) activity.findViewById(R.id.religion_spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.region_spinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.mode_spinner)).getSelectedItemPosition());
        assertEquals(date, Launch.text(activity, R.id.date_text));
        // The chosen mode shows its values with a percent sign, which proves the mode was restored
        // along with the spinner.
        assertTrue(Launch.text(activity, R.id.pays_data_nombre).endsWith("%"));

        activity.findViewById(R.id.action_carte).performClick();
        Launch.idle();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.carte_seek_bar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        activity.findViewById(R.id.carte_play_pause).performClick();

        activity = controller.recreate().get();
        // A final copy for the lambdas, since activity is assigned again above.
        MainActivity rotated = activity;
        // The map animates on its own timing, so its label is polled rather than read once.
        Launch.waitFor(() -> Launch.text(rotated, R.id.carte_tv_world_pop).startsWith("2040 : "));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        ImageButton play = (ImageButton) activity.findViewById(R.id.carte_play_pause);
        // The pause icon shows the map is still playing after the recreation.
        assertEquals(R.drawable.ic_pause_black_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds more of main-looper time move the playing map on to the next label.
        Launch.waitFor(() -> Launch.text(rotated, R.id.carte_tv_world_pop).startsWith("2050 : "));
    }

    private static void select(MainActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Lets the selection listener run before the next step.
        Launch.idle();
    }

    /** Starts a session offline and gives the day's and month's counts it reported. */
    private String session(boolean counted) throws Exception {
        context.getSharedPreferences("STATS", 0).edit().putString("listePending", "").commit();
        StatsTracker.startSession(context, counted);
        SharedPreferences prefs = context.getSharedPreferences("STATS", 0);
        // Reads back the counts that startSession stored, in the form "day/month".
        return prefs.getLong("countDay", 0) + "/" + prefs.getLong("countMonth", 0);
    }

    private List<JSONObject> pending() throws Exception {
        // With no queue stored, the "[]" default gives an empty list.
        JSONArray array = new JSONArray(context.getSharedPreferences("STATS", 0).getString("listePending", "[]"));
        List<JSONObject> stats = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            stats.add(array.getJSONObject(i));
        }
        return stats;
    }

    /** The queued stat with that category and label, or the session (a stat with "ncount") when label is null. */
    private static JSONObject find(List<JSONObject> stats, String category, String label) {
        for (JSONObject stat : stats) {
            // With a null label, matches any entry that has a key named category; otherwise
            // matches on the "categorie" and "label" fields.
            if (label == null ? stat.has(category) : category.equals(stat.optString("categorie")) && label.equals(stat.optString("label"))) {
                return stat;
            }
        }
        // Lists the whole queue so a failure shows what was queued.
        throw new AssertionError("no " + category + "/" + label + " in " + stats);
    }
}
