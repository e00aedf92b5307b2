/*
 * Holds the map screen's state and the small helper classes that carry work between background
 * threads, dialogs and the activity. Long jobs such as reducing or averaging a track run in Thread
 * subclasses, which hand their outcome to a result Runnable posted with runOnUiThread. Each result
 * runnable closes the shared progress dialog before it shows tabs, toasts or errors. One static
 * progress dialog, guarded by a static lock, is opened by StartProgressDialog and closed by
 * StopProgressDialog, so only one is tracked at a time. The app-update path goes from
 * HandleAppUpdateInfo to a download of the change text, then to the update dialog, and from
 * AppDownloadHandler to the install confirmation.
 */
package com.midedor.trackEditor;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the map, GPX, database and permission callback interfaces itself, so the activity can
 * act as the receiver for map clicks, per-track and per-waypoint processing, file read/write
 * completion and database export results.
 */
public class MapsActivity extends FragmentActivity
implements OnMapReadyCallback,
GoogleMap.OnPolylineClickListener,
GoogleMap.OnMarkerClickListener,
GoogleMap.OnMapLongClickListener,
GoogleMap.OnMapClickListener,
GpxFileManager.TrackProcessor,
GpxFileManager.WaypointProcessor,
GpxFileManager.ReadGpxFileCompletionHandler,
GpxFileManager.WriteGpxFileCompletionHandler,
DbManager.DbExportResultHandler,
ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The current MapsActivity.
     */
    public static MapsActivity sMapsActivity;

    /**
     * Allows access to the Google Map.
     */
    private GoogleMap mMap;

    /**
     * The saved position of the map's camera.
     */
    private CameraPosition mSavedMapCameraPosition;

    /**
     * Allows access to the data.
     */
    protected DataManager mDataManager;

    /**
     * Info about the track(s) and segment(s) currently selected.
     */
    protected SelectionSummary mSelectionSummary;

    /**
     * Returns whichever instance was last stored in the static field; it stays null until one is
     * stored, and because it is static it is not tied to any one activity instance.
     */
    public static MapsActivity getMapsActivity() {
        return sMapsActivity;
    }

    public static void setMapsActivity(MapsActivity sMapsActivity) {
        MapsActivity.sMapsActivity = sMapsActivity;
    }

    /**
     * Plain accessor; nothing here applies the stored position to mMap.
     */
    public CameraPosition getSavedMapCameraPosition() {
        return mSavedMapCameraPosition;
    }

    public void setSavedMapCameraPosition(CameraPosition mSavedMapCameraPosition) {
        this.mSavedMapCameraPosition = mSavedMapCameraPosition;
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public SelectionSummary getSelectionSummary() {
        return mSelectionSummary;
    }

    public void setSelectionSummary(SelectionSummary mSelectionSummary) {
        this.mSelectionSummary = mSelectionSummary;
    }

    /**
     * The available tabs.
     */
    public enum TABS {
        /**
         * Nothing selected.
         */
        TAB_NONE,

        /**
         * The File tab.
         */
        TAB_FILE,

        /**
         * The Edit tab.
         */
        TAB_EDIT,

        /**
         * The track list tab.
         */
        TAB_TRACKLIST,

        /**
         * The segment tab.
         */
        TAB_SEGMENTS,

        /**
         * The Reduce tab.
         */
        TAB_REDUCE,

        /**
         * The Running Average tab.
         */
        TAB_AVERAGE,

        /**
         * The Settings tab.
         */
        TAB_SETTINGS,

        /**
         * Full-screen map (no tabs).
         */
        TAB_FULL_SCREEN_MAP};

    /**
     * Which tracks to fit into the map.
     */
    public enum FIT_TRACK_OPTIONS {
        /**
         * Passed to fitObjects; after a file read, FIT_TRACKS_ALL is passed together with
         * FIT_WAYPOINTS_ALL so every loaded object is brought into view.
         */
        FIT_TRACKS_ALL,
        FIT_TRACKS_SELECTED,
        FIT_TRACKS_SELECTED_SEGMENTS,
        FIT_TRACKS_ONE,
        FIT_TRACKS_NONE
    }

    /**
     * Which waypoints to fit into the map.
     */
    public enum FIT_WAYPOINT_OPTIONS {
        /**
         * Waypoint counterpart of FIT_TRACK_OPTIONS, passed alongside it to fitObjects.
         */
        FIT_WAYPOINTS_ALL,
        FIT_WAYPOINTS_SELECTED,
        FIT_WAYPOINTS_NONE
    }

    /**
     * The currently-selected tab, if any.
     */
    public TABS mCurrentTab = TABS.TAB_NONE;

    /**
     * The currently-selected UI fragment, if any.
     */
    protected Fragment mCurrentUIfragment;

    /**
     * Used to access GPX files.
     */
    protected GpxFileManager mGpxFileManager;

    /**
     * The first segment to join.
     */
    protected Segment mJoinSegment1;

    /**
     * The second segment to join.
     */
    protected Segment mJoinSegment2;

    /**
     * The new track name to use when joining segments.
     */
    protected String mJoinTrackName;

    /**
     * Informational dialog (or null), if any.
     */
    private Dialog mInfoDialog;

    /**
     * Navigation Information Dialog (or null), if any.
     */
    public Dialog mNavInfoDialog;

    /**
     * Are we currently collecting navigation info?
     */
    protected boolean mNavInfoInProgress = false;

    /**
     * A runnable to start displaying navigation info again.
     */
    public class RestartNavInfoRunnable extends TimerTask {
        /**
         * Kept so each retry can pass the same target on to the next runnable and finally to
         * displayNavigationInfoDialog.
         */
        private NavInfoRefreshableDialogBuilder.WhereClicked mNavigationTarget;

        /**
         * Constructor.
         *
         * @param whereToNavigate
         * Where to navigate.
         */
        public RestartNavInfoRunnable(NavInfoRefreshableDialogBuilder.WhereClicked whereToNavigate) {
            mNavigationTarget = whereToNavigate;
        }

        /**
         * Run
         */
        @Override
        public void run() {
            // See if the map is ready.
            if (mMap != null) {
                // Yes. Display a navigation info dialog for the user.
                runOnUiThread(new Runnable() {
                    // TimerTask.run executes on the Timer's own thread, so the dialog is built on
                    // the UI thread instead.
                    public void run() {
                        displayNavigationInfoDialog(mNavigationTarget);
                    }
                });
            } else {
                // No, the map is not ready. Create a new runnable.
                RestartNavInfoRunnable restartNavInfoRunnable = new RestartNavInfoRunnable(mNavigationTarget);

                // Wait half a second before trying again.
                Timer startTimer = new Timer();
                // A fresh task and Timer are needed because a TimerTask cannot be scheduled again
                // once it has run; this repeats every 500 ms until mMap is set, with no limit on
                // attempts.
                startTimer.schedule(restartNavInfoRunnable, 500);
            }
        }
    }

    /**
     * An object of this class handles information about the current and latest versions of
     * the Android application.
     */
    public class HandleAppUpdateInfo implements AppUpdate.AppUpdateHandler {
        /**
         * "This" activity.
         */
        protected Context mContext;

        /**
         * Should the user be informed if there is no update available?
         */
        protected boolean mInformIfNoUpdateAvailable;

        /**
         * Constructor
         *
         * @param context
         * The context of the activity.
         *
         * @param informIfNoUpdateAvailable
         * True if the user should be informed if no update is available.
         */
        public HandleAppUpdateInfo (Context context, boolean informIfNoUpdateAvailable) {
            mContext = context;
            mInformIfNoUpdateAvailable = informIfNoUpdateAvailable;
        }

        /**
         * Do the following if an update is available.
         */
        public void deliverUpdate(final AppUpdate.AppInfo appInfo) {
            // Fetches the change text before anything is shown; DownloadWhatsNewHandler shows the
            // update dialog whether or not that download succeeds.
            AppUpdate.getWhatsNew(MapsActivity.this, new DownloadWhatsNewHandler(appInfo));
        }

        /**
         * Do the following if no update is available.
         */
        public void deliverNoUpdate() {
            // Silent checks stop here; only a check made with informIfNoUpdateAvailable true tells
            // the user that the app is current.
            if (!getInformIfNoUpdateAvailable()) {
                return;
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    // Posted to the UI thread so the dialog is built there, whichever thread
                    // delivers this callback.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                    builder.setMessage(R.string.appIsUpToDate);
                    builder.show();
                }
            });
        }

        /**
         * Display/deliver an error.
         */
        public void deliverError (String errorMsg) {
            // Allow the check for an update to be done again.
            sAlreadyCheckedForAppUpdate = false;

            // The static flag is cleared first so a later check can run again; the failure is then
            // reported the same way as "no update", and only when the user asked to be told.
            deliverNoUpdate(); // Could not check for update.
        }

        /**
         * Get the context of the activity.
         *
         * @return
         * The context of the activity.
         */
        public Context getContext(){
            return mContext;
        }

        /**
         * Get informIfNoUpdateAvailable.
         *
         * @return
         * True if the user should be informed if no update is available; false otherwise.
         */
        public boolean getInformIfNoUpdateAvailable () { return mInformIfNoUpdateAvailable; }
    }

    /**
     * Has the check for application update(s) already been done?
     */
    static boolean sAlreadyCheckedForAppUpdate;

    /**
     * getDefaultLineWidth.
     * @return
     * The default line width (in screen units).
     */
    protected int getDefaultLineWidth() { return 3; }

    /**
     * getSelectedLineWidth.
     * @return
     * The line width (in screen units) for a selected track.
     */
    protected int getSelectedLineWidth() { return 5; }

    /**
     * getDefaultCircleRadius.
     * @return
     * The default radius (in screen units) for a waypoint circle.
     */
    protected int getDefaultCircleRadius() { return 2; }

    /**
     * getDefaultCircleColor.
     * @return
     * The default color for a waypoint circle.
     */
    protected int getDefaultCircleColor() {
        // ARGB value with full alpha and zero color channels, which is opaque black.
        return 0xff000000;
    }

    /**
     * getMapFitPadding.
     * @return
     * The padding to use when automatically fitting the map.
     */
    protected int getMapFitPadding() {
        return 5;
    }

    /**
     * getNavInfoDialog.
     *
     * @return
     * Returns the Nav Info dialog (or null).
     */
    public Dialog getNavInfoDialog () { return mNavInfoDialog; }

    /**
     * setNavInfoDialog.
     *
     * @param navInfoDialog
     * The Navigation Info dialog (or null).
     */
    public void setNavInfoDialog (Dialog navInfoDialog) { mNavInfoDialog = navInfoDialog; }

    /**
     * isNavInfoInProgress.
     *
     * @return
     * Returns true if we're using navigation info; false otherwise.
     */
    public boolean isNavInfoInProgress () { return mNavInfoInProgress; }

    /**
     * setNavInfoInProgress.
     *
     * @param navInfoInProgress
     * True if we're using navigation info; false otherwise.
     */
    public void setNavInfoInProgress (boolean navInfoInProgress) { mNavInfoInProgress = navInfoInProgress; }

    /**
     * getInfoDialog.
     *
     * @return
     * The informational dialog (or null).
     */
    public Dialog getInfoDialog() { return mInfoDialog; }

    /**
     * setInfoDialog.
     *
     * @param infoDialog
     * The informational dialog (or null).
     */
    public void setInfoDialog(Dialog infoDialog) { mInfoDialog = infoDialog; }

    /**
     * Reasons we might want to stop recording.
     */
    private enum ReasonsToStopRecording {
        /**
         * Stop recording because the user explicitly says so.
         */
        STOP_RECORDING_EXPLICIT,

        /**
         * Stop recording before exiting.
         */
        STOP_RECORDING_BEFORE_EXIT,

        /**
         * Stop recording before opening a new file.
         */
        STOP_RECORDING_BEFORE_NEW,

        /**
         * Stop recording before open an existing file.
         */
        STOP_RECORDING_BEFORE_OPEN
    }

    /**
     * Static lock shared by StartProgressDialog and StopProgressDialog, so opening and closing the
     * one static progress dialog never interleave.
     */
    static Boolean mPDlock = new Boolean(true);
    /**
     * The only progress dialog tracked; static, so it is shared by every MapsActivity instance,
     * and it is null once StopProgressDialog has run.
     */
    static ProgressDialog sProgressDialog = null;

    /**
     * A runnable class to start the progress dialog. It will be dismissed later by the main activity.
     */
    public class StartProgressDialog implements Runnable {
        private String mTitle;
        private String mMessage;
        /**
         * Optional; when it is null the dialog gets no Cancel button.
         */
        private Runnable mCancelHandler;
        StartProgressDialog(String title, String message, Runnable cancelHandler) {
            mTitle = title;
            mMessage = message;
            mCancelHandler = cancelHandler;
        }

        /**
         * Meant to be posted to the UI thread, since the ProgressDialog is created and shown here.
         */
        public void run() {
            synchronized (mPDlock) {
                // Any dialog still open is dismissed before it is replaced, so a second start does
                // not leave an earlier dialog on screen.
                if (sProgressDialog != null) {
                    sProgressDialog.dismiss();
                }
                // A new dialog is built every time; title and message are set only when they are
                // non-null.
                sProgressDialog = new ProgressDialog(MapsActivity.this);
                if (mTitle != null) {
                    sProgressDialog.setTitle(mTitle);
                }
                if (mMessage != null) {
                    sProgressDialog.setMessage(mMessage);
                }
                if (mCancelHandler != null) {
                    // The Cancel button calls the stored handler; its label is a literal string
                    // rather than a resource.
                    sProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                              "Cancel",
                                              new ProgressDialog.OnClickListener() {
                                                  public void onClick(DialogInterface dialog,int which) {
                                                      mCancelHandler.run();
                                                  }
                                              });
                }
                // show is called inside the lock, so a concurrent StopProgressDialog waits until
                // the dialog is showing before it can dismiss it.
                sProgressDialog.show();
            }
        }
    }

    /**
     * A runnable class to stop the progress dialog.
     */
    public class StopProgressDialog implements Runnable {
        public void run() {
            synchronized (mPDlock) {
                // The null check makes repeated stops harmless, and clearing the field lets the
                // next start skip its dismiss.
                if (sProgressDialog != null) {
                    sProgressDialog.dismiss();
                    sProgressDialog = null;
                }
            }
        }
    }

    /**
     * This class gets called after the file has been read.
     */
    private class FileReadSuccessRunnable implements Runnable {
        /**
         * Counts from the parse; they feed both the status message and the merge rule in run.
         */
        protected int mNumTracks;
        protected int mNumWaypoints;
        protected String mMessage;
        /**
         * When true and anything was read, the loaded data is flagged as an unsaved change.
         */
        protected boolean mMerge;
        protected boolean mPromptToResave;

        public FileReadSuccessRunnable(int numTracks, int numWaypoints, String message, boolean merge, boolean promptToResave) {
            mNumTracks = numTracks;
            mNumWaypoints = numWaypoints;
            mMessage = message;
            mMerge = merge;
            mPromptToResave = promptToResave;
        }

        /**
         * The map is fitted, redrawn and the tab switched before the UI refresh and the progress
         * dialog close, and the result message comes only after the progress dialog is gone.
         */
        public void run() {
            // Initialize.
            setUnsavedChanges(false);

            // Example: a merge that read 2 tracks and 0 waypoints gives 2 > 0, so changes are
            // flagged; a non-merge read, or a merge that read nothing, leaves the flag false.
            if (mMerge && (mNumTracks + mNumWaypoints > 0)) {
                setUnsavedChanges(true);
            }
            // Any Throwable from fitting, drawing or switching tabs becomes a toast, so updateUI
            // and stopProgressDialog below still run and the progress dialog is not left open.
            try {
                fitObjects(FIT_TRACK_OPTIONS.FIT_TRACKS_ALL, FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_ALL);
                redrawMap(); // Show the changes on the map.

                switchToEditTab();
            } catch (Throwable error) {
                Util.displayToast(MapsActivity.this, error.toString());
            }

            updateUI();
            stopProgressDialog();

            // A non-empty message means the parse produced warnings; they are shown with both
            // counts in a dialog, and the Save As prompt is skipped in that case.
            if ((mMessage != null) && (mMessage.length() != 0)) {
                displayError(getString(R.string.dlg_title_parse_warnings),
                             getString(R.string.dlg_msg_parse_warnings,
                             mNumTracks,
                             mNumWaypoints,
                             mMessage));
            } else {
                MapsActivity mapsActivity = MapsActivity.this;

                Util.displayToast(mapsActivity, getString(R.string.info_read_gpx_file,
                                                          mNumTracks, mNumWaypoints));
                // promptToResave is acted on only after a read with no warnings, once the toast
                // has been queued.
                if (mPromptToResave) {
                    encourageUserToSaveAs();
                }
            }
        }
    }

    /**
     * This class gets called if there's trouble reading the file.
     */
    private class FileReadFailureRunnable implements Runnable {
        private String mMessage;

        public FileReadFailureRunnable(String message) {
            mMessage = message;
        }

        /**
         * Closes the progress dialog first, then wraps the parser's message in the parse-error
         * resource string.
         */
        public void run() {
            stopProgressDialog();
            displayError(getString(R.string.dlg_title_parse_error),
                         getString(R.string.dlg_msg_parse_error,
                                   mMessage));
        }
    }

    /**
     * This class gets called on the UI thread after the reduction has finished.
     */
    public class ReduceResultsRunnable implements Runnable {
        /**
         * True when doReduce2 reported success.
         */
        protected boolean mDidReduce;
        public ReduceResultsRunnable(boolean didReduce) {
            mDidReduce = didReduce;
        }

        /**
         * Posted by ReduceThread with the result of doReduce2.
         */
        public void run() {
            stopProgressDialog();

            if (mDidReduce) {
                // Successful. Display the Reduce tab.
                Track trackToReduce = getTrackToBeReduced();

                // The prior selection state is stored before it is cleared; in the reverse order
                // the saved value would always be false.
                boolean selected = trackToReduce.isSelected();
                setTrackWasSelected(selected);
                trackToReduce.setSelected(false);

                switchToReduceTab();
            } else {
                // Did not reduce.
                boolean switchToTabOnOk = false;
                // Nothing was reduced, so the dialog is reopened with switchToTabOnOk false rather
                // than moving to the Reduce tab.
                displayReduceDialog(switchToTabOnOk);
            }
        }
    }

    /**
     * getJoinSegment1.
     *
     * @return
     * Get the first segment to join (or null).
     */
    public Segment getJoinSegment1() { return mJoinSegment1; }

    /**
     * getJoinSegment2.
     *
     * @return
     * Get the second segment to join (or null).
     */
    public Segment getJoinSegment2() { return mJoinSegment2; }

    /**
     * setJoinSegment1.
     *
     * @param joinSegment1
     * The first segment to join (or null).
     */
    public void setJoinSegment1(Segment joinSegment1) { mJoinSegment1 = joinSegment1; }

    /**
     * setJoinSegment2.
     *
     * @param joinSegment2
     * The second segment to join (or null).
     */
    public void setJoinSegment2(Segment joinSegment2) { mJoinSegment2 = joinSegment2; }

    /**
     * getJoinTrackName.
     *
     * @return
     * Get the new track name to use when joining segments.
     */
    public String getJoinTrackName() { return mJoinTrackName; }

    /**
     * setJoinTrackName.
     *
     * @param joinTrackName
     * The new track name to use when joining segments.
     */
    public void setJoinTrackName(String joinTrackName) { mJoinTrackName = joinTrackName; }

    /**
     * A runnable class to delete the current set of tracks and segments.
     */
    public class DeleteTracksAndSegmentsRunnable implements Runnable {
        /**
         * Deletes tracks and segments only; waypoints stay, unlike in
         * DeleteTracksAndSegmentsAndWaypointsRunnable.
         */
        public void run() {
            deleteTracksAndSegments();
        }
    }

    /**
     * A runnable class to delete the current set of tracks, segments, and waypoints.
     */
    public class DeleteTracksAndSegmentsAndWaypointsRunnable implements Runnable {
        /**
         * Tracks and segments are deleted before waypoints.
         */
        public void run() {
            deleteTracksAndSegments();
            deleteWaypoints();
        }
    }

    /**
     * A runnable class to undo any changes.
     */
    public class ConfirmedUndoRunnable implements Runnable {
        /**
         * changeDataStatus returns whether the switch to RESTORING was made; restoreBenchmark is
         * tried only then, and successful stays true when it is not.
         */
        public void run() {
            boolean successful = true;
            if (getDataManager().changeDataStatus(DataManager.DataStatus.RESTORING)) {
                // Restore to previous state.
                try {
                    getDataManager().restoreBenchmark();
                } catch (Exception | Error e) {
                    // Both Exception and Error are caught, so a failed restore still reaches the
                    // status reset below.
                    successful = false;
                }
            }
            // Always runs, so the data manager leaves RESTORING whatever the outcome.
            getDataManager().changeDataStatus(DataManager.DataStatus.NO_ACTIVITY);
            if (successful) {
                // The restore is marked as an unsaved change, and everything is removed from the
                // map before redrawing so no shapes from the undone state remain.
                setUnsavedChanges(true);
                removeAllFromMap();
                redrawMap();
                updateUI();
                new ToastDialogBuilder(MapsActivity.this, R.string.info_successful_undo).show();
            } else {
                displayError(R.string.error_info_not_successful);
            }
        }
    }

    /**
     * A class to handle yes/no responses for deleting tracks and segments.
     */
    protected class OnDiscardClickListener implements DialogInterface.OnClickListener {
        Runnable mDoThisOnClick;

        /**
         * Constructor.
         *
         * @param doThisOnClick
         * The action to do if the user clicks yes.
         */
        public OnDiscardClickListener(Runnable doThisOnClick) {
            mDoThisOnClick = doThisOnClick;
        }

        /**
         * Handle the I-want-to-discard clicks.
         */
        public void onClick(DialogInterface dialog, int whichButton) {
            // whichButton is not examined; the stored action runs for any button this listener is
            // attached to.
            mDoThisOnClick.run();
        }
    }

    /**
     * A click listener that redisplays the track info dialog.
     */
    private class TrackSegmentsButtonListener implements View.OnClickListener {
        /**
         * Captured so a click can rebuild the same track's info dialog in place, with or without
         * its segments.
         */
        protected Track mTrack;
        protected boolean mShowSegments;
        protected WebView mWebView;
        protected Button mButton;
        public TrackSegmentsButtonListener(Track track, boolean showSegments, WebView webView, Button button) {
            mTrack = track;
            mShowSegments = showSegments;
            mWebView = webView;
            mButton = button;
        }

        public void onClick(View v) {
            resetTrackInfoDialog(mTrack, mShowSegments, mWebView, mButton);
        }
    }

    /**
     * A link handler class for web views.
     */
    private class MyWebViewClient extends WebViewClient {
        static final String SEGMENT_URL_PREFIX="about://segment?num=";
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(SEGMENT_URL_PREFIX)) {
                String selSegmentNumText = url.substring(SEGMENT_URL_PREFIX.length());
                // Stays 0 when the number text does not parse, so a malformed link selects segment
                // 0.
                int selSegmentNum = 0;
                try {
                    selSegmentNum = Integer.parseInt(selSegmentNumText);
                } catch (Exception e) {
                }

                // The info dialog is dismissed first when one is set; selectAndShowSegment runs
                // even when none is.
                Dialog infoDialog = getInfoDialog();

                if (infoDialog != null) {
                    infoDialog.dismiss();
                }

                selectAndShowSegment(selSegmentNum);
            }
            // Returns false for every URL, segment links included, so the WebView also goes on to
            // load the URL itself.
            return false;
        }
    }

    /**
     * Runs doRunningAverage2 off the UI thread, then posts RunningAverageResultsRunnable to close
     * the progress dialog and open the tab; there is no failure branch.
     */
    protected class RunningAverageThread extends Thread {
        public RunningAverageThread() {
        }

        public void run() {
            doRunningAverage2();

            runOnUiThread(new RunningAverageResultsRunnable());
        }
    }

    /**
     * The user has clicked the reduce button. Do the work.
     */
    protected class ReduceThread extends Thread {
        /**
         * Both flags are handed to doReduce2 unchanged.
         */
        protected boolean mProtectWaypoints;
        protected boolean mProtectOtherTracks;

        public ReduceThread(boolean protectWaypoints, boolean protectOtherTracks) {
            mProtectWaypoints = protectWaypoints;
            mProtectOtherTracks = protectOtherTracks;
        }

        public void run() {
            boolean successful = doReduce2(mProtectWaypoints, mProtectOtherTracks);

            // The boolean from doReduce2 chooses the branch taken in ReduceResultsRunnable.
            runOnUiThread(new ReduceResultsRunnable(successful));
        }
    }

    /**
     * Closes the progress dialog before switching tabs, the same order the other result runnables
     * use.
     */
    public class RunningAverageResultsRunnable implements Runnable {
        public void run() {
            stopProgressDialog();
            switchToRunningAverageTab();
        }
    }

    /**
     * Handles errors for failed file write operations.
     */
    private class FileWriteFailureRunnable implements Runnable {
        private String mMessage;
        public FileWriteFailureRunnable(String message) {
            mMessage = message;
        }

        /**
         * The message is shown as passed, unlike the read failure, which wraps it in a resource
         * string.
         */
        public void run() {
            stopProgressDialog();
            displayError(mMessage);
        }
    }

    /**
     * getCurrentTab.
     * @return
     * the currently-selected tab, if any.
     */
    public TABS getCurrentTab() {
        return mCurrentTab;
    }

    /**
     * getCurrentUIfragment.
     * @return
     * the currently-selected UI fragment, if any.
     */
    public Fragment getCurrentUIfragment() {
        return mCurrentUIfragment;
    }

    /**
     * setCurrentUIfragment.
     *
     * @param currentUIfragment
     * the currently-selected UI fragment, if any.
     */
    public void setCurrentUIfragment(Fragment currentUIfragment) {
        mCurrentUIfragment = currentUIfragment;
    }

    /**
     * getGpxFileManager.
     *
     * @return
     * The GPX file manager for this activity (or null).
     */
    public GpxFileManager getGpxFileManager() { return mGpxFileManager; }

    /**
     * There was an attempt to download at least the description of the app.
     */
    public class DownloadWhatsNewHandler extends DownloadToStringHandler {
        /**
         * Filled with the downloaded text, or null on error, before the update dialog is shown.
         */
        protected AppUpdate.AppInfo mAppInfo;

        /**
         * Constructor.
         *
         * @param appInfo
         * Information about the application.
         */
        public DownloadWhatsNewHandler(AppUpdate.AppInfo appInfo) {
            mAppInfo = appInfo;
        }

        /**
         * downloadCompleted.
         */
        public void downloadCompleted() {
            // getResult holds the downloaded text; it is stored on the AppInfo so the update
            // dialog can include it.
            String whatsNew = getResult();
            mAppInfo.setWhatsNew(whatsNew);
            runOnUiThread(new Runnable() {
                public void run() {
                    displayAppUpdateDialog(mAppInfo);
                }
            });
        }

        /**
         * downloadError.
         *
         * @param errorMessage
         * The string that indicates what went wrong (not displayed as of now).
         */
        public void downloadError(String errorMessage) {
            // Could not get the data. Try to display the app, but w/out the description.
            mAppInfo.setWhatsNew(null);

            // The update dialog is still shown, with a null change text.
            runOnUiThread(new Runnable() {
                public void run() {
                    displayAppUpdateDialog(mAppInfo);
                }
            });
        }

        /**
         * Can we cancel the download?
         *
         * @return
         * True if we can cancel the download; false if we can't cause the download to be cancelled.
         */
        @Override
        public boolean canCancelDownload() {
            // Cancelling is refused, so cancelDownload below does nothing.
            return false;
        }

        /**
         * Cancel the download.
         */
        @Override
        public void cancelDownload() {
            // N/A.
        }

        /**
         * downloadProgress.
         *
         * @param bytesDownloaded
         * The number of bytes downloaded so far.
         *
         * @param bytesTotal
         * Estimated total number of bytes that will be downloaded.
         */
        @Override
        public void downloadProgress(long bytesDownloaded, long bytesTotal) {
            // N/A.
        }
    }

    /**
     * This class gets called if the user wants to download an update for this app.
     */
    public class AppDownloadHandler extends DownloadToFileHandler {
        protected AppUpdate.AppInfo mAppInfo;

        /**
         * Constructor.
         *
         * @param appInfo
         * Information about the app that will be downloaded.
         *
         * @param downloadDir
         * The file to download to.
         *
         * @param appName
         * Passed on to the download handler.
         */
        public AppDownloadHandler (AppUpdate.AppInfo appInfo, File downloadDir, String appName) {
            // The download directory and name are handled by DownloadToFileHandler.
            super(downloadDir, appName);
            mAppInfo = appInfo;
        }

        /**
         * downloadCompleted.
         */
        public void downloadCompleted() {
            // Once the file is saved, install confirmation uses the AppInfo given at construction;
            // errors and progress below are ignored.
            ConfirmInstallUpdate(getAppUpdateInfo());
        }

        /**
         * downloadError.
         *
         * @param errorMessage
         * The string that indicates what went wrong (not displayed as of now).
         */
        public void downloadError(String errorMessage) {
        }

        /**
         * downloadProgress
         *
         * @param bytesDownloaded
         * The number of bytes downloaded so far.
         *
         * @param bytesTotal
         * Estimated total number of bytes that will be downloaded.
         */
        public void downloadProgress(long bytesDownloaded, long bytesTotal) {
        }

        /**
         * Can we cancel the download?
         *
         * @return
         * True if we can cancel the download; false if we can't cause the download to be cancelled.
         */
        public boolean canCancelDownload() {
            return false;
        }

        /**
         * Cancel the download. N/A.
         */
        public void cancelDownload()  {
        }

        /**
         * getAppUpdateInfo.
         *
         * @return
         * Information about the app that will be downloaded.
         */
        public AppUpdate.AppInfo getAppUpdateInfo() {
            return mAppInfo;
        }
    }

    /**
     * Passes location updates on to the activity.
     */
    public class MyLocationListener implements LocationListener {
        /**
         * Forwards each location fix to onLocation unchanged.
         */
        public void onLocationChanged(Location location) {
            onLocation(location);
        }
    }

    /**
     * ConfirmDeletePartiallySelectedTracksRunnable.
     */
    private class ConfirmDeletePartiallySelectedTracksRunnable implements Runnable {
        /**
         * Counts captured when the runnable is built, so the confirmation dialog shown later uses
         * the values from when the deletion was requested.
         */
        private int mNumSegmentsSelectedInPartialTracks;
        private int mNumTracksPartiallySelected;

        /**
         * Constructor
         */
        public ConfirmDeletePartiallySelectedTracksRunnable(int numSegmentsSelectedInPartialTracks,
                                                            int numTracksPartiallySelected) {
            mNumSegmentsSelectedInPartialTracks = numSegmentsSelectedInPartialTracks;
            mNumTracksPartiallySelected = numTracksPartiallySelected;
        }

        public void run() {
            // See what the user wants to do with these tracks/segments.
            showDeletePartialTracksConfirmationDialog(mNumSegmentsSelectedInPartialTracks, mNumTracksPartiallySelected);
        }
    }

    /**
     * ConfirmDeleteTracksAndSegmentsRunnable.
     */
    private class ConfirmDeleteTracksAndSegmentsRunnable implements Runnable {
        /**
         * Three counts let the dialog describe a mix of whole tracks, segments and partly selected
         * tracks.
         */
        private int mNumTracksSelected;
        private int mNumSegmentsSelected;
        private int mNumPartiallySelectedTracks;

        /**
         * Constructor
         */
        public ConfirmDeleteTracksAndSegmentsRunnable(int numTracksSelected,
                int numSegmentsSelected,
                int numPartiallySelectedTracks) {
            mNumTracksSelected = numTracksSelected;
            mNumSegmentsSelected = numSegmentsSelected;
            mNumPartiallySelectedTracks = numPartiallySelectedTracks;
        }

        public void run() {
            // See what the user wants to do with these tracks/segments.
            showDeleteMixedTracksConfirmationDialog(mNumTracksSelected, mNumSegmentsSelected,
                    mNumPartiallySelectedTracks);
        }
    }

    /**
     * ConfirmDeleteTracksRunnable.
     */
    private class ConfirmDeleteTracksRunnable implements Runnable {
        /**
         * Number of whole tracks the confirmation dialog asks about.
         */
        private int mNumTracks;

        /**
         * Constructor
         */
        public ConfirmDeleteTracksRunnable(int numTracks) {
            mNumTracks = numTracks;
        }

        public void run() {
            // See what the user wants to do with these tracks.
            showDeleteTracksConfirmationDialog(mNumTracks);
        }
    }

}
