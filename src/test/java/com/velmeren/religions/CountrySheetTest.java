/*
 * Drives the country sheet through the real activity. Each test loads the data, narrows the list
 * page with the religion and region spinners, and taps a country row. It then checks the sheet's
 * header, statistics table, decade arrows and toolbar, and the ways out of the sheet. Expected
 * figures are read straight from data_total.csv through Launch.dataRow, so the asserts follow the
 * bundled data rather than fixed numbers.
 */
package com.velmeren.religions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountrySheetTest {
    /**
     * Fresh for each test, set by start once the background data load has finished.
     */
    private MainActivity activity;

    @Before
    public void start() {
        activity = Launch.start().get();
    }

    /** A country row opens its sheet; the arrows step the decade; back closes it. */
    @Test
    public void countryRowOpensTheSheetAndBackClosesIt() {
        Launch.select(activity, R.id.religion_spinner, "Christians");
        Launch.select(activity, R.id.region_spinner, "Europe");
        Launch.tapRow(activity, "France");

        assertEquals("France", Launch.text(activity, R.id.fiche_pays_nom));
        assertEquals("551,695 km\u00b2", Launch.text(activity, R.id.fiche_pays_superficie));
        // The sheet starts on 2010, so the table below is checked against the 2010 row of the
        // data.
        assertEquals("2010", Launch.text(activity, R.id.fiche_text_annee));
        assertEquals("France", activity.getSupportActionBar().getTitle());
        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals(R.drawable.flag_unknown, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        // Child 0 of the table is taken as a heading. Child 1 is the first religion row,
        // Christians here, with name, share and count in columns 0 to 2.
        TableRow first = (TableRow) ((TableLayout) activity.findViewById(R.id.table_stats)).getChildAt(1);
        String[] row = Launch.dataRow(activity, 2010, "FR");
        assertEquals("Christians", cell(first, 0));
        // Column 11 of the data row holds the Christian share, shown to one decimal and followed
        // by a space and a percent sign. Column 2 holds the count, shown with grouping separators.
        assertEquals(String.format("%.1f", Double.parseDouble(row[11])) + " %", cell(first, 1));
        assertEquals(String.format("%,d", Long.parseLong(row[2])), cell(first, 2));

        activity.findViewById(R.id.fiche_suiv_annee).performClick();
        assertEquals("2020", Launch.text(activity, R.id.fiche_text_annee));

        // Back pops the sheet off the fragment back stack. It must leave the list page's spinner
        // choice as it was, bring the bottom navigation back and restore the app title.
        activity.onBackPressed();
        Launch.idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Christians", ((Spinner) activity.findViewById(R.id.religion_spinner)).getSelectedItem().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
    }

    /** The sheet's map action shows the map page on the country with its info window. */
    @Test
    public void mapActionShowsTheCountryOnTheMap() {
        Launch.select(activity, R.id.religion_spinner, "Christians");
        Launch.select(activity, R.id.region_spinner, "Asia-pacific");
        Launch.tapRow(activity, "Japan");

        // The map action replaces the sheet rather than stacking on it, hence a back stack of 0
        // and the pager on page 1.
        shadowOf(activity).clickMenuItem(R.id.fiche_action_carte);
        Launch.idle();

        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        GoogleMap map = Launch.map(activity);
        // The exact zoom, the camera latitude and the info window's country name show that the map
        // moved to Japan and opened its marker's window.
        assertEquals(3f, map.getCameraPosition().zoom, 0f);
        assertEquals(36, map.getCameraPosition().target.latitude, 0);
        assertEquals("Japan", ((TextView) map.getInfoWindowView().findViewById(R.id.info_pays)).getText().toString());
    }

    /** Growth comes from the next decade and is " - " in 2050; the arrows stop and grey out at 2010 and 2050; up closes. */
    @Test
    public void tableGrowthAndArrowBounds() {
        Launch.select(activity, R.id.religion_spinner, "Christians");
        Launch.select(activity, R.id.region_spinner, "Europe");
        Launch.tapRow(activity, "Germany");
        ImageButton prev = (ImageButton) activity.findViewById(R.id.fiche_prev_annee);
        ImageButton next = (ImageButton) activity.findViewById(R.id.fiche_suiv_annee);
        // At 2010 the back arrow is tinted grisClair, and a click on it leaves the year unchanged.
        assertEquals(grey(R.color.grisClair), prev.getColorFilter());
        prev.performClick();
        assertEquals("2010", Launch.text(activity, R.id.fiche_text_annee));
        // Three steps move 2010 to 2040, so the growth column of the first row reads from the 2040
        // and 2050 counts.
        for (int i = 0; i < 3; i++) {
            next.performClick();
        }
        TableRow first = (TableRow) ((TableLayout) activity.findViewById(R.id.table_stats)).getChildAt(1);
        long from = Long.parseLong(Launch.dataRow(activity, 2040, "DE")[2]);
        long to = Long.parseLong(Launch.dataRow(activity, 2050, "DE")[2]);
        long shown = Long.parseLong(cell(first, 3).replace(",", "").replace("+", ""));
        // Growth is the count change per year over the next decade, with one unit of slack for
        // rounding. For example, 1,000,000 in 2040 and 1,250,000 in 2050 should show about 25,000.
        assertTrue(cell(first, 3), Math.abs(shown - (to - from) / 10) <= 1);
        assertEquals(grey(R.color.textColor), next.getColorFilter());

        // The first click reaches 2050 and the second must stay there.
        next.performClick();
        next.performClick();
        assertEquals("2050", Launch.text(activity, R.id.fiche_text_annee));
        assertEquals(grey(R.color.grisClair), next.getColorFilter());
        TableLayout table = (TableLayout) activity.findViewById(R.id.table_stats);
        // A heading row plus eight religion rows. In 2050 there is no next decade, so every growth
        // cell shows " - ".
        assertEquals(9, table.getChildCount());
        for (int i = 1; i < table.getChildCount(); i++) {
            assertEquals(" - ", cell((TableRow) table.getChildAt(i), 3));
        }

        // The toolbar's up action closes the sheet the same way back does.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Launch.idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * The filter an arrow is expected to carry: the colour resolved from resources, applied with
     * SRC_ATOP.
     */
    private PorterDuffColorFilter grey(int color) {
        return new PorterDuffColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.SRC_ATOP);
    }

    private static String cell(TableRow row, int column) {
        return ((TextView) row.getChildAt(column)).getText().toString();
    }
}
