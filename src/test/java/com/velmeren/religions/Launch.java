package com.velmeren.religions;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the launcher does and waits for its background data load.
 */
final class Launch {

    private Launch() {
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForData(controller.get());
        return controller;
    }

    static void waitForData(MainActivity activity) {
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isReady() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        idle();
        if (!activity.isReady()) {
            throw new AssertionError("data not loaded");
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of data_total.csv for that year and code, split on commas. */
    static String[] dataRow(MainActivity activity, int year, String code) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("data_total.csv")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(year + "," + code + ",")) {
                    return line.split(",", 19);
                }
            }
        }
        throw new AssertionError("no row " + year + "," + code);
    }
}
