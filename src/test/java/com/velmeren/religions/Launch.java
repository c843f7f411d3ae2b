/*
 * Gives the Robolectric tests one way to start MainActivity and wait for its background data load.
 * It also offers small helpers that act as a user would on spinners and list rows, and that read
 * figures from data_total.csv. Background work runs on real threads, so waitFor alternates short
 * sleeps with draining the main looper until a condition holds. Most other helpers drain the
 * looper after acting, so the app's posted work has run before the caller asserts.
 */
package com.velmeren.religions;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the launcher does and waits for its background data load.
 */
final class Launch {

    private Launch() {
    }

    static ActivityController<MainActivity> start() {
        // setup runs the whole create, start, resume and visible sequence, so the layout exists
        // before the wait begins.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForData(controller.get());
        return controller;
    }

    static void waitForData(MainActivity activity) {
        waitFor(activity::isReady);
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    static void waitFor(BooleanSupplier condition) {
        // The 20-second limit is wall-clock time, not the looper's virtual clock, because the work
        // being waited for runs on real threads.
        long end = System.currentTimeMillis() + 20000;
        // An idle before the first check lets a condition already met by queued main-thread work
        // pass without sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Draining after each sleep delivers the results that background threads have posted
            // to the main looper.
            idle();
        }
    }

    /**
     * Moves a time the app has noted (a long field of the object, or static of the class) back by
     * that many milliseconds, as if that much wall-clock time had passed since.
     */
    static void backdate(Object owner, String field, long millis) {
        try {
            // A Class owner means a static field, and getLong and setLong then ignore the owner
            // argument. Example: backdate(activity, "x", 60000) makes the noted time read one
            // minute earlier.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field noted = type.getDeclaredField(field);
            noted.setAccessible(true);
            noted.setLong(owner, noted.getLong(owner) - millis);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Chooses the spinner's item shown as that text, as a user would. */
    static void select(MainActivity activity, int spinnerId, String item) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are trimmed before comparing, so padded spinner labels still match, and the
            // first match wins.
            if (spinner.getItemAtPosition(i).toString().trim().equals(item)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /** Taps the list page's row of that name, which must be on screen. */
    static void tapRow(MainActivity activity, String name) {
        row(activity, name).performClick();
        idle();
    }

    /** The list page's row of that name, as shown on screen. */
    static View row(MainActivity activity, String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // Only laid-out children are searched, so a row scrolled off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.pays_data_nom)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The map page's GoogleMap, asked for as the page asks for it. */
    static GoogleMap map(MainActivity activity) {
        // A one-element array holds the map because the callback lambda cannot assign a local.
        // waitFor then runs the looper until the callback has fired.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.carte_mapview)).getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of data_total.csv for that year and code, split on commas. */
    static String[] dataRow(MainActivity activity, int year, String code) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("data_total.csv")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The trailing comma keeps a code from matching a longer one, so "1" does not pick
                // the "10000" row.
                if (line.startsWith(year + "," + code + ",")) {
                    // A limit of 19 stops splitting after 18 commas and keeps any later commas in
                    // the last field. It also keeps trailing empty fields that a plain split would
                    // drop.
                    return line.split(",", 19);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new AssertionError("no row " + year + "," + code);
    }
}
