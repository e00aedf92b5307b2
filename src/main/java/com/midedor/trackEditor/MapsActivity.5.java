/*
 * Deletes, splits and joins tracks, track segments and waypoints on the map, based on what the
 * user has selected. Each click handler reads a SelectionSummary, refuses to touch the track being
 * recorded, and picks a path from the counts of selected waypoints, segments, entire tracks and
 * partially selected tracks. Deletions go through confirmation dialogs chained by small Runnable
 * classes, so an extra warning about hidden items can come before the dialog that states the
 * counts. Confirmed deletions mark unsaved changes and redraw the map. splitTrack marks unsaved
 * changes but leaves the redraw to its caller.
 */
package com.midedor.trackEditor;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.List;

/**
 * Implements the map click listeners and the GPX file and database callback interfaces, so map
 * events and file results arrive at the activity itself.
 */
public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback, GoogleMap.OnPolylineClickListener, GoogleMap.OnMarkerClickListener,
         GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener,
        GpxFileManager.TrackProcessor, GpxFileManager.WaypointProcessor,
        GpxFileManager.ReadGpxFileCompletionHandler, GpxFileManager.WriteGpxFileCompletionHandler,
        DbManager.DbExportResultHandler,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Class that implements a runnable used to delete both tracks and waypoints.
     */
    public class DeleteTracksAndSegmentsAndWaypointsRunnable implements Runnable {

        /**
         * Deletes tracks and segments first, then waypoints. It neither marks unsaved changes nor
         * redraws; it is used as the step chained after the hidden-item warning in the mixed
         * deletion chooser.
         */
        public void run() {
            deleteTracksAndSegments();
            deleteWaypoints();
        }
    }

    /**
     * Wraps deleteTracksAndSegments so it can be handed to confirmDeleteHiddenTracksOrSegments as
     * the step to run once the hidden-item warning is accepted.
     */
    public class DeleteTracksAndSegmentsRunnable implements Runnable {

        public void run() {
            deleteTracksAndSegments();
        }
    }

    /**
     * Class that is used to set up a dialog asking the user to confirm deletion of tracks/segments.
     */
    private class ConfirmDeleteTracksAndSegmentsRunnable implements Runnable {
        /**
         * The counts are captured when the runnable is built, so the dialog shows the selection as
         * it was when Delete was clicked, even if the dialog opens later behind the hidden-item
         * warning.
         */
        private int mNumTracksSelected;
        private int mNumSegmentsSelected;
        private int mNumPartiallySelectedTracks;

        public ConfirmDeleteTracksAndSegmentsRunnable(
                int numTracksSelected,
                int numSegmentsSelected,
                int numPartiallySelectedTracks) {
            mNumTracksSelected = numTracksSelected;
            mNumSegmentsSelected = numSegmentsSelected;
            mNumPartiallySelectedTracks = numPartiallySelectedTracks;
        }
        /**
         * Opens the next dialog only; nothing is deleted until that dialog's Delete button is
         * pressed.
         */
        public void run() {
            showDeleteMixedTracksConfirmationDialog(mNumTracksSelected, mNumSegmentsSelected,
                    mNumPartiallySelectedTracks);
        }
    }

    /**
     * Class that is used to set up a dialog asking the user to confirm deletion of segments
     * in partially selected tracks.
     */
    private class ConfirmDeletePartiallySelectedTracksRunnable implements Runnable {
        /**
         * Both counts are fixed at construction for the same reason as in the mixed-tracks
         * runnable: the dialog may open later.
         */
        private int mNumSegmentsSelectedInPartialTracks;
        private int mNumTracksPartiallySelected;

        public ConfirmDeletePartiallySelectedTracksRunnable(
                int numSegmentsSelectedInPartialTracks,
                int numTracksPartiallySelected) {
            mNumSegmentsSelectedInPartialTracks = numSegmentsSelectedInPartialTracks;
            mNumTracksPartiallySelected = numTracksPartiallySelected;
        }
        public void run() {
            showDeletePartialTracksConfirmationDialog(mNumSegmentsSelectedInPartialTracks,
                    mNumTracksPartiallySelected);
        }
    }

    /**
     * Class that is used to set up a dialog asking the user to confirm deletion of tracks.
     */
    private class ConfirmDeleteTracksRunnable implements Runnable {
        /**
         * Number of entire tracks, shown in the message of the dialog this runnable opens.
         */
        private int mNumTracks;

        public ConfirmDeleteTracksRunnable(int numTracks) {
            mNumTracks = numTracks;
        }
        public void run() {
            showDeleteTracksConfirmationDialog(mNumTracks);
        }
    }

    /**
     * Confirms deletion of a single track.
     *
     * @param selectedTrack The track to be deleted.
     */
    public void delete1Track(final Track selectedTrack) {

        // Don't allow deleting the track being recorded.
        if (complainIfRecording(selectedTrack))
            return;

        // The track is passed in rather than taken from the selection, so this path deletes
        // exactly that one track.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_delete_tracks);
        builder.setMessage(R.string.dlg_msg_confirm_delete_track);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dlg_label_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Delete the entire track and its contents.
                ListView trackList = (ListView) findViewById(R.id.trackList);
                // The row is removed from the on-screen track list before the track data is
                // deleted. The redraw comes last, so it draws the state after both removals.
                UiTracklistFragment.deleteTrackFromList(trackList, selectedTrack);
                deleteEntireTrack(selectedTrack);
                setUnsavedChanges(true);
                redrawMap();
            }
        });
        // show returns at once; the deletion happens later inside the click listener, after this
        // method has already returned.
        builder.show();
    }

    /**
     * Delete the selected tracks.
     *
     * @param view
     */
    public void clickDeleteTracks(View view) {
        // A null summary, or one with no entire tracks, ends the click with no dialog. Segments
        // picked from partially selected tracks are ignored by this button.
        SelectionSummary selection = getSelectionSummary();
        if (selection == null)
            return;
        if (selection.numTracksSelected() == 0)
            return;

        // Don't allow deleting the track being recorded.
        for (Track trk : selection.selectedTracks()) {
            // One recording track anywhere in the selection aborts the whole command as soon as
            // complainIfRecording returns true for it.
            if (complainIfRecording(trk))
                return;
        }

        // If any of the tracks are hidden, make sure the user intended to delete them.
        boolean anyHiddenTracks = false;
        // The loop does not stop at the first hidden track. The flag only decides whether the
        // extra hidden-track warning comes before confirmDeleteTracks.
        for (Track trk : selection.selectedTracks()) {
            if (trk.isHidden()) {
                anyHiddenTracks = true;
            }
        }
        if (anyHiddenTracks)
            confirmDeleteHiddenTracks();
        else
            confirmDeleteTracks();
    }

    /**
     * Some of the tracks to be deleted are hidden, so confirm that the user really
     * wants to delete the hidden tracks.
     */
    public void confirmDeleteHiddenTracks() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_delete_hidden_tracks);
        builder.setMessage(getString(R.string.dlg_msg_confirm_delete_hidden_tracks));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dlg_label_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Accepting the hidden-track warning leads to the counting dialog, so the user
                // confirms twice; Cancel at either step deletes nothing.
                confirmDeleteTracks();
            }
        });
        builder.show();
    }

    /**
     * Confirms deletion of the selected entire tracks.
     */
    public void confirmDeleteTracks() {
        // Determine how much will be deleted.
        final Object[] mp = new Object[1];
        // The summary is fetched again here, and the listener keeps it, so the tracks deleted on
        // confirm are exactly the ones selected when this dialog was built.
        final SelectionSummary selected = getSelectionSummary();

        // Ask user to confirm deletion.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_delete_tracks);
        // The count goes into a one-element Object array that serves as getString's format
        // arguments. For example, 3 selected tracks fills the message's first placeholder with 3.
        mp[0] = Integer.valueOf(selected.numTracksSelected());
        builder.setMessage(getString(R.string.dlg_msg_confirm_delete_tracks, mp));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dlg_label_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Delete the selected tracks.
                for (Track trk : selected.selectedTracks()) {
                    // On each pass the track is removed from the list view first and then deleted
                    // from the data.
                    ListView trackList = (ListView) findViewById(R.id.trackList);
                    UiTracklistFragment.deleteTrackFromList(trackList, trk);
                    deleteEntireTrack(trk);
                }
                // Unsaved changes are flagged and the map redrawn once after the loop, not once
                // per track.
                setUnsavedChanges(true);
                redrawMap();
            }
        });
        builder.show();
    }

    /**
     * Allows the user to delete points or tracks.
     *
     * @param view
     */
    public void clickDelete(View view) {
        // All five counts are read once at the start. The branches below use them to pick exactly
        // one dialog path.
        SelectionSummary selected = getSelectionSummary();
        int waypointsSelected = selected.numWaypointsSelected();
        int segmentsSelected = selected.numSegmentsSelected();
        int segmentsInPartialTracks = selected.numSegmentsSelectedInPartialTracks();
        int entireTracksSelected = selected.numTracksSelected();
        int partialTracksSelected = selected.numTracksPartiallySelected();

        // Don't allow deleting the track being recorded.
        List<Track> copyOfTracks = getCopyOfTrackList();
        // Walks a copy of the track list, so the loop is not disturbed if the real list changes.
        // Only the recording track is examined.
        for (Track trk : copyOfTracks) {
            if (!trk.isRecording())
                continue;

            // Don't allow deleting segments on the mapping track.
            synchronized (trk) {
                // Holding the track's lock keeps its last segment and selection flags stable
                // during both checks. Only the last segment of the recording track blocks the
                // delete; its earlier segments can still be deleted.
                Segment lastSegment = trk.getLastSegment();
                if ((lastSegment.isSelected()) && complainIfRecording(lastSegment))
                    return;
                // Don't allow deleting the mapping track itself.
                if ((trk.isSelected()) && complainIfRecording(trk))
                    return;
            }
        }

        // If both tracks and waypoints are selected, ask the user what to do.
        if ((segmentsSelected > 0) && (waypointsSelected > 0)) {
            // Segments and waypoints are both selected. The chooser dialog lets the user pick one
            // kind or both, so no count-based dialog is shown here.
            showMixedWaypointsAndTracksDeletionConfirmationDialog();
            return;
        }

        // If only waypoints are selected, ask the user to confirm deletion.
        if (waypointsSelected > 0) {
            // Reached only when waypoints are selected and no segments are, because the mixed case
            // has already returned above.
            showDeleteWaypointsConfirmationDialog(waypointsSelected);
            return;
        }

        // There are no waypoints selected - it is track(s) and/or segment(s).

        // Both entire tracks and partially selected tracks are selected.
        if ((entireTracksSelected > 0) && (partialTracksSelected > 0)) {
            // For example, one whole track plus two segments taken from another track gives
            // entireTracksSelected 1 and partialTracksSelected 1. This opens the mixed-tracks
            // dialog with 1, segmentsSelected and 1 as its counts.
            Runnable runnable = new ConfirmDeleteTracksAndSegmentsRunnable(
                    entireTracksSelected, segmentsSelected, partialTracksSelected);

            // If any of the tracks are hidden, make sure the user intended to delete them.
            if (anyHiddenTracksOrSegments(selected)) {
                // If a hidden track is involved, the warning dialog runs first and only its Delete
                // button starts the runnable. Otherwise the runnable runs at once.
                confirmDeleteHiddenTracksOrSegments(runnable);
            }
            else
                runnable.run();
            return;
        }
        // If only partial tracks are selected, ask the user to confirm deletion.
        if (partialTracksSelected > 0) {
            // Only partial tracks are selected. The message uses the count of segments within
            // partial tracks, not the overall segmentsSelected.
            Runnable runnable = new ConfirmDeletePartiallySelectedTracksRunnable(
                    segmentsInPartialTracks, partialTracksSelected);

            // If any of the tracks are hidden, make sure the user intended to delete them.
            if (anyHiddenTracksOrSegments(selected)) {
                confirmDeleteHiddenTracksOrSegments(runnable);
            }
            else
                runnable.run();
            return;
        }
        // Only entire tracks are selected.  If any of the tracks are hidden, make sure
        // the user intended to delete them before asking to confirm the deletion.
        Runnable runnable = new ConfirmDeleteTracksRunnable(entireTracksSelected);
        if (anyHiddenTracksOrSegments(selected))
            confirmDeleteHiddenTracksOrSegments(runnable);
        else
            runnable.run();
    }

    /**
     * Determines if any selected tracks or segments are hidden.  (This helps determine whether
     * or not we need to confirm deletion of the tracks or segments.)
     *
     * @param selected  Summary information describing selected objects.
     * @return True if any selected tracks or segments are hidden.
     */
    public boolean anyHiddenTracksOrSegments(SelectionSummary selected) {
        // Checks whole selected tracks first, then partially selected ones, and returns true at
        // the first hidden track. The hidden flag is read from tracks, not from individual
        // segments.
        for (Track trk : selected.selectedTracks()) {
            if (trk.isHidden())
                return true;
        }
        for (Track trk : selected.partiallySelectedTracks()) {
            if (trk.isHidden())
                return true;
        }
        return false;
    }

    /**
     * Some of the items to be deleted are hidden, so confirm that the user really want to
     * delete the hidden items.
     *
     * @param nextDialog    Code to execute next.
     */
    public void confirmDeleteHiddenTracksOrSegments(final Runnable nextDialog) {
        // The caller's next step arrives as nextDialog and runs only when Delete is pressed.
        // Cancel drops it, so none of the chained dialogs or deletions start.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_delete_hidden_tracks_or_segments);
        builder.setMessage(getString(R.string.dlg_msg_confirm_delete_hidden_tracks_or_segments));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dlg_label_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                nextDialog.run();
            }
        });
        builder.show();
    }

    /**
     * Shows a dialog asking the user to confirm deletion of waypoints.
     *
     * @param waypointsSelected     Number of waypoints selected (to be deleted).
     */
    public void showDeleteWaypointsConfirmationDialog(int waypointsSelected) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_delete_waypoints);
        builder.setMessage(getString(R.string.dlg_msg_confirm_delete_waypoints, waypointsSelected));
        // The empty listener only lets the dialog close; nothing is changed on Cancel.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(R.string.dlg_label_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Delete the selected waypoints.
                deleteWaypoints();
                setUnsavedChanges(true);
                redrawMap();
            }
        });
        builder.show();

    }

        /**
         * Some of the items to be deleted are entire tracks and some are segments of
         * partially selected tracks, so confirm the deletion.
         *
         * @param numTracks     Number of entire tracks to be deleted.
         * @param numSegments   Number of track segments to be deleted.
         * @param numPartialTracks   Number of partially selected (something will remain
         *                       after deleting) tracks.
         */
    public void showDeleteMixedTracksConfirmationDialog(int numTracks, int numSegments,
                                                        int numPartialTracks) {
        // The format string takes its three arguments in this order: entire tracks, segments,
        // partial tracks.
        String sb = getString(R.string.dlg_msg_confirm_delete_tracks_mixed, numTracks, numSegments, numPartialTracks);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_delete_tracks);
        builder.setMessage(sb);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(R.string.dlg_label_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Delete the selected tracks and/or segments.
                deleteTracksAndSegments();
                setUnsavedChanges(true);
                redrawMap();
            }
        });
        builder.show();
    }

    /**
     * All of the portions to be deleted are segments of partially selected tracks.
     *
     * @param numSegments       Number of segments of partial tracks to be deleted.
     * @param numPartialTracks  Number of partial tracks (something remains after deleting)
     *                          to be deleted.
     */
    public void showDeletePartialTracksConfirmationDialog(int numSegments, int numPartialTracks)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_delete_tracks);
        // Arguments are passed in this order: segments first, then the number of partial tracks.
        builder.setMessage(getString(R.string.dlg_msg_confirm_delete_partial_tracks,
                numSegments, numPartialTracks));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(R.string.dlg_label_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Delete the selected tracks and/or segments.
                deleteTracksAndSegments();
                setUnsavedChanges(true);
                redrawMap();
            }
        });
        builder.show();
    }

    /**
     * Builds and shows a dialog asking the user to confirm deletion of tracks.
     *
     * @param numTracks     Number of tracks to be deleted.
     */
    public void showDeleteTracksConfirmationDialog(int numTracks) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_delete_tracks);
        // The count is passed straight to getString as a format argument, unlike
        // confirmDeleteTracks, which wraps it in an Object array.
        String sb = getString(R.string.dlg_msg_confirm_delete_tracks, numTracks);
        builder.setMessage(sb);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(R.string.dlg_label_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Delete the selected tracks and/or segments.
                deleteTracksAndSegments();
                setUnsavedChanges(true);
                redrawMap();
            }
        });
        builder.show();
    }

    /**
     * Builds and shows a dialog asking the user about deleting both tracks/segments and waypoints.
     */
    public void showMixedWaypointsAndTracksDeletionConfirmationDialog() {
        // The counts feed the choice labels. The summary is kept final because the item listener
        // checks it for hidden tracks after the user picks.
        final SelectionSummary selection = getSelectionSummary();
        int segmentsSelected = selection.numSegmentsSelected();
        int waypointsSelected = selection.numWaypointsSelected();
        final Resources resources = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_deletions);
        // Item order sets the which values below: 0 for track segments, 1 for waypoints, 2 for
        // both. Each label carries a count, so 4 selected segments shows the segments label
        // followed by (4).
        CharSequence[] choices = {resources.getString(R.string.dlg_del_track_segments) + "("
                + segmentsSelected + ")", resources.getString(R.string.dlg_del_waypoints) + "("
                + waypointsSelected + ")", resources.getString(R.string.dlg_del_both)};
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Runnable runnable = new DeleteTracksAndSegmentsRunnable();
                        // Choice 0 waits behind the hidden-item warning when a selected track is
                        // hidden; otherwise it deletes at once.
                        if (anyHiddenTracksOrSegments(selection))
                            confirmDeleteHiddenTracksOrSegments(runnable);
                        else
                            runnable.run();
                        break;

                    case 1:
                        // Waypoints have no hidden check, so choice 1 deletes straight away.
                        deleteWaypoints();
                        break;

                    case 2:
                        // Reuses the runnable variable declared under case 0. All switch cases
                        // share one scope, and assigning it here makes it usable in this case.
                        runnable = new DeleteTracksAndSegmentsAndWaypointsRunnable();
                        if (anyHiddenTracksOrSegments(selection))
                            confirmDeleteHiddenTracksOrSegments(runnable);
                        else
                            runnable.run();
                        break;
                }
                // Runs after whichever of the three choices was picked.
                setUnsavedChanges(true);
                redrawMap();
            }
        });
        builder.show();
    }

    /**
     * Deletes the selected waypoints.
     */
    public void deleteWaypoints() {
        // Iterates over a copy so that removing from the real list does not disturb the loop. Each
        // removal locks the list returned by getWaypoints, so code that locks the same list never
        // sees a removal half done.
        List<Waypoint> copyOfWaypoints = getCopyOfWaypointList();
        for (Waypoint wpt : copyOfWaypoints) {
            if (wpt.isSelected()) {
                // The waypoint is taken off the map before it is removed from the list.
                undisplayWaypoint(wpt);
                synchronized (getWaypoints()) {
                    getWaypoints().remove(wpt);
                }
            }
        }
    }

    /**
     * Deletes the selected tracks and track segments.
     */
    public void deleteTracksAndSegments() {
        // Works on a copy because deleteSelectedInTrack can add a track to the list through
        // splitTrack while this loop runs.
        List<Track> tracks = getCopyOfTrackList();
        for (Track trk : tracks) {
            deleteSelectedInTrack(trk);
        }
    }

    /**
     * Deletes any selected segments in a track (and deletes the entire track if all of its segments
     * are selected).
     *
     * @param trk   Track to delete (wholly or partially).
     */
    protected void deleteSelectedInTrack(Track trk) {
        // We have to keep checking through the track's segments, synchronizing the check
        // on the track.
        while (true) {

            // Note the lowest (first) selected segment.
            int numSegments = 0;
            // These values are reset on every pass, because each removal or split changes the
            // segment indexes and the track must be scanned again.
            boolean selectedSegmentDetected = false;
            boolean allSegmentsSelected = true;
            int firstSelectedSegment = -1;
            Segment firstSelSeg = null;
            // The scan runs under the track's lock so the segment list and selection flags cannot
            // change while they are counted.
            synchronized (trk) {
                for (Segment seg : trk.getSegments()) {
                    if (seg.isSelected()) {
                        if (!selectedSegmentDetected) {
                            // Only the first selected segment's index and object are kept. For
                            // example, with segments 0 to 4 and segments 2 and 3 selected,
                            // firstSelectedSegment is 2.
                            firstSelectedSegment = numSegments;
                            firstSelSeg = seg;
                        }
                        selectedSegmentDetected = true;
                    }
                    else {
                        allSegmentsSelected = false;
                    }
                    numSegments += 1;
                }
            }

            // If there are no selected segments, then we're done.
            if (!selectedSegmentDetected) {
                // With no selected segment left, the track is unchanged from here on, which also
                // ends the loop after earlier trims and splits.
                break;
            }

            // Are all segments in this track selected?  If so, delete the entire track.
            if (allSegmentsSelected) {
                // Every segment is selected, for example 3 of 3, so the whole track goes in one
                // call and the loop ends.
                deleteEntireTrack(trk);
                break;
            }

            // Does the first segment need to be deleted?  If so, delete it ASAP.
            Segment firstSeg = trk.getFirstSegment();
            // A selected first segment is trimmed off the front and the same track stays in the
            // list; continue forces a fresh scan.
            if ((firstSeg != null) && (firstSeg.isSelected())) {
                undisplaySegment(firstSeg);
                trk.removeFirstPointAndSegment();
                continue;
            }

            // Does the last segment need to be deleted?  If so, delete it ASAP.
            Segment lastSeg = trk.getLastSegment();
            // A selected last segment is trimmed off the end in the same way, and the scan is then
            // repeated.
            if ((lastSeg != null) && (lastSeg.isSelected())) {
                undisplaySegment(lastSeg);
                trk.removeLastPointAndSegment();
                continue;
            }

            // If the first selected segment was not the first, split the track
            // around it, dropping that segment.
            if ((firstSelectedSegment > 0) && (firstSelSeg != null)) {
                // Example: a track with five segments (points 0 to 5) and only segment 2 selected.
                // splitTrack(trk, 2, 3) copies points 0 to 2 into a new track and removes three
                // leading points and segments from trk, so trk starts at point 3. Segment 2, which
                // joined points 2 and 3, ends up in neither track.
                undisplaySegment(firstSelSeg);
                splitTrack(trk, firstSelectedSegment, firstSelectedSegment + 1);
                continue;
            }

            trk.setModified();
            break;
        }
    }

    /*
     * Ensures that two tracks have different colors.
     *
     * @param trk1 First track to check.
     * @param trk2 Second track to check.
     */
    public void ensureDifferentColors(Track trk1, Track trk2) {

        // Get a new color for trk1 if needed.
        int trkColor = trk2.getColor();
        // Only trk1 can be recolored, and only when its color exactly equals trk2's; trk2 keeps
        // its color.
        if (trk1.getColor() == trkColor)
            trk1.setColor(Track.getNextColor());
    }

    /**
     * Splits a track into two tracks.
     *
     * @param view The view that was clicked on.
     */
    public void clickSplit(View view) {
        // The summary is read once; the two selected segments and their indexes all come from it.
        SelectionSummary selection = getSelectionSummary();

        // Do nothing unless exactly two segments are selected.
        if (selection.numSegmentsSelected() != 2)
            return;

        // The two selected segments must share a point; the track is split at that point.
        Segment segment1 = selection.selectedSegments().get(0);
        // The order of selectedSegments does not matter, because the indexes looked up below
        // decide which segment comes later.
        Segment segment2 = selection.selectedSegments().get(1);
        // Two segments that share a point are adjacent; the track is split at that shared point.
        if (!segment1.adjacentTo(segment2)) {

            // Segments do not touch.
            return;
        }

        // Determine which segment is later in the track.
        Track origTrk = segment1.getTrack();
        int segNum1 = origTrk.getSegmentIndex(segment1);
        int segNum2 = origTrk.getSegmentIndex(segment2);
        // For adjacent segments 3 and 4, which share point 4, end1 is 4. splitTrack(origTrk, 4, 4)
        // puts points 0 to 4 in a new track and removes four leading points and segments, so the
        // original starts at point 4. The shared point ends up in both tracks and no segment is
        // lost.
        int end1 = Math.max(segNum1, segNum2);

        // Split the track.
        splitTrack(origTrk, end1, end1);

        // Deselect both segments.
        segment1.setSelected(false);
        // Both segments are deselected so a repeated Split click does not act on the old
        // selection.
        segment2.setSelected(false);
        // A redraw is needed here because splitTrack does not redraw.
        redrawMap();
    }

    /**
     * Split one track into two, without redrawing the map.  (The caller needs to do so.)
     *
     * @param origTrk   Track to split.
     * @param end1      Index of the last point copied into the new track.
     * @param end2      Number of leading points and segments removed from the original track.
     */
    public void splitTrack(Track origTrk, int end1, int end2) {

        // Split the track between the two ends.
        boolean hidden = origTrk.isHidden();
        // The new track takes the original's name and hidden flag but gets a different color, so
        // the two halves can be told apart on the map.
        Track newTrk1 = new Track();
        newTrk1.setName(origTrk.getName());
        newTrk1.setHidden(hidden);
        ensureDifferentColors(newTrk1, origTrk);
        // Copying and trimming both happen under the original track's lock, so other code that
        // locks the track never sees it half split.
        synchronized (origTrk) {
            List<TrackPoint> points = origTrk.getPoints();

            // Copy the initial part of the track to the new track.
            for (int numPoint = 0; numPoint <= end1; numPoint++) {
                // end1 must be a valid point index. The new track receives points 0 through end1
                // inclusive, which is end1 + 1 points in all.
                newTrk1.appendPoint(points.get(numPoint));
            }
            // The new track joins the track list before the original is trimmed.
            addTrackToList(newTrk1);

            // Remove the initial part from the original track.
            int iter = 0;
            // Each pass drops one leading point and segment, so after end2 passes the original
            // starts at what was its point end2.
            while (iter < end2) {
                Segment firstSegment = origTrk.getFirstSegment();
                if (firstSegment != null) {
                    // The segment is removed from the map before it leaves the track. The null
                    // check covers a track that has already run out of segments.
                    undisplaySegment(firstSegment);
                }

                // Delete the first point and segment from the original track.
                origTrk.removeFirstPointAndSegment();
                iter += 1;
            }
            origTrk.setModified();
        }
        // Marks unsaved changes but does not redraw; clickSplit redraws after calling this.
        setUnsavedChanges(true);
    }

    /**
     * Joins the selected items, depending on what is selected.
     *
     * @param view The view that was clicked on.
     */
    public void clickJoin(View view) {
        // The tests below run in a fixed order, and the first one that matches handles the click.
        SelectionSummary selection = getSelectionSummary();
        // Join waypoints if exactly two are selected and no segments are.
        if ((selection.numWaypointsSelected() == 2) && (selection.numSegmentsSelected() == 0)) {
            joinSelectedWaypoints();
            return;
        }

        // If exactly one waypoint and one segment is selected, and that segment
        // is at a track terminus, join it to the waypoint.
        if ((selection.numWaypointsSelected() == 1) && (selection.numSegmentsSelected() == 1)) {
            Segment seg = selection.selectedSegments().get(0);
            // Only a segment at the start or end of its track can be joined to a waypoint; an
            // inner segment makes the click do nothing.
            if (!seg.isTrackTerminus())
                return;

            // Skip/complain if the segment belongs to the recording track.
            if (complainIfRecording(seg))
                return;
            joinSegmentToWaypoint();
            return;
        }

        // If exactly two segments are selected and they are in different tracks,
        // join the tracks.
        if ((selection.numSegmentsSelected() == 2) &&
                ((selection.numTracksPartiallySelected() + selection.numTracksSelected()) == 2) &&
                (selection.numWaypointsSelected() == 0)) {
            // Two selected segments that fall in two different tracks, whether whole or partial,
            // go to the segment-based join.
            joinSegmentsInDifferentTracks();
            return;
        }

        // If exactly two entire tracks are selected and can be joined, join them.
        if ((selection.numTracksSelected() == 2) &&
                (selection.numTracksPartiallySelected() == 0) &&
                isJoin2TracksPossible(selection.selectedTracks())) {
            joinSelectedTracks();
            return;
        }

        // If two segments are selected, and they belong to the same track,
        // ask whether the intermediate points should be eliminated.
        if ((selection.numSegmentsSelected() == 2) &&
                ((selection.numTracksSelected() + selection.numTracksPartiallySelected()) == 1) &&
                (selection.numWaypointsSelected() == 0)) {
            // Two segments in one track are not joined. Instead the user is offered removal of the
            // points between them.
            confirmRemoveIntermediatePoints();
        }
    }

    /**
     * Just join tracks -- don't try to do anything else, because this click was explicit.
     *
     * @param view The view that was clicked on.
     */
    public void clickJoinTracks(View view) {
        SelectionSummary selection = getSelectionSummary();

        // Join only if exactly two entire tracks are selected and they can be joined.
        int selectedTracks = selection.numTracksSelected();
        int partialTracks = selection.numTracksPartiallySelected();
        // Unlike clickJoin, this tries no other kind of join; any other selection makes the click
        // do nothing.
        if ((selectedTracks == 2) && (partialTracks == 0) && isJoin2TracksPossible(selection.selectedTracks()))
            joinSelectedTracks();
    }

    /**
     * Joins the two selected entire tracks at the first pair of matching endpoints found, and does
     * nothing when no endpoints match.
     */
    public void joinSelectedTracks() {
        SelectionSummary selection = getSelectionSummary();
        if (selection == null)
            return;
        List<Track> selectedTracks = selection.selectedTracks();
        if (selectedTracks == null)
            return;
        if (selectedTracks.size() != 2)
            return;
        Track track1 = selectedTracks.get(0);
        Track track2 = selectedTracks.get(1);

        // If the tracks begin or end with matching points, join them at those points.
        // The end of a recording track is never used.
        TrackPoint t1Start = track1.getFirstPoint();
        TrackPoint t1End = track1.getLastPoint();
        TrackPoint t2Start = track2.getFirstPoint();
        TrackPoint t2End = track2.getLastPoint();
        // Clearing a recording track's end point keeps the end-based tests below from matching it,
        // so nothing is joined onto the end of a track that is recording.
        if (track1.isRecording())
            t1End = null;
        if (track2.isRecording())
            t2End = null;

        // The tests run in this order: start/start, start/end, end/start, end/end. For example, if
        // track1 ends where track2 starts, the third test passes track1's last segment and
        // track2's first segment.
        if (t1Start.equals(t2Start)) {
            joinTracksFromSegments(track1.getFirstSegment(), track2.getFirstSegment());
            return;
        }
        if (t1Start.equals(t2End)) {
            joinTracksFromSegments(track1.getFirstSegment(), track2.getLastSegment());
            return;
        }
        if (t1End != null && t1End.equals(t2Start)) {
            joinTracksFromSegments(track1.getLastSegment(), track2.getFirstSegment());
            return;
        }
        if (t1End != null && t1End.equals(t2End)) {
            joinTracksFromSegments(track1.getLastSegment(), track2.getLastSegment());
            return;
        }
    }

    /**
     * Asks if the intermediate points between the two selected segments should be removed.
     */
    public void confirmRemoveIntermediatePoints() {
        // The count is worked out before the dialog is built so the message can state how many
        // points will go. Removal happens only when the positive button is pressed.
        int numPointsToRemove = determineNumberOfIntermediatePointsToRemove();
        Object[] mp = new Object[1];

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_eliminate_intermediate);
        // As in confirmDeleteTracks, the count is wrapped in a one-element Object array that
        // serves as the format arguments.
        mp[0] = Integer.valueOf(numPointsToRemove);
        builder.setMessage(getString(R.string.dlg_msg_confirm_eliminate_intermediate, mp));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(R.string.dlg_label_eliminate_intermediate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                removeIntermediatePoints();
            }
        });
        builder.show();
    }

}
