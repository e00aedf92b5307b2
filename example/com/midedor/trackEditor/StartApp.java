/*
 * Drives the app inside a single Robolectric test. The activity is built and taken through setup
 * from a launcher intent, and the main looper is pumped while worker threads finish. Results are
 * then read back from MapsActivity's data manager and waypoint list. Finally the decor view is
 * drawn into an ARGB_8888 bitmap and compressed to PNG at quality 100. A segment counts as drawn
 * when it has a graph line, and a waypoint when it has a graph object.
 */
package com.midedor.trackEditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/*
 * The app's start under Robolectric (its host): launches MapsActivity from the launcher intent,
 * with the GPX file given by -Dgpx=FILE as its data, prints what the app holds and draws, and
 * writes a picture of the window to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dgpx=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.midedor.trackEditor", MapsActivity.class.getName());
        // With no property, or an empty one, the intent carries no data and the activity starts
        // without a file.
        String gpx = System.getProperty("gpx");
        if (gpx != null && !gpx.isEmpty()) {
            intent.setData(Uri.fromFile(new File(gpx).getAbsoluteFile()));
        }
        Activity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // Robolectric runs queued main-looper tasks only when it is idled. Fifty rounds of idle
        // plus a 20 ms sleep, about one second in all, give worker threads such as the GPX reader
        // time to post their results, and let those results run.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        MapsActivity maps = (MapsActivity) activity;
        System.out.println("Tab: " + maps.getCurrentTab());
        for (Track track : maps.getDataManager().getTrackList()) {
            int drawn = 0;
            for (Segment segment : track.getSegments()) {
                if (segment.getGraphLine() != null) {
                    drawn++;
                }
            }
            System.out.println("Track: " + track.getName() + ", " + track.getNumPoints()
                    + " points, " + drawn + " segments drawn");
        }
        for (Waypoint waypoint : maps.getWaypoints()) {
            System.out.println("Waypoint: " + waypoint.getName() + ", marker "
                    + (waypoint.getGraphObject() != null ? "drawn" : "not drawn"));
        }
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window that was never laid out
        // still yields a 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
