/*
 * Checks the map page of MainActivity through its GoogleMap. It covers the header text and visible
 * markers that follow the mode, religion and year choices, and playback of the year. It also
 * covers info windows that open the country sheet, the bottom navigation that pauses playback off
 * the page, and marker icon sizes. start opens the map tab and waits until the map has been handed
 * over and the header shows text, so every test begins on a drawn page. Header figures are read
 * from data_total.csv.
 */
package com.velmeren.religions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapPageTest {
    private MainActivity activity;
    /**
     * The same map instance the page draws on, fetched through getMapAsync after the tab switch.
     */
    private GoogleMap map;

    @Before
    public void start() {
        activity = Launch.start().get();
        activity.findViewById(R.id.action_carte).performClick();
        map = Launch.map(activity);
        Launch.waitFor(() -> header().length() > 0);
    }

    /** Markers follow mode, religion and year; play steps the year; info windows open the sheet. */
    @Test
    public void markersFollowTheChoicesAndInfoWindowsOpenTheSheet() {
        // The map begins on the current decade, e.g. 2024 / 10 * 10 = 2020. Its header reads "year
        // : count", with the world Christian count taken from column 2.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) / 10 * 10;
        assertEquals(year + " : " + String.format("%,d", Long.parseLong(Launch.dataRow(activity, year, "10000")[2])), header());
        assertEquals(20, visibleMarkers());

        // Mode 1 and the Jew religion, both picked by position, change what the header counts and
        // which markers show.
        select(R.id.carte_mode, 1);
        select(R.id.carte_religion, ReligionNames.getReligions().indexOf(ReligionType.JEW));
        Launch.waitFor(() -> header().endsWith(String.format("%,d", jews(year))));
        // regions holding Jews: Europe, North America, Sub-Saharan Africa
        Launch.waitFor(() -> visibleMarkers() == 3);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.carte_seek_bar);
        // Progress 4 is the fifth decade, 2050.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4, true);
        Launch.waitFor(() -> header().startsWith("2050 : "));
        activity.findViewById(R.id.carte_play_pause).performClick();
        // Each two seconds of playback move one decade, wrapping from 2050 back to 2010.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Launch.waitFor(() -> header().startsWith("2010 : "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Launch.waitFor(() -> header().startsWith("2020 : "));
        activity.findViewById(R.id.carte_play_pause).performClick();

        select(R.id.carte_religion, 0);
        // Position 0 switches to a choice under which six markers show.
        Launch.waitFor(() -> visibleMarkers() == 6);
        // Markers are found by latitude, and 25 is where the Asia-Pacific marker sits, as the info
        // window name confirms.
        Marker asia = markerAt(25);
        asia.showInfoWindow();
        String info = ((TextView) map.getInfoWindowView().findViewById(R.id.info_pop)).getText().toString();
        assertEquals("Asia-Pacific", ((TextView) map.getInfoWindowView().findViewById(R.id.info_pays)).getText().toString());
        // the five largest of its six countries, then a cut
        assertTrue(info, info.contains("\nChina : ") && info.contains("\nJapan : ") && info.endsWith("\n ..... \n"));
        assertFalse(info, info.contains("Bangladesh"));

        // A click on the info window puts the sheet on the back stack, titled with the region.
        map.getInfoWindowView().performClick();
        Launch.idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Asia-Pacific", activity.getSupportActionBar().getTitle());
    }

    /** The bottom navigation switches pages; map playback pauses off the map and resumes on it. */
    @Test
    public void bottomNavigationSwitchesPagesAndPausesMapPlayback() {
        BottomNavigationView navigation = (BottomNavigationView) activity.findViewById(R.id.bottom_navigation);
        // start left the map tab checked, and playback is started before leaving it.
        assertTrue(navigation.getMenu().findItem(R.id.action_carte).isChecked());
        activity.findViewById(R.id.carte_play_pause).performClick();
        activity.findViewById(R.id.action_clock).performClick();
        Launch.idle();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(navigation.getMenu().findItem(R.id.action_clock).isChecked());
        String before = header();
        // Five idle seconds on the clock tab must leave the header unchanged, so playback is
        // paused while off the map page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Launch.idle();
        assertEquals(before, header());

        activity.findViewById(R.id.action_carte).performClick();
        // Back on the map, playback resumes and moves the header within two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Launch.waitFor(() -> !header().equals(before));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** Icons: a red circle sized by the count and the zoom, labelled (on a copy) over a million; else the one small yellow circle. */
    @Test
    public void markerIconsAreSizedByCountAndZoom() throws Exception {
        Launch.waitFor(() -> markerAt(35).getIcon().getBitmap().getWidth() > 8);
        // China's Christians in the map's year, this decade: at zoom 1, sqrt(count / 3.14) / 100 px
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) / 10 * 10;
        long christians = Long.parseLong(Launch.dataRow(activity, year, "CN")[2]);
        // Example: a count of 100,000,000 gives sqrt(100,000,000 / 3.14) ≈ 5,643, and dividing by
        // 100 gives 56. That is the width asserted below for createMarkerIcon(1e8, 1f).
        assertEquals((int) (Math.sqrt((double) christians / 3.14f) / 100), markerAt(35).getIcon().getBitmap().getWidth());
        assertEquals(8, markerAt(24).getIcon().getBitmap().getWidth());
        // Bangladesh and Iran have under a million: both show the same unlabelled yellow circle
        assertSame(markerAt(24).getIcon().getBitmap(), markerAt(32).getIcon().getBitmap());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(markerAt(35).getPosition(), 6f));
        // At zoom 6 the same count is expected to be three times as wide.
        Launch.waitFor(() -> markerAt(35).getIcon().getBitmap().getWidth() == (int) (3 * Math.sqrt((double) christians / 3.14f) / 100));

        // The icon builder is reached by reflection and invoked with a null receiver, so it is
        // called as a static method with a count and a float.
        Method icon = PopulationMapFragment.class.getDeclaredMethod("createMarkerIcon", double.class, float.class);
        icon.setAccessible(true);
        Bitmap labelled = (Bitmap) icon.invoke(null, 1e8, 1f);
        assertEquals(56, labelled.getWidth());
        assertNotSame("a label is drawn on a copy", labelled, icon.invoke(null, 1e8, 1f));
        // Below a million the shared icon comes back whatever the second argument, here 1 and 3.
        assertSame(icon.invoke(null, 5e5, 1f), icon.invoke(null, 9e5, 3f));
    }

    private long jews(int year) {
        return Long.parseLong(Launch.dataRow(activity, year, "10000")[9]);
    }

    private Marker markerAt(double latitude) {
        for (Marker marker : map.getMarkers()) {
            // The first marker at exactly that latitude is taken, and finding none throws.
            if (marker.getPosition().latitude == latitude) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + latitude);
    }

    private int visibleMarkers() {
        int visible = 0;
        for (Marker marker : map.getMarkers()) {
            if (marker.isVisible()) {
                visible++;
            }
        }
        return visible;
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        Launch.idle();
    }

    private String header() {
        return ((TextView) activity.findViewById(R.id.carte_tv_world_pop)).getText().toString();
    }
}
