/*
 * Runs the map editor's file, clipboard, benchmark and undo, fit, rename and recolor actions from
 * button clicks. Most click handlers first check state held by the data manager, such as
 * recording, file I/O, benchmark saving, undo and the data status. Some then ask for confirmation
 * in an AlertDialog before calling GpxFileManager, DbManager or DataManager. Reading, writing and
 * exporting open a progress dialog first and finish in callback methods on this activity, which
 * close the dialog and report the outcome, most of them through runOnUiThread. Edits set the
 * unsaved-changes flag and end with redrawMap and updateUI so the map and controls match the data.
 */
package com.midedor.trackEditor;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.List;

/**
 * The activity is itself every callback the file and database managers need: it receives parsed
 * tracks and waypoints, read and write outcomes, export outcomes and permission results, so those
 * managers never hold a separate listener object.
 */
public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback, GoogleMap.OnPolylineClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener,
        GpxFileManager.TrackProcessor, GpxFileManager.WaypointProcessor,
        GpxFileManager.ReadGpxFileCompletionHandler,
        GpxFileManager.WriteGpxFileCompletionHandler,
        DbManager.DbExportResultHandler,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Reason passed to displayStopRecordingDialog when an action must wait for recording to end;
     * clickNew passes STOP_RECORDING_BEFORE_NEW.
     */
    private enum ReasonsToStopRecording {
        STOP_RECORDING_EXPLICIT,
        STOP_RECORDING_BEFORE_EXIT,
        STOP_RECORDING_BEFORE_NEW,
        STOP_RECORDING_BEFORE_OPEN
    }

    /**
     * Track scope passed to fitObjects; the fit dialog sets ALL, SELECTED, SELECTED_SEGMENTS or
     * NONE from its radio buttons and never FIT_TRACKS_ONE.
     */
    public enum FIT_TRACK_OPTIONS { FIT_TRACKS_ALL,
        FIT_TRACKS_SELECTED,
        FIT_TRACKS_SELECTED_SEGMENTS,
        FIT_TRACKS_ONE,
        FIT_TRACKS_NONE }

    /**
     * Waypoint scope passed to fitObjects alongside the track option, chosen from the fit dialog's
     * second radio group.
     */
    public enum FIT_WAYPOINT_OPTIONS { FIT_WAYPOINTS_ALL,
        FIT_WAYPOINTS_SELECTED,
        FIT_WAYPOINTS_NONE }

    /**
     * Shows the progress dialog before starting the read, so fileReadSuccess and fileReadFailure
     * always have a dialog to close.
     */
    public void openAndReadGPXfile(FileLocator fileLocator, boolean replaceFlag,
                                   boolean computeDistance,
                                   boolean fitTracksWanted) {
        startProgressDialog(getString(R.string.pd_title_reading),
                getString(R.string.pd_msg_reading));
        // The activity is passed in several callback roles, so each parsed track and waypoint
        // arrives through addTrack and addWaypoint and the outcome through fileReadSuccess or
        // fileReadFailure.
        getGpxFileManager().readGPXfile(fileLocator, this,
                replaceFlag, computeDistance, fitTracksWanted, this,
                this, this);
    }

    /**
     * Wraps the counts and flags in a runnable and posts it with runOnUiThread, because UI work
     * must run on the main thread whatever thread the reader reports from.
     */
    @Override
    public void fileReadSuccess(int numTracksRead, int numWaypointsRead,
                                String replaceFlag, boolean computeDistance,
                                boolean cancelled) {
        runOnUiThread(new FileReadSuccessRunnable(numTracksRead,
                numWaypointsRead, replaceFlag,
                computeDistance, cancelled));
    }

    @Override
    public void fileReadFailure(String message) {
        runOnUiThread(new FileReadFailureRunnable(message));
    }

    /**
     * Holds the parser's message until the runnable runs on the UI thread.
     */
    private class FileReadFailureRunnable implements Runnable {
        private String mMessage;

        public FileReadFailureRunnable(String message) {
            mMessage = message;
        }

        @Override
        public void run() {
            stopProgressDialog();

            String title = getString(R.string.dlg_title_parse_error);
            // The parser's message is formatted into the localized parse-error text, which is then
            // shown as the dialog message.
            String msg = getString(R.string.dlg_msg_parse_error, mMessage);
            displayError(title, msg);
        }
    }

    /**
     * The request code is handed to the file picker so the picker's result can be matched to the
     * action that asked for it.
     */
    private void getInputFilename(int requestCode) {
        Util.getFilenameOpen(this, requestCode);
    }

    /**
     * Save and Save As both pass 103, and export passes 104, so the code alone tells the export
     * result apart from the save results.
     */
    private void getOutputFilename(int requestCode) {
        Util.getFilenameSave(this, requestCode);
    }

    /**
     * Resets the data with initMapData and clears the drawn objects first, so that redrawMap and
     * updateUI afterwards run against the empty state.
     */
    public void clearAllData() {
        initMapData();
        removeAllFromMap();

        setUnsavedChanges(false);
        redrawMap();
        updateUI();
    }

    /**
     * Shows an untitled dialog with the given text; clickCopy and clickPaste also use it for plain
     * information. Any exception while building or showing the dialog is swallowed, so the caller
     * never sees a failure to display.
     */
    public void displayError(String message) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(message);
            dialogBuilder.show();
        } catch (Exception e) {
            ; // punt
        }
    }

    /**
     * Delegates to Util with the string resource ID.
     */
    public void displayError(int messageID) {
        Util.displayError(this, messageID);
    }

    /**
     * Passes only the message on to Util.displayError.
     */
    public void displayError(String title, String message) {
        Util.displayError(this, message);
    }

    /**
     * Resolves both resource IDs through the builder; as with the string form, any exception while
     * showing is swallowed.
     */
    public void displayError(int titleID, int messageID) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(titleID);
            dialogBuilder.setMessage(messageID);
            dialogBuilder.show();
        } catch (Exception e) {
            ; // punt
        }
    }

    // The signature of the handler must match the target of the
    // android:onClick command, or Android throws an inflation exception.
    public void clickSave(View unused) {
        // Delegates so that doSave can also be called from code that has no View.
        doSave();
    }

    /**
     * Saves silently over the current file when one is set and writeable; otherwise it falls back
     * to the same filename picker that Save As uses, with request code 103.
     */
    public void doSave() {
        // If the storage-permission check fails, this click ends here and nothing is written.
        if (!Util.checkFileStoragePermission(this, 3)) {
            return;
        }

        GpxFileManager fileManager = getGpxFileManager();
        // Both conditions must hold: a current file that cannot be written still goes through the
        // picker, so a read-only source is never overwritten in place.
        if (fileManager.isCurrentFilepath() && fileManager.isWriteableFile()) {
            saveAsGotFilename(fileManager.getCurrentFile(), true);
        } else {
            getOutputFilename(103);
        }
    }

    public void clickSaveAs(View unused) {
        doSaveAs();
    }

    /**
     * Always asks for a new filename, even when a current file exists; the permission check uses a
     * different request code (4) from Save (3).
     */
    public void doSaveAs() {
        if (!Util.checkFileStoragePermission(this, 4)) {
            return;
        }

        getOutputFilename(103);
    }

    /**
     * Shows the progress dialog, then hands the writer the target locator and the results of
     * getCopyOfTrackList and getCopyOfWaypointList. The outcome arrives in fileWriteSuccess or
     * fileWriteFailure.
     */
    public void saveAsGotFilename(FileLocator fileLocator, boolean isSilentSave) {
        startProgressDialog(getString(R.string.pd_title_writing),
                getString(R.string.pd_msg_writing));
        getGpxFileManager().writeGPXfile(this, fileLocator, isSilentSave, true,
                getCopyOfTrackList(),
                getCopyOfWaypointList(),
                this);

        // The filename label is refreshed as soon as writeGPXfile returns, not from the completion
        // callbacks, so it shows whatever current file the manager holds at that moment.
        updateCurrentGPXfilename();
    }

    /**
     * Clears the unsaved flag only on a reported success, so a failed write leaves the data marked
     * as unsaved. It then closes the progress dialog and shows a toast.
     */
    @Override
    public void fileWriteSuccess() {
        setUnsavedChanges(false);

        stopProgressDialog();

        Util.displayToast(this, getResources().getString(R.string.info_write_gpx_file));
    }

    /**
     * Posts the error to the UI thread, where the runnable closes the progress dialog before
     * showing the message.
     */
    @Override
    public void fileWriteFailure(String message) {
        runOnUiThread(new FileWriteFailureRunnable(message));
    }

    /**
     * Used both for GPX write failures and for database export failures; it shows the raw message
     * in an untitled dialog.
     */
    private class FileWriteFailureRunnable implements Runnable {
        private String mMessage;

        public FileWriteFailureRunnable(String message) {
            mMessage = message;
        }

        @Override
        public void run() {
            stopProgressDialog();
            displayError(mMessage);
        }
    }

    /**
     * Recording blocks a new document: the stop-recording dialog is shown instead. With unsaved
     * changes, doNew is deferred as a runnable for the save or discard dialog; otherwise it runs
     * at once.
     */
    public void clickNew(View unused) {
        if (getDataManager().isRecording()) {
            displayStopRecordingDialog(ReasonsToStopRecording.STOP_RECORDING_BEFORE_NEW);
            return;
        }

        if (isUnsavedChanges()) {
            showSaveDiscardDialog(new Runnable() {
                public void run() {
                    doNew();
                }
            });
        } else {
            doNew();
        }
    }

    /**
     * Clears the map data, the benchmarks and the current file, then refreshes the filename label
     * and the controls.
     */
    public void doNew() {
        clearAllData();
        getDataManager().clearBenchmarks();
        getGpxFileManager().setCurrentFilepath("");
        // Both the path and the locator are reset before updateCurrentGPXfilename reads them.
        getGpxFileManager().setCurrentFile(null);
        updateCurrentGPXfilename();
        updateUI();
        setAskUserToSave(true);
    }

    /**
     * Copies the selected tracks and waypoints to the data manager's clipboard and reports the
     * counts in a message dialog.
     */
    public void clickCopy(View unused) {
        DataManager dataManager = getDataManager();
        SelectionSummary summary = getSelectionSummary();

        int numTracksCopied = summary.numTracksSelected();
        int numWaypointsCopied = summary.numWaypointsSelected();
        int numTracksWithWaypoints = summary.numTracksPartiallySelected();

        // An empty selection reports an error and leaves the clipboard unchanged.
        if (numTracksCopied + numWaypointsCopied == 0) {
            displayError(R.string.error_nothing_to_copy);
        } else {
            dataManager.copyTracksToClipboard();
            dataManager.copyWaypointsToClipboard();

            String message;
            // The message depends on partially selected tracks. Example: 2 tracks and 3 waypoints
            // with no partial selection give info_copy with (2, 3); if 1 track is partial,
            // info_copy_but_not_waypoints gets (1, 2, 3).
            if (numTracksWithWaypoints == 0) {
                message = getString(R.string.info_copy,
                        numTracksCopied, numWaypointsCopied);
            } else {
                message = getString(R.string.info_copy_but_not_waypoints,
                        numTracksWithWaypoints, numTracksCopied,
                        numWaypointsCopied);
            }

            displayError(message);
            updateUI();
        }
    }

    /**
     * Adds a new object for each clipboard entry, so the same clipboard can be pasted many times
     * and later edits never reach the clipboard contents.
     */
    public void clickPaste(View unused) {
        DataManager dataManager = getDataManager();

        List<Track> tracksToPaste = dataManager.getClipboardTracks();
        List<Waypoint> waypointsToPaste = dataManager.getClipboardWaypoints();
        // If either clipboard list is null, the paste stops silently with no message and no
        // change.
        if (tracksToPaste == null || waypointsToPaste == null) {
            return;
        }

        // The counters end equal to the two list sizes; they feed the info_paste message.
        int numTracksPasted = 0;
        for (Track t : tracksToPaste) {
            Track newTrack = new Track(t); // do not paste by reference!
            addTrackToList(newTrack);
            numTracksPasted++;
        }

        int numWaypointsPasted = 0;
        for (Waypoint w : waypointsToPaste) {
            Waypoint newWaypoint = new Waypoint(w);
            addWaypointToList(newWaypoint);
            numWaypointsPasted++;
        }

        String message = getString(R.string.info_paste, numTracksPasted,
                numWaypointsPasted);

        // Marks changes as unsaved even when both lists were empty and nothing was added.
        setUnsavedChanges(true);
        displayError(message);
        redrawMap();
        updateUI();
    }

    /**
     * Checks that nothing else blocks taking a benchmark: recording, file I/O, a benchmark save,
     * an undo, and finally whether the status may move to SAVING. A benchmark that already exists
     * needs confirmation before it is replaced.
     */
    public void clickSetBenchmark(View unused) {
        if (getDataManager().isRecording()) {
            displayRecordingComplaintDialog();
            return;
        }

        if (getDataManager().fileIOinProgress()) {
            displayError(R.string.error_file_io_in_progress);
            return;
        }

        if (getDataManager().benchmarkSavingInProgress()) {
            displayError(R.string.error_benchmark_in_progress);
            return;
        }

        if (getDataManager().undoInProgress()) {
            displayError(R.string.error_undo_in_progress);
            return;
        }

        // This only tests whether the status may change. The status is actually claimed in
        // setBenchmark2, which checks again because the confirmation dialog can sit in between.
        if (!getDataManager().testChangeDataStatus(
                DataManager.DataStatus.SAVING)) {
            displayError(R.string.error_other_activity);
            return;
        }

        if (getDataManager().isBenchmark()) {
            confirmNewBenchmark();
        } else {
            setBenchmark2();
        }
    }

    /**
     * Cancel simply closes the dialog; OK proceeds to setBenchmark2.
     */
    public void confirmNewBenchmark() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapsActivity.this);

        alertDialog.setTitle(R.string.dlg_title_confirm_new_benchmark);
        alertDialog.setMessage(R.string.dlg_msg_confirm_new_benchmark);

        alertDialog.setNegativeButton(android.R.string.cancel, null);
        alertDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setBenchmark2();
                    }
                });
        alertDialog.show();
    }

    /**
     * Claims the SAVING status, takes the benchmark, then always returns the status to NO_ACTIVITY
     * so later actions are not blocked, whether or not it succeeded.
     */
    public void setBenchmark2() {
        if (!getDataManager().changeDataStatus(DataManager.DataStatus.SAVING)) {
            displayError(R.string.error_other_activity);
            return;
        }

        // A toast reports success and an error dialog reports failure; updateUI runs in both
        // cases.
        boolean setBenchmarkSuccessful = doSetBenchmark();
        getDataManager().changeDataStatus(DataManager.DataStatus.NO_ACTIVITY);
        if (setBenchmarkSuccessful) {
            Util.displayToast(this, R.string.info_benchmark_created);
        } else {
            displayError(R.string.error_benchmark_not_created);
        }

        updateUI();
    }

    /**
     * Turns any Exception or Error thrown by DataManager.setBenchmark into a false result, so the
     * status reset in setBenchmark2 always runs.
     */
    public boolean doSetBenchmark() {
        boolean successful = false;
        try {
            getDataManager().setBenchmark();
            successful = true;
        } catch (Exception | Error e) {
            ;
        }
        return successful;
    }

    /**
     * Undo needs an existing benchmark, no recording, no benchmark save or undo in progress, and
     * permission to move to RESTORING; it then asks for confirmation.
     */
    public void clickUndo(View unused) {
        if (getDataManager().isRecording()) {
            displayRecordingComplaintDialog();
            return;
        }

        if (!getDataManager().isBenchmark()) {
            displayError(R.string.error_no_benchmark);
            return;
        }

        if (getDataManager().benchmarkSavingInProgress()) {
            displayError(R.string.error_benchmark_in_progress);
            return;
        }

        if (getDataManager().undoInProgress()) {
            displayError(R.string.error_undo_in_progress);
            return;
        }

        if (!getDataManager().testChangeDataStatus(
                DataManager.DataStatus.RESTORING)) {
            displayError(R.string.error_other_activity);
            return;
        }

        confirmUndo();
    }

    /**
     * OK posts the restore with runOnUiThread; a dialog click already runs on the UI thread, so
     * the runnable runs at once.
     */
    public void confirmUndo() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapsActivity.this);

        alertDialog.setTitle(R.string.dlg_title_confirm_undo);
        alertDialog.setMessage(R.string.dlg_msg_confirm_undo);

        alertDialog.setNegativeButton(android.R.string.cancel, null);
        alertDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new ConfirmedUndoRunnable());
                    }
                });
        alertDialog.show();
    }

    /**
     * Restores the benchmark under the RESTORING status and always returns the status to
     * NO_ACTIVITY. It turns any Exception or Error into an error dialog.
     */
    public class ConfirmedUndoRunnable implements Runnable {
        @Override
        public void run() {
            boolean restoreSuccessful = true;
            if (getDataManager().changeDataStatus(
                    DataManager.DataStatus.RESTORING)) {
                try {
                    getDataManager().restoreBenchmark();
                } catch (Exception | Error e) {
                    restoreSuccessful = false;
                }
            }
            getDataManager().changeDataStatus(
                    DataManager.DataStatus.NO_ACTIVITY);
            if (restoreSuccessful) {
                // After a restore, the map is cleared before redrawing, so objects drawn from the
                // data before the undo do not stay on screen; the data is marked unsaved.
                setUnsavedChanges(true);
                removeAllFromMap();
                redrawMap();
                updateUI();
                new ToastDialogBuilder(MapsActivity.this,
                        R.string.info_successful_undo).show();
            } else {
                displayError(R.string.error_info_not_successful);
            }
        }
    }

    /**
     * Each of the two views is checked for null on its own, so a layout without one of them still
     * updates the other. With no current file, the label shows the no-file text and the name is
     * blanked.
     */
    public void updateCurrentGPXfilename() {
        TextView textViewLabel = (TextView) findViewById(R.id.label_current_filename);
        TextView textViewCurrentFilename = (TextView) findViewById(R.id.current_filename);
        if (getGpxFileManager().isCurrentFilepath()) {
            if (textViewLabel != null) {
                textViewLabel.setText(getString(R.string.label_current_gpx_file));
            }
            if (textViewCurrentFilename != null) {
                FileLocator currentFile = getGpxFileManager()
                        .getCurrentFile();
                textViewCurrentFilename.setText(currentFile.getDisplayName());
            }
        } else {
            if (textViewLabel != null) {
                String msg = getString(R.string.info_no_current_filename);
                textViewLabel.setText(msg);
            }
            if (textViewCurrentFilename != null) {
                textViewCurrentFilename.setText("");
            }
        }
    }

    /**
     * Called by the GPX reader for each parsed track; it appends the track to the activity's list.
     */
    @Override
    public void addTrack(Track track) {
        addTrackToList(track);
    }

    /**
     * Called by the GPX reader for each parsed waypoint; it appends the waypoint to the activity's
     * list.
     */
    @Override
    public void addWaypoint(Waypoint waypoint) {
        addWaypointToList(waypoint);
    }

    /**
     * Asks for an output filename with request code 104; the result is expected to lead to
     * exportGotFilename.
     */
    public void clickExport(View unused) {
        getOutputFilename(104);
    }

    /**
     * Only the track list is passed to the exporter, so waypoints are not part of the export. The
     * outcome returns through handleDbExportSuccess or handleDbExportFailure.
     */
    public void exportGotFilename(String filename) {
        startProgressDialog(getString(R.string.pd_title_exporting),
                getString(R.string.pd_msg_exporting));
        DbManager.exportToDb(filename, getCopyOfTrackList(), this);
    }

    /**
     * Closes the progress dialog directly, then posts the toast to the UI thread.
     */
    @Override
    public void handleDbExportSuccess() {
        stopProgressDialog();
        runOnUiThread(new Runnable() {
            public void run() {
                Util.displayToast(MapsActivity.this, getString(R.string.info_export));
            }
        });
    }

    /**
     * Reuses the write-failure runnable so an export error is shown the same way as a GPX write
     * error.
     */
    @Override
    public void handleDbExportFailure(String message) {
        stopProgressDialog();
        runOnUiThread(new FileWriteFailureRunnable(message));
    }

    /**
     * Selection changes alter only the drawing, so the unsaved flag is left as it is.
     */
    public void clickSelectNone(View unused) {
        deselectAllTrackSegments();
        deselectAllWaypoints();
        redrawMap();
    }

    public void clickFitAll(View unused) {
        showFitOptionsDialog();
    }

    /**
     * Builds the fit dialog from a layout resource that the dialog inflates itself, so the
     * listener finds the radio buttons on the dialog. The two chosen options go to fitObjects.
     */
    public void showFitOptionsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapsActivity.this);
        alertDialog.setTitle(R.string.dlg_title_fit_options);
        alertDialog.setView(R.layout.dialog_fit_options);

        alertDialog.setNegativeButton(android.R.string.cancel, null);
        alertDialog.setPositiveButton(R.string.dlg_button_continue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RadioButton button;
                        RadioButton button2;
                        RadioButton button3;
                        RadioButton button4;
                        RadioButton button5;
                        RadioButton button6;
                        RadioButton button7;

                        // Both options default to ALL, which is kept when no button in a group is
                        // checked or its view is missing.
                        FIT_TRACK_OPTIONS trackOption = FIT_TRACK_OPTIONS.FIT_TRACKS_ALL;
                        FIT_WAYPOINT_OPTIONS waypointOption = FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_ALL;

                        // The click callback receives the dialog created by this androidx builder,
                        // so the cast to AlertDialog holds.
                        AlertDialog dlg = (AlertDialog)dialog;
                        button = dlg.findViewById(R.id.fit_tracks_all);
                        // The checks run in order and a later checked button overrides an earlier
                        // one. Example: if fit_tracks_selected_segments is checked, trackOption
                        // ends as FIT_TRACKS_SELECTED_SEGMENTS.
                        if (button != null && button instanceof RadioButton && button.isChecked()) {
                            trackOption = FIT_TRACK_OPTIONS.FIT_TRACKS_ALL;
                        }

                        button2 = dlg.findViewById(R.id.fit_tracks_selected);
                        if (button2 != null && button2 instanceof RadioButton && button2.isChecked()) {
                            trackOption = FIT_TRACK_OPTIONS.FIT_TRACKS_SELECTED;
                        }

                        button3 = dlg.findViewById(R.id.fit_tracks_none);
                        if (button3 != null && button3 instanceof RadioButton && button3.isChecked()) {
                            trackOption = FIT_TRACK_OPTIONS.FIT_TRACKS_NONE;
                        }

                        button4 = dlg.findViewById(R.id.fit_tracks_selected_segments);
                        if (button4 != null && button4 instanceof RadioButton && button4.isChecked()) {
                            trackOption = FIT_TRACK_OPTIONS.FIT_TRACKS_SELECTED_SEGMENTS;
                        }

                        button5 = dlg.findViewById(R.id.fit_waypoints_all);
                        if (button5 != null && button5 instanceof RadioButton && button5.isChecked()) {
                            waypointOption = FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_ALL;
                        }

                        button6 = dlg.findViewById(R.id.fit_waypoints_selected);
                        if (button6 != null && button2 instanceof RadioButton && button6.isChecked()) {
                            waypointOption = FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_SELECTED;
                        }

                        button7 = dlg.findViewById(R.id.fit_waypoints_none);
                        if (button7 != null && button7 instanceof RadioButton && button7.isChecked()) {
                            waypointOption = FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_NONE;
                        }

                        fitObjects(trackOption, waypointOption);
                    }
                });
        alertDialog.show();
    }

    /**
     * Rename needs exactly one selected track or exactly one selected waypoint, not both. Example:
     * 1 track and 1 waypoint makes both flags true and returns, and 2 tracks with 0 waypoints
     * makes both false and returns.
     */
    public void clickRename(View unused) {
        SelectionSummary summary = getSelectionSummary();
        if (summary == null) return;


        boolean trackSelected = summary.numTracksSelected() == 1;
        boolean waypointSelected = summary.numWaypointsSelected() == 1;

        if (trackSelected == waypointSelected) return;

        if (trackSelected) {
            showTrackNameDialog(summary.selectedTrack());
        }

        if (waypointSelected) {
            showWaypointNameDialog(summary.selectedWaypoint());
        }
    }

    /**
     * Prefills the editor with the current name. On OK the text is trimmed and stored, even if it
     * is empty, and the waypoint is marked modified and the data unsaved. The dialog cannot be
     * cancelled by tapping outside, so only its buttons close it.
     */
    public void showWaypointNameDialog(final Waypoint waypointToEdit) {
        if (waypointToEdit == null) return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapsActivity.this);

        alertDialog.setTitle(R.string.dlg_title_waypointname);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_waypoint_name, null);

        alertDialog.setView(dialogView);

        final EditText waypointNameView = (EditText) dialogView.findViewById(R.id.dlg_waypointname);

        waypointNameView.setText(waypointToEdit.getName());

        // Looked up on the activity, not on the dialog, so the on-screen name label changes at
        // once; a layout without that view just skips the label update.
        final TextView objectNameView = (TextView) findViewById(R.id.objectName);

        alertDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = waypointNameView.getText().toString().trim();
                        waypointToEdit.setName(name);
                        setUnsavedChanges(true);
                        waypointToEdit.setModified();
                        if (objectNameView != null) {
                            objectNameView.setText(name);
                        }
                    }
                });

        alertDialog.setNegativeButton(android.R.string.cancel, null);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Recoloring needs at least one selected track and no partially selected track.
     */
    public void clickChangeTrackColor(View unused) {
        SelectionSummary summary = getSelectionSummary();
        if (summary == null) return;

        if (summary.numTracksSelected() <= 0) return;

        if (summary.numTracksPartiallySelected() > 0) return;

        showTrackColorDialog(summary.selectedTracks());
    }

    /**
     * Shows the shared colour in the swatch when all tracks match; otherwise it hides the swatch
     * and shows many_colors. Example: two red tracks are uniform, while a red and a blue track are
     * not.
     */
    public void showTrackColorDialog(final List<Track> tracks) {
        if (tracks.size() == 0) return;

        final int color = tracks.get(0).getColor();
        boolean uniformColor = true;
        for (Track track : tracks) {
            if (track.getColor() != color) {
                uniformColor = false;
                break;
            }
        }


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapsActivity.this);

        alertDialog.setTitle(R.string.dlg_title_color);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_colors, null);

        alertDialog.setView(dialogView);

        final View currentColorView = dialogView.findViewById(R.id.current_color);
        View manyColorsView = dialogView.findViewById(R.id.many_colors);
        if (currentColorView != null && manyColorsView != null) {
            if (uniformColor) {
                currentColorView.setBackgroundColor(color);
            } else {
                currentColorView.setVisibility(View.GONE);
            }
            // INVISIBLE keeps the space of the many_colors view when the colours are uniform;
            // VISIBLE shows it for mixed colours.
            manyColorsView.setVisibility(uniformColor ? View.INVISIBLE : View.VISIBLE);
        }

        alertDialog.setNegativeButton(android.R.string.cancel, null);
        alertDialog.setPositiveButton(R.string.dlg_button_change_color,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentColorView == null) {
                            return;
                        }

                        // The swatch background holds the chosen colour; without a ColorDrawable
                        // there, OK changes nothing.
                        Drawable background = currentColorView.getBackground();
                        if (!(background instanceof ColorDrawable)) {
                            return;
                        }

                        // clickSelectColor writes the picked colour into the swatch, so this reads
                        // either that colour or the starting uniform colour.
                        int newColor = ((ColorDrawable)background).getColor();

                        for (Track track : tracks) {
                            track.setColor(newColor);
                        }

                        redrawMap();
                        setUnsavedChanges(true);
                    }
                });
        alertDialog.show();
    }

    // handler for color selection in color dialog
    public void clickSelectColor(View colorView) {
        // The colour comes from the clicked view's background; a GradientDrawable maps to white,
        // and any other background ignores the click.
        int colorID;
        Drawable background = colorView.getBackground();
        if (background instanceof ColorDrawable) {
            colorID = ((ColorDrawable) background).getColor();
        }
        else if (background instanceof GradientDrawable) {
            colorID = Color.WHITE;
        } else  {
            return;
        }

        // walk up the view hierarchy to the root of the color dialog
        View dialogView;

        // Walks up the parents until the view with ID color_dialog_root. It gives up if the chain
        // ends or reaches a parent that is not a View, as the top of a window is not.
        ViewParent parentView = colorView.getParent();
        while (true) {
            if (parentView == null) {
                return;
            }

            if (!(parentView instanceof View)) {
                return;
            }

            dialogView = (View)parentView;
            if (dialogView.getId() == R.id.color_dialog_root) {
                break;
            }

            parentView = dialogView.getParent();
        }

        View currentColorView = dialogView.findViewById(R.id.current_color);
        if (currentColorView == null) {
            return;
        }
        currentColorView.setBackgroundColor(colorID);
        // The swatch is made visible again because showTrackColorDialog sets it GONE for mixed
        // colours.
        currentColorView.setVisibility(View.VISIBLE);

        View manyColorsView = dialogView.findViewById(R.id.many_colors);
        if (manyColorsView != null) {
            // many_colors is GONE after a pick, so the swatch shows the single chosen colour and
            // not the mixed state.
            manyColorsView.setVisibility(View.GONE);
        }

        TextView textViewCurrentColorLabel = (TextView)dialogView.findViewById(R.id.label_current_color);
        if (textViewCurrentColorLabel == null) {
            return;
        }
        // The label text changes to show that the swatch now holds a picked colour and not the
        // tracks' current one.
        textViewCurrentColorLabel.setText(R.string.dlg_label_selected_color);
    }


}
