/*
 * Drives the reduce and average jobs through the app's own buttons and dialogs under Robolectric.
 * Each test builds a GPX document from HEAD, track and pt, and opens it with openAndSelectAll so
 * the jobs act on every track. It then either presses a job button directly or, when the job runs
 * on a worker thread behind a progress dialog, goes through okBehindProgress. The tests check the
 * track list, the current tab, which tracks are drawn and the dialog settings the app stored. The
 * Keep buttons then decide whether the original or the new track survives. Some tests recreate the
 * activity in between to check that the display choice is restored.
 */
package com.midedor.trackEditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProcessingJobsTest extends AppTest {
    /**
     * Opens a GPX 1.1 document but does not close it; each test appends its waypoints and tracks
     * and then the closing gpx tag itself.
     */
    private static final String HEAD = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">";

    private static String track(String name, String points) {
        // The name is inserted unescaped, so it must not contain XML markup characters; all points
        // go into a single trkseg.
        return "<trk><name>" + name + "</name><trkseg>" + points + "</trkseg></trk>";
    }

    private static String pt(double lat, double lon, int ele) {
        // The doubles print with Java's default formatting, so 47.01 and 8.00001 appear as
        // written, and the elevation becomes an ele element.
        return "<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\"><ele>" + ele + "</ele></trkpt>";
    }

    // Opens the file, goes to the Tracks tab and selects all tracks, as a user would.
    private static MapsActivity openAndSelectAll(String gpx) throws Exception {
        MapsActivity activity = launch(writeFile("processing.gpx", gpx));
        activity.findViewById(R.id.tab_tracklist).performClick();
        settle();
        activity.findViewById(R.id.all_tracks).performClick();
        settle();
        return activity;
    }

    // Presses the dialog's OK and waits for the worker thread, which runs behind a progress dialog.
    private static void okBehindProgress(AlertDialog dialog) throws InterruptedException {
        // Counts the dialogs shown before the click, so that the loop below scans only dialogs
        // opened since and a progress dialog from an earlier run cannot satisfy it.
        int before = ShadowDialog.getShownDialogs().size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog progress = null;
        // Polls at most 300 times, about three seconds with the 10 ms sleep. It continues while no
        // progress dialog has appeared yet or the one found is still showing, and idles the main
        // looper each pass so that results posted by the worker get handled.
        for (int i = 0; i < 300 && (progress == null || progress.isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (Dialog d : shown.subList(before, shown.size())) {
                // The last ProgressDialog among the new dialogs wins; other new dialogs, such as a
                // result message, are passed over.
                progress = (d instanceof ProgressDialog) ? d : progress;
            }
            Thread.sleep(10);
        }
        // Fails both when no progress dialog ever appeared and when it was still showing after the
        // last poll.
        assertTrue(progress != null && !progress.isShowing());
        settle();
    }

    private static boolean drawn(Track track) {
        // Looks only at the first segment's line; every track these tests build has exactly one
        // segment.
        return track.getSegments().get(0).getGraphLine().isVisible();
    }

    @Test
    public void reduceShowsBothTracksAndKeepsOldOrNew() throws Exception {
        // The last point sits on a waypoint, so protecting waypoints keeps it (fault 11: it was kept twice).
        String points = pt(47.0, 8.0, 1) + pt(47.01, 8.00001, 1) + pt(47.02, 8.0, 1) + pt(47.03, 8.00001, 1)
                + pt(47.04, 8.0, 1);
        // The waypoint End sits exactly on Walk's last point, 47.04 / 8.0, so that point is
        // protected from removal.
        MapsActivity activity = openAndSelectAll(HEAD + "<wpt lat=\"47.04\" lon=\"8.0\"><name>End</name></wpt>"
                + track("Walk", points) + "</gpx>");
        Track original = activity.getTrackList().get(0);
        activity.findViewById(R.id.reduce).performClick();
        settle();
        // Tolerance 10, waypoints protected, other tracks not protected; the second run below
        // expects these values back in the dialog.
        AlertDialog dialog = dialog();
        ((NumberPicker) dialog.findViewById(R.id.reduce_tolerance)).setValue(10);
        ((CheckBox) dialog.findViewById(R.id.protect_waypoints)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.protect_other_tracks)).setChecked(false);
        okBehindProgress(dialog);

        assertEquals(MapsActivity.TABS.TAB_REDUCE, activity.getCurrentTab());
        List<Track> tracks = activity.getTrackList();
        // The reduced copy is appended after the original, so index 0 is still the original and
        // index 1 the new track.
        assertEquals(2, tracks.size());
        Track reduced = tracks.get(1);
        assertEquals(activity.getString(R.string.reduced_track_name), reduced.getName());
        // Of the five almost collinear points only two remain, and the last one is the point on
        // the waypoint.
        assertEquals(2, reduced.getNumPoints());
        assertTrue(reduced.getLastPoint().equals(original.getLastPoint()));
        assertTrue(drawn(original) && drawn(reduced));
        // display_original hides only the original; recreate then checks that this choice survives
        // a new activity instance.
        activity.findViewById(R.id.display_original).performClick();
        assertFalse(drawn(original));
        assertTrue(drawn(reduced));
        // recreate returns a new activity, so later lookups must use the reassigned variable.
        activity = recreate();
        assertFalse(drawn(original));
        assertTrue(drawn(reduced));

        // Keep original drops the reduced track, returns to the track list and leaves the original
        // selected.
        click(activity, "Keep original");
        assertEquals(MapsActivity.TABS.TAB_TRACKLIST, activity.getCurrentTab());
        assertEquals(1, activity.getTrackList().size());
        assertTrue(original.isSelected());

        // The dialog comes back with the stored settings.
        activity.findViewById(R.id.reduce).performClick();
        // Opening the dialog again reads the settings stored by the first run instead of the
        // layout's defaults.
        settle();
        dialog = dialog();
        assertEquals(10, ((NumberPicker) dialog.findViewById(R.id.reduce_tolerance)).getValue());
        assertTrue(((CheckBox) dialog.findViewById(R.id.protect_waypoints)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.protect_other_tracks)).isChecked());
        okBehindProgress(dialog);
        // Keep reduced replaces the original with a different Track object that takes over the
        // name Walk, stays selected and marks the data as unsaved.
        click(activity, "Keep reduced");
        assertEquals(1, activity.getTrackList().size());
        Track kept = activity.getTrackList().get(0);
        assertNotSame(original, kept);
        assertEquals("Walk", kept.getName());
        assertEquals(2, kept.getNumPoints());
        assertTrue(kept.isSelected() && activity.isUnsavedChanges());
    }

    @Test
    public void reduceWithNothingToRemoveSaysSo() throws Exception {
        // Bend turns a right angle in three points, so the reduce job finds nothing it may remove
        // with the settings the dialog opens with.
        MapsActivity activity = openAndSelectAll(HEAD
                + track("Bend", pt(47.0, 8.0, 1) + pt(47.01, 8.0, 1) + pt(47.01, 8.01, 1)) + "</gpx>");
        activity.findViewById(R.id.reduce).performClick();
        settle();
        okBehindProgress(dialog());
        // After the progress dialog closes, a second dialog titled "no reduction" stays open,
        // while the list and the tab remain unchanged.
        AlertDialog again = dialog();
        assertTrue(again.isShowing());
        assertEquals(activity.getString(R.string.dlg_title_no_reduction), shadowOf(again).getTitle().toString());
        assertEquals(1, activity.getTrackList().size());
        assertEquals(MapsActivity.TABS.TAB_TRACKLIST, activity.getCurrentTab());
    }

    @Test
    public void averageOfTwoTracksReversesOneAndKeepsOldOrNew() throws Exception {
        // A runs north along longitude 8.0 and B runs south along 8.002, so B has to be reversed.
        // The averaged track then starts at 47.0 with longitude 8.001, the midpoint of 8.0 and
        // 8.002, and ends at 47.02.
        MapsActivity activity = openAndSelectAll(HEAD
                + track("A", pt(47.0, 8.0, 1) + pt(47.01, 8.0, 1) + pt(47.02, 8.0, 1))
                + track("B", pt(47.02, 8.002, 1) + pt(47.0, 8.002, 1)) + "</gpx>");
        Track a = activity.getTrackList().get(0);
        Track b = activity.getTrackList().get(1);
        // No dialog is answered here: with two tracks selected, the Average button goes straight
        // to TAB_AVERAGE. The one-track case further down opens an options dialog instead.
        activity.findViewById(R.id.average).performClick();
        settle();

        assertEquals(MapsActivity.TABS.TAB_AVERAGE, activity.getCurrentTab());
        assertEquals(3, activity.getTrackList().size());
        // The averaged track is appended after both originals, at index 2.
        Track averaged = activity.getTrackList().get(2);
        assertEquals(47.0, averaged.getFirstPoint().getLatitude(), 1e-6);
        assertEquals(8.001, averaged.getFirstPoint().getLongitude(), 1e-6);
        assertEquals(47.02, averaged.getLastPoint().getLatitude(), 1e-6);
        assertTrue(drawn(a) && drawn(b) && drawn(averaged));
        // display_averaged_track hides only the averaged track; the originals stay drawn.
        activity.findViewById(R.id.display_averaged_track).performClick();
        assertFalse(drawn(averaged));
        assertTrue(drawn(a));

        // Keep originals removes the averaged track and leaves both A and B selected.
        click(activity, "Keep originals");
        assertEquals(2, activity.getTrackList().size());
        assertTrue(a.isSelected() && b.isSelected());
        assertEquals(MapsActivity.TABS.TAB_TRACKLIST, activity.getCurrentTab());

        activity.findViewById(R.id.average).performClick();
        settle();
        // Keep averaged replaces both originals with the single averaged track, which keeps
        // longitude 8.001.
        click(activity, "Keep averaged");
        assertEquals(1, activity.getTrackList().size());
        Track kept = activity.getTrackList().get(0);
        assertEquals(8.001, kept.getFirstPoint().getLongitude(), 1e-6);
        assertTrue(kept.isSelected() && activity.isUnsavedChanges());

        // A track whose first two points coincide still averages to its end.
        activity = openAndSelectAll(HEAD + track("C", pt(47.0, 8.0, 1) + pt(47.0, 8.0, 1) + pt(47.02, 8.0, 1))
                + track("D", pt(47.0, 8.002, 1) + pt(47.02, 8.002, 1)) + "</gpx>");
        // The second openAndSelectAll launches a fresh activity with C and D; the duplicate start
        // point of C gives a zero-length first step.
        activity.findViewById(R.id.average).performClick();
        settle();
        assertEquals(47.02, activity.getTrackList().get(2).getLastPoint().getLatitude(), 1e-6);
    }

    @Test
    public void runningAverageNeedsEnoughPointsAndKeepsOldOrNew() throws Exception {
        // Zig moves 0.01 degrees north per point while alternating between longitude 8.0 and 8.01
        // and between elevations 100 and 400.
        MapsActivity activity = openAndSelectAll(HEAD + track("Zig", pt(47.0, 8.0, 100) + pt(47.01, 8.01, 400)
                + pt(47.02, 8.0, 100) + pt(47.03, 8.01, 400) + pt(47.04, 8.0, 100)) + "</gpx>");
        Track original = activity.getTrackList().get(0);
        activity.findViewById(R.id.average).performClick();
        settle();
        AlertDialog dialog = dialog();
        NumberPicker neighbours = (NumberPicker) dialog.findViewById(R.id.num_neighbor_points);
        // Three neighbours are too many for five points. An error message dialog opens on top, and
        // the options dialog stays showing so the value can be changed.
        neighbours.setValue(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.error_not_enough_points_to_average),
                shadowOf(dialog()).getMessage().toString());
        assertTrue(dialog.isShowing());

        // With one neighbour and elevation averaging switched off, the job can run.
        neighbours.setValue(1);
        ((CheckBox) dialog.findViewById(R.id.average_elevations)).setChecked(false);
        okBehindProgress(dialog);
        assertEquals(MapsActivity.TABS.TAB_AVERAGE, activity.getCurrentTab());
        // The chosen neighbour count is stored as a preference, which the second dialog below
        // reads back.
        assertEquals(1, Util.retrieveNumNeighborPointsToAverage(activity));
        assertEquals(2, activity.getTrackList().size());
        Track averaged = activity.getTrackList().get(1);
        // A running average keeps every point, so the count stays 5.
        assertEquals(5, averaged.getNumPoints());
        // Point 1 averages with one neighbour on each side. The latitudes 47.0, 47.01 and 47.02
        // give 47.01, and the longitudes 8.0, 8.01 and 8.0 give 8.0 + 0.01 / 3, about 8.00333. The
        // elevation stays 400 because averaging elevations was turned off.
        TrackPoint second = averaged.getPoints().get(1);
        assertEquals(47.01, second.getLatitude(), 1e-6);
        assertEquals(8.0 + 0.01 / 3, second.getLongitude(), 1e-6);
        assertEquals(400, second.getNumericalElevation(), 1e-6);
        assertTrue(drawn(original) && drawn(averaged));
        activity.findViewById(R.id.display_original).performClick();
        assertFalse(drawn(original));
        activity = recreate();
        assertFalse(drawn(original));
        assertTrue(drawn(averaged));

        // Keep original drops the averaged track and leaves the original selected.
        click(activity, "Keep original");
        assertEquals(1, activity.getTrackList().size());
        assertTrue(original.isSelected());

        activity.findViewById(R.id.average).performClick();
        settle();
        dialog = dialog();
        assertEquals(1, ((NumberPicker) dialog.findViewById(R.id.num_neighbor_points)).getValue());
        okBehindProgress(dialog);
        // Keep averaged puts a new Track object with all five points in place of the original.
        click(activity, "Keep averaged");
        assertEquals(1, activity.getTrackList().size());
        Track kept = activity.getTrackList().get(0);
        assertNotSame(original, kept);
        assertEquals(5, kept.getNumPoints());
        assertTrue(kept.isSelected() && activity.isUnsavedChanges());
    }

    @Test
    public void reduceOrAverageOfRecordingTrackIsRefused() throws Exception {
        MapsActivity activity = openAndSelectAll(HEAD
                + track("Live", pt(47.0, 8.0, 1) + pt(47.01, 8.0, 1) + pt(47.02, 8.0, 1)) + "</gpx>");
        // Marking the only track as recording and then redrawing is what disables both job
        // buttons.
        activity.getTrackList().get(0).setRecording(true);
        activity.redrawMap();
        String refusal = activity.getString(R.string.error_cant_do_while_recording);
        for (int id : new int[] {R.id.reduce, R.id.average}) {
            View button = activity.findViewById(id);
            assertFalse(button.isEnabled());
            Dialog before = ShadowDialog.getLatestDialog();
            // performClick runs the listener even on a disabled view, and the app answers with a
            // refusal dialog instead of starting the job.
            button.performClick();
            settle();
            // Comparing with the previous latest dialog proves that each button opened its own new
            // refusal, not a leftover one.
            assertNotSame(before, dialog());
            assertEquals(refusal, shadowOf(dialog()).getMessage().toString());
        }
        assertEquals(1, activity.getTrackList().size());
        assertEquals(MapsActivity.TABS.TAB_TRACKLIST, activity.getCurrentTab());
    }
}
