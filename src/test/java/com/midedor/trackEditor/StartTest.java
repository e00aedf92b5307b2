package com.midedor.trackEditor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTest {
    @Test
    public void opensTheGivenFileOnTheEditTab() throws Exception {
        MapsActivity activity = launch(writeFile("start.gpx", TWO_TRACKS_GPX));
        assertEquals(MapsActivity.TABS.TAB_EDIT, activity.getCurrentTab());
        assertEquals(2, activity.getDataManager().getTrackList().size());
        for (Track track : activity.getDataManager().getTrackList()) {
            for (Segment segment : track.getSegments()) {
                assertNotNull(segment.getGraphLine());
            }
        }
        assertEquals(1, activity.getWaypoints().size());
        assertNotNull(activity.getWaypoints().get(0).getGraphObject());
    }
}
