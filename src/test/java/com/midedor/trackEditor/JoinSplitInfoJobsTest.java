/*
 * Robolectric tests of the Edit tab operations that act on several selected items: split, join,
 * T-junction, crossing, removing points, info dialogs, and refusals. open() writes a GPX file
 * built from trk() and wpt() fragments, launches MapsActivity, waits for the Edit tab, and turns
 * on multiple selection by segment. Each test selects items through tap(), which calls the
 * activity's polyline and marker click handlers, then clicks a toolbar button by id. Results are
 * checked through points(), which prints each track point to three decimals. Tracks are looked up
 * by list index, and a track made by split or join appears after the existing ones.
 */
package com.midedor.trackEditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JoinSplitInfoJobsTest extends AppTest {

    /**
     * Builds one trk with a single trkseg from flat lat, lon pairs; for example trk("A", 47.0,
     * 8.0) yields one trkpt with lat "47.0" and lon "8.0". An odd count of numbers throws
     * ArrayIndexOutOfBoundsException at latLon[i + 1].
     */
    private static String trk(String name, double... latLon) {
        StringBuilder s = new StringBuilder("<trk><name>" + name + "</name><trkseg>");
        for (int i = 0; i < latLon.length; i += 2) {
            s.append("<trkpt lat=\"").append(latLon[i]).append("\" lon=\"").append(latLon[i + 1]).append("\"/>");
        }
        return s + "</trkseg></trk>";
    }

    private static String wpt(String name, double lat, double lon) {
        // Every waypoint gets elevation 700; the join test expects that value on the track made
        // from two waypoints.
        return "<wpt lat=\"" + lat + "\" lon=\"" + lon + "\"><ele>700</ele><name>" + name + "</name></wpt>";
    }

    // Opens the items, waits for the read to land on the Edit tab, selects multiple by segment.
    private static MapsActivity open(String... items) throws IOException {
        MapsActivity a = launch(writeFile("jsi.gpx",
                "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">" + String.join("", items) + "</gpx>"));
        // At most 100 settles, so a read that never finishes ends the wait instead of hanging. The
        // loop runs while no track is loaded or the Edit tab is not yet current, so every file
        // passed in holds at least one track.
        for (int i = 0; i < 100 && (a.getTrackList().isEmpty() || a.getCurrentTab() != MapsActivity.TABS.TAB_EDIT); i++) {
            settle();
        }
        CheckBox multi = a.findViewById(R.id.select_multiple);
        // Unchecking first makes performClick always toggle the box to checked and run its
        // listener, whatever state it had.
        multi.setChecked(false);
        multi.performClick();
        a.findViewById(R.id.select_segment).performClick();
        return a;
    }

    private static Track track(MapsActivity a, int i) {
        return a.getDataManager().getTrackList().get(i);
    }

    /**
     * Clicks the given segments in order through the same handler a map tap uses.
     */
    private static void tap(MapsActivity a, Track t, int... segments) {
        for (int s : segments) {
            a.onPolylineClick(t.getSegments().get(s).getGraphLine());
        }
    }

    private static void tap(MapsActivity a, Waypoint w) {
        a.onMarkerClick(w.getGraphObject());
    }

    private static void click(MapsActivity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    private static String points(Track t) {
        List<String> p = new ArrayList<>();
        for (TrackPoint tp : t.getPoints()) {
            // Locale.US keeps the decimal point a period: point 47.01, 8.0 prints as
            // "47.010,8.000".
            p.add(String.format(Locale.US, "%.3f,%.3f", tp.getLatitude(), tp.getLongitude()));
        }
        return String.join(" ", p);
    }

    private static String html(Dialog dialog) {
        WebView web = dialog.findViewById(R.id.browser);
        // The info dialog's WebView content is stored base64-encoded, so it is decoded to HTML
        // before searching.
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
    }

    private static LatLng camera(MapsActivity a) {
        return map(a).getCameraPosition().target;
    }

    @Test
    public void splitsATrackAtTheSharedPointOfTwoAdjacentSegments() throws Exception {
        MapsActivity a = open(trk("Ridge", 47.0, 8.0, 47.01, 8.0, 47.02, 8.0, 47.03, 8.0));
        Track ridge = track(a, 0);
        // Segments 1 and 2 share point 47.02, so the split happens there. That point ends the new
        // head track (points 0 to 2) and starts what is left of Ridge (points 2 to 3).
        tap(a, ridge, 1, 2);
        click(a, R.id.split);
        assertEquals(2, a.getTrackList().size());
        Track head = track(a, 1);
        assertEquals("47.000,8.000 47.010,8.000 47.020,8.000", points(head));
        assertEquals("47.020,8.000 47.030,8.000", points(ridge));
        assertEquals("Ridge", head.getName());
        assertNotEquals(ridge.getColor(), head.getColor());
        for (Track t : a.getTrackList()) {
            for (Segment s : t.getSegments()) {
                assertFalse(s.isSelected());
                assertNotNull(s.getGraphLine());
            }
        }
    }

    @Test
    public void joinsTwoWaypointsIntoATrackAndAWaypointOntoATrackEnd() throws Exception {
        MapsActivity a = open(wpt("Hut", 47.0, 8.0), wpt("Lake", 47.01, 8.0),
                trk("Ridge", 47.02, 8.0, 47.03, 8.0, 47.04, 8.0));
        Waypoint hut = a.getWaypoints().get(0);
        Waypoint lake = a.getWaypoints().get(1);
        tap(a, hut);
        tap(a, lake);
        // Two waypoints make "New Track" through their positions, with the last point taking
        // Lake's elevation 700; the waypoints are left unselected.
        click(a, R.id.join);
        Track made = track(a, 1);
        assertEquals("New Track", made.getName());
        assertEquals("47.000,8.000 47.010,8.000", points(made));
        assertEquals("700", made.getLastPoint().getElevation());
        assertTrue(made.isSelected());
        assertFalse(hut.isSelected() || lake.isSelected());

        tap(a, made, 0);
        Track ridge = track(a, 0);
        tap(a, ridge, 0);
        tap(a, lake);
        // Lake at 47.01 is joined to Ridge's start at 47.02, so it becomes Ridge's new first
        // point.
        click(a, R.id.join);
        assertEquals("47.010,8.000 47.020,8.000 47.030,8.000 47.040,8.000", points(ridge));
        assertTrue(ridge.getFirstSegment().isSelected());
        assertFalse(lake.isSelected());
    }

    // Fault 4: the receiving track has one segment and takes the points at its end.
    @Test
    public void joinsEndSegmentsOfTwoTracksUnderTheChosenName() throws Exception {
        MapsActivity a = open(trk("Short", 47.0, 8.0, 47.0, 8.01),
                trk("Long", 47.0, 8.01, 47.0, 8.02, 47.0, 8.03));
        tap(a, track(a, 0), 0);
        tap(a, track(a, 1), 0);
        click(a, R.id.join);
        AlertDialog choice = dialog();
        assertEquals(a.getString(R.string.dlg_title_jointrackname), shadowOf(choice).getTitle().toString());
        ((ListView) shadowOf(choice).getView()).performItemClick(null, 1, 1);
        settle();
        assertEquals(1, a.getTrackList().size());
        assertEquals("Long", track(a, 0).getName());
        assertEquals("47.000,8.000 47.000,8.010 47.000,8.020 47.000,8.030", points(track(a, 0)));
    }

    @Test
    public void joinsTwoWholeTracksThatShareAnEnd() throws Exception {
        MapsActivity a = open(trk("Ridge", 47.0, 8.0, 47.01, 8.0, 47.02, 8.0),
                trk("Ridge", 47.02, 8.0, 47.03, 8.0, 47.04, 8.0));
        // In whole-track mode, tapping any segment selects its whole track. The tracks share
        // 47.02, so the result has 3 + 3 - 1 = 5 points.
        click(a, R.id.select_track);
        tap(a, track(a, 0), 0);
        tap(a, track(a, 1), 1);
        click(a, R.id.join);
        assertEquals(1, a.getTrackList().size());
        assertEquals("47.000,8.000 47.010,8.000 47.020,8.000 47.030,8.000 47.040,8.000", points(track(a, 0)));
    }

    @Test
    public void joinOnTheTracksTabLeavesOneRowPerTrack() throws Exception {
        MapsActivity a = open(trk("Ridge", 47.0, 8.0, 47.01, 8.0), trk("Crest", 47.01, 8.0, 47.02, 8.0));
        click(a, R.id.tab_tracklist);
        ListView list = a.findViewById(R.id.trackList);
        for (int i = 0; i < 2; i++) {
            // Both rows are selected on the Tracks tab, and item 1 of the name list, "Crest",
            // names the joined track, which leaves a single row.
            list.performItemClick(row(list, i), i, i);
        }
        click(a, R.id.join_tracks);
        ((ListView) shadowOf(dialog()).getView()).performItemClick(null, 1, 1);
        settle();
        assertEquals(1, list.getCount());
        assertEquals("Crest", name(list, 0).getText().toString());
    }

    @Test
    public void removesThePointsBetweenTwoSegmentsOfOneTrack() throws Exception {
        MapsActivity a = open(trk("Ridge", 47.0, 8.0, 47.01, 8.0, 47.02, 8.0, 47.03, 8.0, 47.04, 8.0));
        Track ridge = track(a, 0);
        // Segments 0 and 3 of the five-point track enclose points 1 to 3, hence "Remove 3
        // intermediate points?"; confirming leaves the two ends as one segment.
        tap(a, ridge, 0, 3);
        click(a, R.id.join);
        AlertDialog confirm = dialog();
        assertEquals("Remove 3 intermediate points?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("47.000,8.000 47.040,8.000", points(ridge));
        assertEquals(1, ridge.getSegments().size());
    }

    @Test
    public void makesTJunctionsOfBothKinds() throws Exception {
        MapsActivity a = open(trk("Main", 47.0, 8.0, 47.01, 8.0, 47.02, 8.0, 47.03, 8.0),
                trk("Spur", 47.015, 8.01, 47.015, 8.02), trk("Branch", 47.01, 7.99, 47.01, 7.98));
        Track main = track(a, 0);
        Track spur = track(a, 1);
        Track branch = track(a, 2);
        // Main's segment 1 runs from 47.01 to 47.02 at longitude 8.0, and Spur starts at 47.015,
        // 8.01. The junction point 47.015, 8.0 is inserted into Main and added at the start of
        // Spur, so Main grows from 4 to 5 points.
        tap(a, main, 1);
        tap(a, spur, 0);
        click(a, R.id.makeT);
        assertEquals("47.015,8.000 47.015,8.010 47.015,8.020", points(spur));
        assertEquals("47.000,8.000 47.010,8.000 47.015,8.000 47.020,8.000 47.030,8.000", points(main));

        // Segments 0 and 1 meet at Main's point 47.01, 8.0, level with Branch's start at 47.01,
        // 7.99. That point is added to Branch while Main keeps its 5 points.
        tap(a, main, 0, 1);
        tap(a, branch, 0);
        click(a, R.id.makeT);
        assertEquals("47.010,8.000 47.010,7.990 47.010,7.980", points(branch));
        assertEquals(5, main.getNumPoints());
    }

    @Test
    public void makesACrossingOfTwoTracks() throws Exception {
        MapsActivity a = open(trk("NS", 47.0, 8.0, 47.02, 8.0), trk("EW", 47.01, 7.99, 47.01, 8.01));
        tap(a, track(a, 0), 0);
        tap(a, track(a, 1), 0);
        // NS runs along 8.0 and EW along 47.01, so they meet at 47.01, 8.0. The point is inserted
        // into both tracks, and EW's one segment becomes two.
        click(a, R.id.cross);
        assertEquals("47.000,8.000 47.010,8.000 47.020,8.000", points(track(a, 0)));
        assertEquals("47.010,7.990 47.010,8.000 47.010,8.010", points(track(a, 1)));
        assertEquals(2, track(a, 1).getSegments().size());
        // Each track has its own crossing point, which bears the endpoint circle of a segment ending there.
        tap(a, track(a, 0), 0);
        assertNotNull(track(a, 0).getPoints().get(1).getGraphPoint());
    }

    @Test
    public void showsTrackInfoWithAllSegmentsAndFollowsAShowLink() throws Exception {
        MapsActivity a = open(trk("Ridge", 47.0, 8.0, 47.01, 8.0, 47.02, 8.0));
        Track ridge = track(a, 0);
        // With both of Ridge's segments selected, the info dialog describes the whole track and
        // its segment count.
        tap(a, ridge, 0, 1);
        click(a, R.id.info);
        AlertDialog info = dialog();
        assertEquals(a.getString(R.string.dlg_info_track), shadowOf(info).getTitle().toString());
        assertTrue(html(info).contains("<B>Ridge</B>"));
        assertTrue(html(info).contains("Number of segments: 2"));
        Button toggle = info.findViewById(R.id.view_all_segments);
        // The toggle switches to a list of all segments, each with a show link whose num is
        // zero-based, so num=1 is "Segment # 2 of 2"; a second press switches back.
        toggle.performClick();
        assertTrue(html(info).contains("Segment # 2 of 2"));
        assertTrue(html(info).contains("about://segment?num=1"));
        assertEquals(a.getString(R.string.dlg_info_label_view_track), toggle.getText().toString());
        toggle.performClick();
        assertTrue(html(info).contains("Number of segments: 2"));

        WebView web = info.findViewById(R.id.browser);
        // Following the link closes the dialog and selects only segment 1, 47.01 to 47.02, and the
        // camera moves to its midpoint latitude 47.015.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about://segment?num=1");
        settle();
        assertFalse(info.isShowing());
        assertFalse(ridge.getSegments().get(0).isSelected());
        assertTrue(ridge.getSegments().get(1).isSelected());
        assertEquals(47.015, camera(a).latitude, 1e-6);
    }

    @Test
    public void showsSegmentAndWaypointInfo() throws Exception {
        MapsActivity a = open(wpt("Hut", 47.0, 8.0), trk("Ridge", 47.0, 8.0, 47.01, 8.0, 47.02, 8.0));
        Track ridge = track(a, 0);
        // A single segment gets segment info, naming its place in the track, and no show links.
        tap(a, ridge, 1);
        click(a, R.id.info);
        AlertDialog info = dialog();
        assertEquals(a.getString(R.string.dlg_info_segment), shadowOf(info).getTitle().toString());
        assertTrue(html(info).contains("Segment # 2 of 2 in track Ridge"));
        assertFalse(html(info).contains("about://"));
        info.dismiss();

        tap(a, ridge, 1);
        tap(a, a.getWaypoints().get(0));
        click(a, R.id.info);
        info = dialog();
        assertEquals(a.getString(R.string.dlg_info_waypoint), shadowOf(info).getTitle().toString());
        assertTrue(html(info).contains("<B>Hut</B>"));
        assertTrue(html(info).contains("Elevation: "));
    }

    @Test
    public void refusesEditsOfARecordingTrack() throws Exception {
        MapsActivity a = open(wpt("Hut", 47.03, 8.0), trk("Ridge", 47.0, 8.0, 47.01, 8.0, 47.02, 8.0),
                trk("Main", 47.02, 8.01, 47.02, 8.02, 47.02, 8.03));
        Track ridge = track(a, 0);
        // Marking Ridge as recording makes the join with Hut show the refusal message and leaves
        // Ridge's three points as they were.
        ridge.setRecording(true);
        tap(a, ridge, 1);
        tap(a, a.getWaypoints().get(0));
        click(a, R.id.join);
        String refusal = a.getString(R.string.error_cant_do_while_recording);
        assertEquals(refusal, shadowOf(dialog()).getMessage().toString());
        assertEquals("47.000,8.000 47.010,8.000 47.020,8.000", points(ridge));
        dialog().dismiss();

        tap(a, a.getWaypoints().get(0));
        tap(a, track(a, 1), 0, 1);
        // A T-junction that involves Ridge is refused the same way, and neither track changes its
        // point count.
        click(a, R.id.makeT);
        assertEquals(refusal, shadowOf(dialog()).getMessage().toString());
        assertEquals(3, ridge.getNumPoints());
        assertEquals(3, track(a, 1).getNumPoints());
    }

    @Test
    public void refusesJoinsAndSplitsWhoseSelectionDoesNotFit() throws Exception {
        MapsActivity a = open(wpt("Hut", 47.0, 8.1), trk("Ridge", 47.0, 8.0, 47.01, 8.0, 47.02, 8.0, 47.03, 8.0),
                trk("East", 47.0, 8.05, 47.0, 8.06));
        // The latest dialog is kept so the test can later check that none of the refused actions
        // opened a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        Track ridge = track(a, 0);
        // Segments 0 and 2 are not adjacent, so Split is disabled and clicking it changes nothing.
        tap(a, ridge, 0, 2);
        assertFalse(a.findViewById(R.id.split).isEnabled());
        click(a, R.id.split);
        tap(a, ridge, 0, 2);
        tap(a, ridge, 1);
        tap(a, a.getWaypoints().get(0));
        // For this selection and for the two whole tracks Ridge and East below, Join stays
        // disabled. The final checks show that no track, point or waypoint changed.
        assertFalse(a.findViewById(R.id.join).isEnabled());
        click(a, R.id.join);
        tap(a, ridge, 1);
        tap(a, a.getWaypoints().get(0));
        click(a, R.id.select_track);
        tap(a, ridge, 0);
        tap(a, track(a, 1), 0);
        assertFalse(a.findViewById(R.id.join).isEnabled());
        click(a, R.id.join);
        assertEquals(2, a.getTrackList().size());
        assertEquals("47.000,8.000 47.010,8.000 47.020,8.000 47.030,8.000", points(ridge));
        assertEquals("47.000,8.050 47.000,8.060", points(track(a, 1)));
        assertEquals(1, a.getWaypoints().size());
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
