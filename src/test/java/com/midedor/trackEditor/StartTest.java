/*
 * Robolectric tests check that the map screen opens a GPX document at start and loads both of its
 * tracks. The document can come as a file written for the test or as a content URI handed over by
 * another app.
 */
package com.midedor.trackEditor;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void opensTheGivenFileOnTheEditTab() throws Exception {
        MapsActivity activity = launch(writeFile("start.gpx", TWO_TRACKS_GPX));
        assertEquals(MapsActivity.TABS.TAB_EDIT, activity.getCurrentTab());
        assertEquals(2, activity.getDataManager().getTrackList().size());
        for (Track track : activity.getDataManager().getTrackList()) {
            for (Segment segment : track.getSegments()) {
                // Each loaded segment must also have its polyline on the map, not just be parsed
                // into the track list.
                assertNotNull(segment.getGraphLine());
            }
        }
        assertEquals(1, activity.getWaypoints().size());
        assertNotNull(activity.getWaypoints().get(0).getGraphObject());
    }

    @Test
    public void opensAGpxFileThatAnotherAppHandsOverAsAContentUri() throws Exception {
        Uri uri = Uri.parse("content://org.test.files/shared.gpx");
        // The shadow content resolver serves the GPX bytes for this URI, so the activity can read
        // the document only through the resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(TWO_TRACKS_GPX.getBytes("UTF-8")));
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        settle();
        assertEquals(2, activity.getDataManager().getTrackList().size());
    }
}
