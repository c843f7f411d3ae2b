/*
 * Asserts nothing and passes as long as setup, the wait for data, the drawing and the file write
 * throw nothing; the output is meant to be read by a person.
 */
package com.velmeren.religions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does: MainActivity under Robolectric, the app's host here. It
 * waits for the data to load, prints what the list page shows and writes the screen to
 * target/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start, resume and becoming visible, as a real
        // launch does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launch.waitForData(activity);
        View decor = activity.getWindow().getDecorView();

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        System.out.println(((TextView) activity.findViewById(R.id.date_text)).getText());
        // Prints the selected item of the religion, region and mode spinners, in that order.
        for (int id : new int[]{R.id.religion_spinner, R.id.region_spinner, R.id.mode_spinner}) {
            System.out.println("[" + ((Spinner) activity.findViewById(id)).getSelectedItem() + "]");
        }
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // getChildCount counts only the rows laid out on screen, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.pays_data_nom)).getText() + " : "
                    + ((TextView) row.findViewById(R.id.pays_data_nombre)).getText());
        }

        // The decor view must already have a size, since createBitmap throws for a zero width or
        // height; under NATIVE graphics mode the drawing gives real pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The path is relative to the working directory, and opening the stream fails if target/
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen picture: target/screen.png");
    }
}
