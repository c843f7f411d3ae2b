/*
 * Exercises the list page: its running clock, driven by the date picker, seek bar, speed buttons
 * and play button. It also covers the religion, region and mode spinners and the sort button that
 * pick and order rows, the row taps and back presses that walk a history of choices, and the
 * GrowthModel interpolation behind the figures. Time is advanced by idling the main looper in
 * one-second steps. Most tests first pin the date through pickDate, so the rows can be checked
 * against fixed rows of data_total.csv.
 */
package com.velmeren.religions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListPageTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Launch.start().get();
    }

    /** The clock runs, pauses, and the seek bar and the picker set the year. */
    @Test
    public void clockRunsAndItsYearIsSetBySeekBarAndPicker() {
        // Months are zero-based in the picker, so 4 gives May, as the expected text shows.
        pickDate(2031, 4, 20);
        click(R.id.play_pause);
        // A picked date starts at midnight, and play does not move it until a second has been
        // idled.
        assertEquals("2031-05-20  -  00:00:00", Launch.text(activity, R.id.date_text));
        tick(1);
        assertEquals("2031-05-20  -  00:00:01", Launch.text(activity, R.id.date_text));
        click(R.id.play_pause);
        tick(3);
        assertEquals("2031-05-20  -  00:00:01", Launch.text(activity, R.id.date_text));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_annee);
        // The listener is called as if the user had dragged to progress 30. That lands on 2040,
        // while month, day and time stay.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
        assertEquals("2040-05-20  -  00:00:01", Launch.text(activity, R.id.date_text));
        assertEquals(30, seekBar.getProgress());
        // rows now come from the 2040 data: Christians lie between the 2040 and 2050 figures
        long christians = Long.parseLong(value(rowNamed("Christians")).replace(",", ""));
        long from = Long.parseLong(Launch.dataRow(activity, 2040, "10000")[2]);
        long to = Long.parseLong(Launch.dataRow(activity, 2050, "10000")[2]);
        // The bounds are strict because mid-May 2040 lies inside the decade, so the interpolated
        // count differs from both decade figures.
        assertTrue(christians > Math.min(from, to) && christians < Math.max(from, to));

        pickDate(2023, 5, 1);
        String christians2023 = onScreen("Christians");
        DatePickerDialog picker = openPicker();
        // The neutral button is the picker's "Now", and the date must leave the picked 2023-06-01.
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Launch.idle();
        assertNotEquals("2023-06-01", Launch.text(activity, R.id.date_text).substring(0, 10));
        // still paused: "Now" refreshes the rows as well as the date
        assertNotEquals(christians2023, onScreen("Christians"));
    }

    /** Religion, region, mode and sort choose what the list shows. */
    @Test
    public void spinnersAndSortChooseTheRows() {
        pickDate(2020, 0, 1);
        Launch.select(activity, R.id.religion_spinner, "Muslims");
        List<String> rows = rows();
        // Column 3 holds the Muslim count. The world row comes first and shows that count with
        // grouping commas.
        assertEquals("WORLD=" + String.format("%,d", Long.parseLong(Launch.dataRow(activity, 2020, "10000")[3])), rows.get(0));
        assertTrue(rows.contains("Indonesia=" + String.format("%,d", Long.parseLong(Launch.dataRow(activity, 2020, "ID")[3]))));

        Launch.select(activity, R.id.region_spinner, "Europe");
        rows = rows();
        // Europe narrows the list to its region row followed by four countries.
        assertEquals(5, rows.size());
        assertTrue(rows.get(0).startsWith("EUROPE="));

        Launch.select(activity, R.id.mode_spinner, "Percent");
        // Percent mode reads column 12 for Muslims and shows one decimal with the percent sign
        // directly after it.
        assertEquals("France=" + String.format("%.1f", Double.parseDouble(Launch.dataRow(activity, 2020, "FR")[12])) + "%", rowNamed("France"));

        // Items 1 to 4 are the countries on screen. The sort button must reverse them while the
        // region row keeps position 0.
        List<String> countries = shown().subList(1, 5);
        click(R.id.liste_sort);
        List<String> reversed = new ArrayList<>(countries);
        java.util.Collections.reverse(reversed);
        assertEquals(reversed, shown().subList(1, 5));
        assertEquals("EUROPE", shown().get(0));
    }

    /** A religion row and a region row pick them; back undoes each, then asks to quit. */
    @Test
    public void rowTapsDrillDownAndBackStepsBack() {
        // Tapping a religion row selects it in the religion spinner. The list then shows that
        // religion's rows, where WORLD and then EUROPE are tapped to drill into a region.
        Launch.tapRow(activity, "Christians");
        assertEquals("Christians", selected(R.id.religion_spinner));
        Launch.tapRow(activity, "WORLD");
        Launch.tapRow(activity, "EUROPE");
        assertEquals("Europe", selected(R.id.region_spinner));
        assertTrue(rows().get(0).startsWith("EUROPE="));

        // Each back undoes one choice, latest first: the region, then the religion. With nothing
        // left, back shows the quit confirmation dialog.
        back();
        assertEquals("World", selected(R.id.region_spinner));
        assertEquals("Christians", selected(R.id.religion_spinner));
        back();
        assertEquals("All religions", selected(R.id.religion_spinner));
        assertEquals(8, rows().size());
        back();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.confirmer_sortie),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void growthModelInterpolatesFromItsStartAtItsRate() {
        // The expected values equal start plus rate times elapsed seconds: 1000 + 2.0 × 30 = 1060
        // and 50 + 0.5 × 30 = 65 at 30 s after the start time. At 10 s before it, 1000 − 2.0 × 10
        // = 980, so times before the start extrapolate backwards.
        GrowthModel model = new GrowthModel("x", 1000000L, 1000, 2.0, 50.0, 0.5, 0, true, null);
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(1000000L + 30000);
        assertEquals(1060, model.longValueAt(at));
        assertEquals(65.0, model.doubleValueAt(at), 1e-9);
        at.setTimeInMillis(1000000L - 10000);
        assertEquals(980, model.longValueAt(at));
    }

    /** Upper-case rows (the world and regions) come first; the rest follow the mode's value. */
    @Test
    public void sortPutsRegionsFirstThenOrdersByTheModesValue() {
        pickDate(2020, 0, 1);
        Launch.select(activity, R.id.religion_spinner, "Christians");
        // Every mode must keep the same ordering rule, descending by default.
        for (String mode : new String[]{"Population", "Percent", "Change per year"}) {
            Launch.select(activity, R.id.mode_spinner, mode);
            assertOrdered(rows(), -1);
        }
        // Sort flips the country order to ascending, and the region rows stay on top.
        click(R.id.liste_sort);
        assertOrdered(rows(), 1);
    }

    private static void assertOrdered(List<String> rows, int direction) {
        // Rows whose text is unchanged by toUpperCase are the world and region rows. Digits and
        // punctuation in the value are unaffected, so only the name decides.
        int regions = 0;
        while (rows.get(regions).equals(rows.get(regions).toUpperCase())) {
            regions++;
        }
        // Exactly seven upper-case rows are expected before the first country.
        assertEquals(7, regions);
        // Starting at regions + 1 skips comparing the first country with the last region.
        // Direction -1 demands each value be no greater than the one above it, and 1 demands no
        // smaller.
        for (int i = regions + 1; i < rows.size(); i++) {
            assertNotEquals(rows.get(i).toUpperCase(), rows.get(i));
            double previous = number(rows.get(i - 1));
            double current = number(rows.get(i));
            assertTrue(rows.get(i - 1) + " / " + rows.get(i), direction * (current - previous) >= 0);
        }
    }

    private static double number(String row) {
        // Everything but digits, dots and signs is stripped before parsing, so "1,234" gives 1234,
        // "12.5%" gives 12.5 and "+3,001" gives 3001.
        return Double.parseDouble(value(row).replaceAll("[^0-9.+-]", ""));
    }

    /** History: a switch between two religions replaces the last choice; a move from "all" or the world keeps it. */
    @Test
    public void sidewaysSwitchReplacesTheLastChoiceInTheHistory() {
        Launch.select(activity, R.id.religion_spinner, "Christians");
        // Christians to Muslims is a sideways switch and replaces Christians in the history, and
        // the same holds for Europe to North america.
        Launch.select(activity, R.id.religion_spinner, "Muslims");
        Launch.select(activity, R.id.region_spinner, "Europe");
        Launch.select(activity, R.id.region_spinner, "North america");
        // So the first back returns the region to World and keeps Muslims. The second goes to All
        // religions without passing through Christians.
        back();
        assertEquals("World", selected(R.id.region_spinner));
        assertEquals("Muslims", selected(R.id.religion_spinner));
        back();
        assertEquals("All religions", selected(R.id.religion_spinner));
    }

    /** Each speed steps the clock by its own unit; speed 0 pauses; the clock stops in 2050. */
    @Test
    public void eachSpeedStepsItsOwnUnitAndTheClockStopsIn2050() {
        pickDate(2030, 2, 15);
        click(R.id.play_pause);
        // Each speed lands on the next whole unit with the smaller fields zeroed. From 00:00:01,
        // speed 2 gives 00:01:00 rather than 00:01:01, and speed 6 jumps from 1 April to 1 January
        // of the next year.
        String[] expected = {"2030-03-15  -  00:00:01", "2030-03-15  -  00:01:00", "2030-03-15  -  01:00:00",
                "2030-03-16  -  00:00:00", "2030-04-01  -  00:00:00", "2031-01-01  -  00:00:00"};
        for (int speed = 1; speed <= 6; speed++) {
            tick(1);
            assertEquals("speed " + speed, expected[speed - 1], Launch.text(activity, R.id.date_text));
            // After speed 6 one more speed_up is clicked, and the next tick shows the speed stayed
            // at 6.
            click(R.id.speed_up);
        }
        tick(1);
        assertEquals("the top speed stays", "2032-01-01  -  00:00:00", Launch.text(activity, R.id.date_text));
        // Back to speed 5, one month per second. Picking 31 December 2049 and running three ticks
        // must stop at 2050-01-01 instead of running past it.
        click(R.id.speed_down);
        pickDate(2049, 11, 31);
        click(R.id.play_pause);
        tick(3);
        assertEquals("2050-01-01  -  00:00:00", Launch.text(activity, R.id.date_text));
        // At 2050 the list shows the eight religions. With Jews selected, the US count comes from
        // column 9 of the 2050 row, and China has no row.
        assertEquals(8, rows().size());
        Launch.select(activity, R.id.religion_spinner, "Jews");
        assertEquals("United States=" + String.format("%,d", Long.parseLong(Launch.dataRow(activity, 2050, "US")[9])),
                rowNamed("United States"));
        assertFalse(rows().toString().contains("China="));

        // Seven clicks are more than enough to bring speed 5 down to 0.
        for (int i = 0; i < 7; i++) {
            click(R.id.speed_down);
        }
        pickDate(2030, 0, 1);
        tick(2);
        assertEquals("speed 0 pauses", "2030-01-01  -  00:00:00", Launch.text(activity, R.id.date_text));
        click(R.id.play_pause);
        tick(1);
        assertEquals("play from 0 runs in real time", "2030-01-01  -  00:00:01", Launch.text(activity, R.id.date_text));
    }

    private void back() {
        activity.onBackPressed();
        Launch.idle();
    }

    private String selected(int spinnerId) {
        return ((Spinner) activity.findViewById(spinnerId)).getSelectedItem().toString();
    }

    private void tick(int seconds) {
        // Each step lets one second of the looper's virtual clock pass, running the clock's
        // scheduled updates within it.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
    }

    private DatePickerDialog openPicker() {
        activity.findViewById(R.id.date_text).performClick();
        Launch.idle();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a date in the date picker; the clock is paused first so that it stays. */
    private void pickDate(int year, int month, int day) {
        // An empty date text is taken as not yet shown. Otherwise a running clock is paused, so
        // the picked date is not moved on before it is checked.
        if (Launch.text(activity, R.id.date_text).length() > 0 && !paused()) {
            click(R.id.play_pause);
        }
        DatePickerDialog picker = openPicker();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
    }

    private boolean paused() {
        String before = Launch.text(activity, R.id.date_text);
        tick(1);
        // The check itself idles a second, so a running clock has already moved one second when
        // this returns false.
        return before.equals(Launch.text(activity, R.id.date_text));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Launch.idle();
    }

    /** Every row of the list, as "name=value", bound through the list's own adapter. */
    private List<String> rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for every position, so rows off screen are included, unlike
            // shown, which reads only laid-out children.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.pays_data_nom)).getText() + "="
                    + ((TextView) holder.itemView.findViewById(R.id.pays_data_nombre)).getText());
        }
        return rows;
    }

    /** The names of the rows on screen, top to bottom. */
    private List<String> shown() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.pays_data_nom)).getText().toString());
        }
        return names;
    }

    /** The value that the list shows on screen in the named row. */
    private String onScreen(String name) {
        return ((TextView) Launch.row(activity, name).findViewById(R.id.pays_data_nombre)).getText().toString();
    }

    private String rowNamed(String name) {
        for (String row : rows()) {
            // Matching on the name plus '=' keeps a name from matching a longer name that starts
            // with it.
            if (row.startsWith(name + "=")) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private static String value(String row) {
        return row.substring(row.indexOf('=') + 1);
    }
}
