/*
 * Covers what MainActivity shows right after launch. The first test checks that the list page
 * lists one world row per religion, each count lying between this decade's and the next decade's
 * figures in data_total.csv. The second steps the window's first frame by hand, so the map tab is
 * tapped after the data is in but before the map is handed over. It then waits for the markers.
 */
package com.velmeren.religions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The list page shows the world's row of each religion once the data has loaded. */
    @Test
    public void launchLoadsTheDataAndListsTheWorldByReligion() {
        MainActivity activity = Launch.start().get();

        assertEquals(View.GONE, activity.findViewById(R.id.main_progress).getVisibility());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        assertEquals(8, list.getAdapter().getItemCount());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The current year is rounded down to its decade, e.g. 2024 - 4 = 2020, and the next
        // decade's row bounds the interpolated count from the other side.
        String[] from = Launch.dataRow(activity, year - year % 10, "10000");
        String[] to = Launch.dataRow(activity, year - year % 10 + 10, "10000");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.pays_data_nom)).getText().toString();
            // Grouping commas are removed before parsing. The range check is inclusive and works
            // whether the count grows or shrinks.
            long shown = Long.parseLong(((TextView) row.findViewById(R.id.pays_data_nombre)).getText().toString().replace(",", ""));
            names.add(name);
            int column = columnOf(activity, name);
            long a = Long.parseLong(from[column]);
            long b = Long.parseLong(to[column]);
            assertTrue(name + " " + shown, shown >= Math.min(a, b) && shown <= Math.max(a, b));
        }
        // Eight distinct names rule out one religion showing twice in place of another.
        assertEquals(8, names.size());
    }

    /** At launch, the map tab, tapped with the data in but before the map is ready, gets its markers once it is. */
    @Test
    public void mapTabTappedBeforeTheMapIsReady() {
        // Built without visible, so the first frame can be held back below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = controller.get();
        Launch.waitForData(activity);
        // the window's first frame lays the pages out; the map is handed over after it
        ShadowChoreographer.setPaused(true);
        controller.visible();
        // With the choreographer paused, advancing the clock by one frame delay and running one
        // task lets exactly one frame through before the tap.
        ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
        shadowOf(Looper.getMainLooper()).runOneTask();
        activity.findViewById(R.id.action_carte).performClick();
        // Unpausing and idling one more frame lets the map handover run after the tap.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        GoogleMap map = Launch.map(activity);
        // Twenty visible markers is the count the map page shows for its starting choices, as
        // MapPageTest also expects.
        Launch.waitFor(() -> map.getMarkers().stream().filter(Marker::isVisible).count() == 20);
    }

    /** The count's column in data_total.csv: christian, muslim, unaffiliated, hindu, buddhist, folk, other, jew. */
    private static int columnOf(MainActivity activity, String name) {
        // Order of the count columns, which start at column 2: the religion at index i lives in
        // column i + 2, so JEW at index 7 maps to column 9.
        ReligionType[] order = {ReligionType.CHRISTIAN, ReligionType.MUSLIM, ReligionType.NA, ReligionType.HINDU,
                ReligionType.BUDDHIST, ReligionType.FOLK, ReligionType.OTHER, ReligionType.JEW};
        for (int i = 0; i < order.length; i++) {
            if (ReligionNames.getReligionName(activity, order[i]).equals(name)) {
                return i + 2;
            }
        }
        throw new AssertionError("not a religion: " + name);
    }
}
