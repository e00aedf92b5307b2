/*
 * Exercises selection and editing on the map through the activity's own callbacks and buttons. It
 * covers polyline and marker taps in the four combinations of the selection toggles, long presses
 * that create waypoints, renaming, recolouring, deleting, copy and paste, benchmark and undo, and
 * the fit dialog. The helpers track, seg and tap find objects by name and index and hand their map
 * graphics to onPolylineClick and onMarkerClick, while check and mode set toggle buttons by
 * clicking them. Each test opens TWO_TRACKS_GPX or a document from gpx, then checks both the data
 * manager's lists and what remains on the GoogleMap.
 */
package com.midedor.trackEditor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectEditJobsTest extends AppTest {
    // Hut and Well; "Long" (5 points, display only) and "East"; with hidden="true" East is hidden.
    private static String gpx(String eastStyle) {
        // Declares the te namespace used by the style extensions. Long is red and display only,
        // while East receives the attributes the caller passes in.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" "
                + "xmlns:te=\"urn:com.midedor.trackEditor:gpx\"><wpt lat=\"47.0\" lon=\"8.0\"><name>Hut</name></wpt>"
                + "<wpt lat=\"47.1\" lon=\"8.1\"><name>Well</name></wpt><trk><name>Long</name>"
                + "<extensions><te:style color=\"Red\" displayOnly=\"true\"/></extensions><trkseg>");
        for (int i = 0; i < 5; i++) {
            // The latitude is built by concatenating strings, so i from 0 to 4 gives 47.00 to
            // 47.04, all on longitude 8.05.
            sb.append("<trkpt lat=\"47.0").append(i).append("\" lon=\"8.05\"/>");
        }
        return sb.append("</trkseg></trk><trk><name>East</name><extensions><te:style ").append(eastStyle)
                .append("/></extensions><trkseg><trkpt lat=\"47.0\" lon=\"8.01\"/><trkpt lat=\"47.0\" lon=\"8.02\"/>")
                .append("</trkseg></trk></gpx>").toString();
    }

    private static Track track(MapsActivity a, String name) {
        // Scans for an exact name match; if names repeat, the first track wins, and null is
        // returned when none matches.
        for (Track t : a.getDataManager().getTrackList()) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        return null;
    }

    private static Segment seg(Track t, int i) {
        return t.getSegments().get(i);
    }

    private static void tap(MapsActivity a, Track t, int i) {
        // Hands the segment's Polyline to the activity's click callback, the way the map delivers
        // a tap.
        a.onPolylineClick(seg(t, i).getGraphLine());
    }

    private static void tap(MapsActivity a, Waypoint w) {
        a.onMarkerClick(w.getGraphObject());
    }

    private static void click(MapsActivity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    // For the buttons that have no id.
    private static void check(MapsActivity a, int id, boolean on) {
        CompoundButton b = a.findViewById(id);
        // Setting the opposite state first makes performClick toggle into the requested state, so
        // the click listener always runs whatever the button showed before.
        b.setChecked(!on);
        b.performClick();
    }

    private static void mode(MapsActivity a, boolean multi, boolean byTrack) {
        // Sets select_multiple as asked, then switches on either select_track or select_segment.
        check(a, R.id.select_multiple, multi);
        check(a, byTrack ? R.id.select_track : R.id.select_segment, true);
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static void type(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static boolean visible(Marker m) throws Exception {
        // Reads visibility from the Marker's private mVisible field by reflection.
        java.lang.reflect.Field f = Marker.class.getDeclaredField("mVisible");
        f.setAccessible(true);
        return f.getBoolean(m);
    }

    @Test
    public void tapsSelectInEachModeAndWaypointsShowOrHide() throws Exception {
        MapsActivity a = launch(writeFile("select.gpx", TWO_TRACKS_GPX));
        Track north = track(a, "North");
        Track east = track(a, "East");
        // In multiple-segment mode each tap adds to the selection. North's segment 0 and East's
        // only segment are selected together, and East counts as selected because its single
        // segment is.
        mode(a, true, false);
        tap(a, north, 0);
        tap(a, east, 0);
        assertTrue(seg(north, 0).isSelected() && !seg(north, 1).isSelected() && east.isSelected());
        // Selecting a segment puts a marker on the track's first point.
        assertNotNull(north.getFirstPoint().getGraphPoint());
        // In single-segment mode a tap replaces the previous selection, and tapping the same
        // segment again clears it.
        mode(a, false, false);
        tap(a, north, 1);
        assertTrue(seg(north, 1).isSelected() && !seg(north, 0).isSelected() && !east.isSelected());
        tap(a, north, 1);
        assertFalse(seg(north, 1).isSelected());
        mode(a, true, true);
        tap(a, north, 0);
        tap(a, east, 0);
        assertTrue(north.isSelected() && east.isSelected());
        mode(a, false, true);
        // In single-track mode, tapping a track that is already selected clears the whole
        // selection, including East. A tap on segment 0 then selects all of North, and a tap on
        // its segment 1 deselects it.
        tap(a, north, 1);
        assertFalse(north.isSelected() || east.isSelected());
        tap(a, north, 0);
        assertTrue(north.isSelected() && !east.isSelected());
        tap(a, north, 1);
        assertFalse(north.isSelected());
        Waypoint hut = a.getWaypoints().get(0);
        // Waypoint taps toggle selection independently of the track selection mode.
        tap(a, hut);
        assertTrue(hut.isSelected());
        tap(a, hut);
        assertFalse(hut.isSelected());
        tap(a, hut);
        tap(a, east, 0);
        // Select none clears waypoints and tracks together.
        click(a, "Select none");
        assertFalse(hut.isSelected() || east.isSelected());
        // Switching show_waypoints off hides the existing markers instead of removing them.
        check(a, R.id.show_waypoints, false);
        assertFalse(visible(hut.getGraphObject()));
        check(a, R.id.show_waypoints, true);
        assertTrue(visible(hut.getGraphObject()));
    }

    @Test
    public void longPressCreatesWaypointWithTypedNameAndElevation() throws Exception {
        MapsActivity a = launch(writeFile("waypoint.gpx", TWO_TRACKS_GPX));
        // Waypoints are hidden first, so the last assert shows that creating a waypoint turns the
        // toggle back on.
        check(a, R.id.show_waypoints, false);
        a.onMapLongClick(new LatLng(47.5, 8.5));
        AlertDialog d = dialog();
        // The dialog proposes the name W0.
        assertEquals("W0", ((TextView) d.findViewById(R.id.waypoint_name)).getText().toString());
        // The surrounding spaces are trimmed from the stored name; the elevation is kept as the
        // typed string.
        type(d, R.id.waypoint_name, " Spring ");
        type(d, R.id.waypoint_elevation, "5");
        ok(d);
        // The new waypoint is appended after the file's existing waypoint, at index 1.
        Waypoint w = a.getWaypoints().get(1);
        assertEquals("Spring", w.getName());
        assertEquals("5", w.getElevation());
        assertEquals(47.5, w.getLatitude(), 0);
        assertEquals(8.5, w.getLongitude(), 0);
        assertTrue(visible(w.getGraphObject()));
        assertTrue(((CompoundButton) a.findViewById(R.id.show_waypoints)).isChecked());
    }

    @Test
    public void longPressAtARecentFixTakesItsPositionAndAltitude() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions and the bound location service are needed before a fix can reach
        // the activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bindLocationService();
        MapsActivity a = launch(writeFile("fix.gpx", TWO_TRACKS_GPX));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(7.5);
        fix.setAltitude(812);
        // The fix is stamped with the current time so that it counts as recent when the long press
        // comes.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
        a.onMapLongClick(new LatLng(47.5, 8.5));
        AlertDialog d = dialog();
        // With a fix available, the note about having no location is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.disclaimer_no_location).getVisibility());
        ok(d);
        Waypoint w = a.getWaypoints().get(1);
        assertEquals("W0", w.getName());
        // The fix's altitude of 812 m is stored as the string of the double, "812.0", and the
        // fix's position replaces the pressed point 47.5 / 8.5.
        assertEquals("812.0", w.getElevation());
        assertEquals(46.5, w.getLatitude(), 0);
        assertEquals(7.5, w.getLongitude(), 0);
    }

    @Test
    public void renamesTracksAndWaypointsAndRecoloursTracks() throws Exception {
        MapsActivity a = launch(writeFile("rename.gpx", TWO_TRACKS_GPX));
        Track north = track(a, "North");
        Track east = track(a, "East");
        Waypoint hut = a.getWaypoints().get(0);
        mode(a, false, true);
        tap(a, north, 0);
        click(a, R.id.button_rename_track_or_waypoint);
        AlertDialog d = dialog();
        // The typed name is trimmed, and the Edit tab's name field updates along with the track.
        type(d, R.id.dlg_trackname, " Ridge ");
        ok(d);
        assertEquals("Ridge", north.getName());
        assertEquals("Ridge", ((TextView) a.findViewById(R.id.objectName)).getText().toString());
        click(a, "Select none");
        tap(a, hut);
        click(a, R.id.button_rename_track_or_waypoint);
        d = dialog();
        type(d, R.id.dlg_waypointname, "Well");
        ok(d);
        assertEquals("Well", hut.getName());

        mode(a, true, true);
        tap(a, east, 0);
        tap(a, north, 0);
        click(a, R.id.change_track_color);
        d = dialog();
        // many_colors is visible because two tracks are selected. The first entry in the second
        // child row of the dialog root is the swatch that the asserts below expect to give red to
        // both tracks.
        assertEquals(View.VISIBLE, d.findViewById(R.id.many_colors).getVisibility());
        ((ViewGroup) ((ViewGroup) d.findViewById(R.id.color_dialog_root)).getChildAt(1)).getChildAt(0).performClick();
        ok(d);
        assertEquals(Color.RED, north.getColor());
        assertEquals(Color.RED, east.getColor());

        click(a, "Select none");
        // Renaming also works from the track list tab through its name field; the adapter's items
        // are Maps, so the new name is searched among their values.
        click(a, R.id.tab_tracklist);
        tap(a, east, 0);
        click(a, R.id.tracklistTrackName);
        d = dialog();
        type(d, R.id.dlg_trackname, "Rim");
        ok(d);
        assertEquals("Rim", east.getName());
        ListView list = a.findViewById(R.id.trackList);
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed |= ((Map<?, ?>) list.getAdapter().getItem(i)).containsValue("Rim");
        }
        assertTrue(listed);
    }

    @Test
    public void deletesWaypointsWholeTracksAndPartsOfTracks() throws Exception {
        MapsActivity a = launch(writeFile("delete.gpx", gpx("color=\"Blue\"")));
        GoogleMap map = map(a);
        Track longTrack = track(a, "Long");
        Track east = track(a, "East");
        Polyline eastLine = seg(east, 0).getGraphLine();
        Marker hutMarker = a.getWaypoints().get(0).getGraphObject();
        // Multiple-segment mode, so whole tracks and single segments can be selected together.
        mode(a, true, false);
        tap(a, a.getWaypoints().get(0));
        click(a, R.id.delete);
        ok(dialog());
        assertEquals(1, a.getWaypoints().size());
        // Deleting a waypoint also removes its marker from the map.
        assertFalse(map.getMarkers().contains(hutMarker));

        tap(a, east, 0);
        tap(a, longTrack, 0);
        click(a, R.id.delete);
        AlertDialog d = dialog();
        // The confirmation message is formatted with the counts 1, 1 and 1 for this mixed
        // selection.
        assertEquals(a.getString(R.string.dlg_msg_confirm_delete_tracks_mixed, 1, 1, 1), message(d));
        ok(d);
        assertEquals(1, a.getDataManager().getTrackList().size());
        assertFalse(map.getPolylines().contains(eastLine));
        // Removing Long's segment 0 leaves 4 of its 5 points and clears its display-only flag;
        // East's polyline is gone from the map.
        assertEquals(4, longTrack.getNumPoints());
        assertFalse(longTrack.isDisplayOnly());

        // Removing segment 1 from the four remaining points splits Long into two tracks of 2
        // points each. Both keep the name and have their own polyline, so the map holds exactly 2
        // polylines.
        tap(a, longTrack, 1);
        click(a, R.id.delete);
        ok(dialog());
        List<Track> tracks = a.getDataManager().getTrackList();
        assertEquals(2, tracks.size());
        assertEquals(2, map.getPolylines().size());
        for (Track t : tracks) {
            assertEquals("Long", t.getName());
            assertEquals(2, t.getNumPoints());
            assertNotNull(seg(t, 0).getGraphLine());
        }
    }

    @Test
    public void mixedDeleteOfHiddenTrackWaitsForTheWarningThenRefreshes() throws Exception {
        // East is hidden here. All tracks are selected in the list, then Well is tapped on the
        // Edit tab before Delete opens a list of choices.
        MapsActivity a = launch(writeFile("hidden.gpx", gpx("color=\"Blue\" hidden=\"true\"")));
        click(a, R.id.tab_tracklist);
        click(a, R.id.all_tracks);
        click(a, "Edit");
        tap(a, a.getWaypoints().get(1));
        click(a, R.id.delete);
        ListView choices = (ListView) shadowOf(dialog()).getView();
        // Picks the third choice. Its warning about hidden tracks comes first, and both tracks
        // stay until the warning's OK.
        choices.performItemClick(null, 2, 2);
        settle();
        AlertDialog warning = dialog();
        assertEquals(a.getString(R.string.dlg_msg_confirm_delete_hidden_tracks_or_segments), message(warning));
        assertEquals(2, a.getDataManager().getTrackList().size());
        ok(warning);
        // After the warning is confirmed, both tracks and the tapped waypoint are gone, and Delete
        // is disabled because nothing is left selected.
        assertTrue(a.getDataManager().getTrackList().isEmpty());
        assertEquals(1, a.getWaypoints().size());
        assertFalse(a.findViewById(R.id.delete).isEnabled());
    }

    @Test
    public void refusesUndoWithoutBenchmarkOrWhenTakenAndEditsOfTheRecordedTrack() throws Exception {
        MapsActivity a = launch(writeFile("refuse.gpx", TWO_TRACKS_GPX));
        assertFalse(a.findViewById(R.id.undo).isEnabled());
        // The undo button is disabled, yet a click still reaches its listener and explains that no
        // benchmark exists.
        click(a, R.id.undo);
        assertEquals(a.getString(R.string.error_no_benchmark), message(dialog()));
        click(a, R.id.set_benchmark);
        click(a, R.id.undo);
        AlertDialog confirm = dialog();
        // Moving the data status to SAVING while the confirmation is open makes the undo fail at
        // OK, and the data is not marked as changed.
        a.getDataManager().changeDataStatus(DataManager.DataStatus.SAVING);  // taken while the dialog is open
        ok(confirm);
        assertEquals(a.getString(R.string.error_info_not_successful), message(dialog()));
        assertFalse(a.getDataManager().isUnsavedChanges());
        Track north = track(a, "North");
        north.setRecording(true);
        // With North registered as the recording track, deleting one of its segments is refused
        // and leaves its 3 points and both tracks in place.
        a.getDataManager().setRecordingTrack(north);
        mode(a, true, false);
        tap(a, north, 1);
        click(a, R.id.delete);
        assertEquals(a.getString(R.string.error_cant_do_while_recording), message(dialog()));
        assertEquals(3, north.getNumPoints());
        assertEquals(2, a.getDataManager().getTrackList().size());
    }

    @Test
    public void copyPastesTracksAndWaypointsAsNewObjects() throws Exception {
        MapsActivity a = launch(writeFile("copy.gpx", TWO_TRACKS_GPX));
        Track north = track(a, "North");
        mode(a, true, true);
        tap(a, north, 0);
        tap(a, a.getWaypoints().get(0));
        click(a, R.id.copy);
        // The info messages report one track and one waypoint for both the copy and the paste.
        assertEquals(a.getString(R.string.info_copy, 1, 1), message(dialog()));
        click(a, R.id.paste);
        assertEquals(a.getString(R.string.info_paste, 1, 1), message(dialog()));
        List<Track> tracks = a.getDataManager().getTrackList();
        assertEquals(3, tracks.size());
        // The pasted track is appended at index 2 and built from new point objects, with polylines
        // for its segments.
        Track copy = tracks.get(2);
        assertEquals("North", copy.getName());
        assertEquals(3, copy.getNumPoints());
        assertNotSame(north.getFirstPoint(), copy.getFirstPoint());
        assertNotNull(seg(copy, 1).getGraphLine());
        assertEquals(2, a.getWaypoints().size());
        assertNotNull(a.getWaypoints().get(1).getGraphObject());
        // North's first-point marker stays on the map after the paste.
        Marker end = north.getFirstPoint().getGraphPoint();
        assertNotNull(end);
        assertTrue(map(a).getMarkers().contains(end));
    }

    @Test
    public void undoRestoresTheBenchmarkWithItsSelection() throws Exception {
        MapsActivity a = launch(writeFile("undo.gpx", TWO_TRACKS_GPX));
        // A one-point track is added before the benchmark, so the undo below must restore it as
        // well.
        Track started = new Track();  // a track being recorded after its first fix
        started.appendPoint(47.3, 8.3);
        a.addTrackToList(started);
        mode(a, true, false);
        tap(a, track(a, "North"), 0);
        // The benchmark is taken while North's segment 0 is selected, and undo restores that
        // selection.
        click(a, R.id.set_benchmark);
        assertEquals(a.getString(R.string.info_benchmark_created), ShadowToast.getTextOfLatestToast());
        tap(a, track(a, "East"), 0);
        click(a, R.id.delete);
        ok(dialog());
        assertEquals(2, a.getDataManager().getTrackList().size());

        click(a, R.id.undo);
        ok(dialog());
        assertEquals(a.getString(R.string.info_successful_undo), message(dialog()));
        // Undo brings back all three tracks, including the deleted East, and redraws their
        // polylines.
        assertEquals(3, a.getDataManager().getTrackList().size());
        Track north = track(a, "North");
        assertEquals(3, north.getNumPoints());
        assertTrue(seg(north, 0).isSelected());
        assertFalse(seg(north, 1).isSelected());
        assertNotNull(seg(north, 1).getGraphLine());
        assertNotNull(seg(track(a, "East"), 0).getGraphLine());
    }

    @Test
    public void fitDialogChoicesMoveTheCamera() throws Exception {
        MapsActivity a = launch(writeFile("fit.gpx", gpx("color=\"Blue\"")));
        // Well is selected. In the fit dialog tracks are set to none and waypoints to selected, so
        // the camera centres on Well at 47.1 / 8.1.
        tap(a, a.getWaypoints().get(1));
        click(a, "Fit");
        AlertDialog d = dialog();
        d.findViewById(R.id.fit_tracks_none).performClick();
        d.findViewById(R.id.fit_waypoints_selected).performClick();
        View tracksSelected = d.findViewById(R.id.fit_tracks_selected);
        ((ViewGroup) tracksSelected.getParent()).removeView(tracksSelected);  // a layout without it
        ok(d);
        LatLng target = map(a).getCameraPosition().target;
        assertEquals(47.1, target.latitude, 1e-6);
        assertEquals(8.1, target.longitude, 1e-6);

        mode(a, true, false);
        tap(a, track(a, "East"), 0);
        click(a, "Fit");
        d = dialog();
        // Fitting East's selected segment, which runs from 8.01 to 8.02 on latitude 47.0, centres
        // the camera at 8.015.
        d.findViewById(R.id.fit_tracks_selected_segments).performClick();
        d.findViewById(R.id.fit_waypoints_none).performClick();
        ok(d);
        target = map(a).getCameraPosition().target;
        assertEquals(47.0, target.latitude, 1e-6);
        assertEquals(8.015, target.longitude, 1e-6);
    }
}
