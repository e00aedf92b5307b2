/*
 * Hosts the map screen and a swappable control panel, and acts as the front end for track editing,
 * GPX file handling, GPS and navigation dialogs. Almost every track, waypoint, selection and
 * averaging accessor just forwards to getDataManager(), so that object holds the editing state and
 * the activity holds the views. The map arrives asynchronously through getMapAsync, so mMap stays
 * null until the ready callback fires, and code that needs it either checks for null or retries.
 * Tab changes replace the fragment in R.id.container_ui and record the tab through setCurrentTab,
 * which also switches between full and split screen.
 */
package com.midedor.trackEditor;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({ "unused" })
public class MapsActivity extends FragmentActivity implements
		OnMapReadyCallback,
		GoogleMap.OnPolylineClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener,
		GpxFileManager.TrackProcessor, GpxFileManager.WaypointProcessor,
		GpxFileManager.ReadGpxFileCompletionHandler,
		GpxFileManager.WriteGpxFileCompletionHandler,
		DbManager.DbExportResultHandler,
		ActivityCompat.OnRequestPermissionsResultCallback {

	static boolean sUnusedBoolean;

	static boolean sAlreadyCheckedForAppUpdate;

	// Permission request codes sit in the low range and the REQ_GET_FILENAME_* result codes start
	// at 101, so the two sets cannot collide when a single result callback tells them apart.
	public static final int REQUEST_PERM_SAVEFILE = 3;
	public static final int REQUEST_PERM_SAVEASFILE = 4;
	public static final int REQUEST_PERM_OPENFILE = 1;
	public static final int REQUEST_PERM_OPENPLUSFILE = 2;
	public static final int REQUEST_PERM_GPS = 10;

	public static final int REQUEST_PERM_RECORD = 11;
	public static final int REQUEST_PERM_DISPLAY_LOCATION = 12;

	public static final int REQUEST_PERM_FOREGROUND_RECORD = 13;

	public static final int REQUEST_PERM_DISPLAY_LOCATION_FULL_SCREEN = 14;
	public static final int REQUEST_PERM_ENTER_FULL_SCREEN = 15;

	public static final int REQUEST_PERM_DISPLAY_LOCATION_NAV_INFO = 16;

	public static final int REQ_GET_FILENAME_OPEN = 101;
	public static final int REQ_GET_FILENAME_OPEN_AND_ADD = 102;
	public static final int REQ_GET_FILENAME_SAVE_AS = 103;
	public static final int REQ_GET_FILENAME_EXPORT = 104;

	// Static reference to the activity, assigned through setMapsActivity at the start of onCreate.
	public static MapsActivity sMapsActivity;
	public static final int TIME_FOR_MULTIPLE_CLICKS = 5000; // 5 seconds
	public static final int NUM_CLICKS_TO_EXIT_FULL_SCREEN_MODE = 3;
	static List<Long> sRecentClickTimes = new LinkedList<Long>();

	private static boolean sDisplayedWelcome;
	private static boolean sDisplayedCurrentVersionUpdateWelcome;

	// Pads whole numbers to at least two digits: for example, 7 formats as "07" and 123 as "123".
	public static final NumberFormat integerFormat = new DecimalFormat("00");
	// Keeps at most one decimal and drops a trailing zero: 12.34 formats as "12.3" and 12.0 as
	// "12".
	public static final NumberFormat elevationFormat = new DecimalFormat("0.#");

	// Bundle key under which onSaveInstanceState stores the current tab's enum name;
	// initUIFragment reads it back.
	public static final String KEY_CURRENT_TAB = "TAB";
	// Bundle key for the map's CameraPosition, which is written only when the map was ready at
	// save time.
	public static final String KEY_MAP_CAMERA_POSITION = "MAP_CAMERA";
	public static final String KEY_DATA_MANAGER = "DATA_MANAGER";

	public static final float TOO_SMALL_TO_DRAW = .001f;

	public static final int AVG_MIN_TRACKS = 2;
	public static final int AVG_MAX_TRACKS = 5;

	static ProgressDialog sProgressDialog = null;
	static Boolean mPDlock = new Boolean(true);

	public static final float THRESHOLD_SMALL_SEGMENT_LENGTH = 1f;
	
	// Constant names are saved as strings and parsed back with Enum.valueOf, so renaming a
	// constant makes restoring a bundle saved under the old name throw IllegalArgumentException.
	public enum TABS {
		TAB_NONE, TAB_FILE, TAB_EDIT, TAB_TRACKLIST, TAB_SEGMENTS, TAB_REDUCE, TAB_AVERAGE, TAB_SETTINGS, TAB_FULL_SCREEN_MAP
	};

	public TABS mCurrentTab = TABS.TAB_NONE;
	public TABS mTabBeforeFullScreen = TABS.TAB_NONE;

	protected boolean mNavInfoInProgress = false;

	protected Fragment mCurrentUIfragment;

	private GoogleMap mMap;
	private CameraPosition mSavedMapCameraPosition;

	protected SelectionSummary mSelectionSummary;

	protected GpxFileManager mGpxFileManager;
	protected DataManager mDataManager;

	protected Segment mJoinSegment1;
	protected Segment mJoinSegment2;
	protected String mJoinTrackName;

	private Dialog mInfoDialog;
	public Dialog mNavInfoDialog;
	private BitmapDescriptor mIconSegmentSelected;
	private BitmapDescriptor mIconWaypointSelected;
	private BitmapDescriptor mIconWaypointNotSelected;

	public List<Track> getTrackList() {
		return getDataManager().getTrackList();
	}

	public int getNumTracks() {
		return getDataManager().getNumTracks();
	}

	public List<Track> getCopyOfTrackList() {
		return getDataManager().getCopyOfTrackList();
	}

	public List<Waypoint> getWaypoints() {
		return getDataManager().getWaypoints();
	}

	public List<Waypoint> getCopyOfWaypointList() {
		return getDataManager().getCopyOfWaypointList();
	}

	public boolean isDisplayWaypoints() {
		return getDataManager().isDisplayWaypoints();
	}

	public void setDisplayWaypoints(boolean b) {
		getDataManager().setDisplayWaypoints(b);
	}

	public void setTrackWasSelected(boolean b) {
		getDataManager().setTrackWasSelected(b);
	}

	public boolean wasTrackSelected() {
		return getDataManager().wasTrackSelected();
	}

	public void setTrackToBeReduced(Track track) {
		getDataManager().setTrackToBeReduced(track);
	}

	public Track getTrackToBeReduced() {
		return getDataManager().getTrackToBeReduced();
	}

	public void setReducedTrack(Track t) {
		getDataManager().setReducedTrack(t);
	}

	public Track getReducedTrack() {
		return getDataManager().getReducedTrack();
	}

	public int getReductionTolerance() {
		return getDataManager().getReductionTolerance();
	}

	public void setReductionTolerance(int tolerance) {
		getDataManager().setReductionTolerance(tolerance);
	}

	public List<Track> getTracksToAverage() {
		return getDataManager().getTracksToAverage();
	}

	public void setTracksToAverage(List<Track> tracksToAverage) {
		getDataManager().setTracksToAverage(tracksToAverage);
	}

	public Track getAveragedTrack() {
		return getDataManager().getAveragedTrack();
	}

	public void setAveragedTrack(Track avg) {
		getDataManager().setAveragedTrack(avg);
	}

	public Track getTrackForRunningAverage() {
		return getDataManager().getTrackForRunningAverage();
	}

	public void setTrackForRunningAverage(Track t) {
		getDataManager().setTrackForRunningAverage(t);
	}

	public int getNumNeighborPointsToAverage() {
		return getDataManager().getNumNeighborPointsToAverage();
	}

	public void setNumNeighborPointsToAverage(int x) {
		getDataManager().setNumNeighborPointsToAverage(x);
	}

	public boolean getDoElevationAverage() {
		return getDataManager().getDoElevationAverage();
	}

	public void setDoElevationAverage(boolean b) {
		getDataManager().setDoElevationAverage(b);
	}

	public Set<Track> getTracksToDisplay() {
		return getDataManager().getTracksToDisplay();
	}

	public void setTracksToDisplay(Set<Track> tracksToDisplay) {
		getDataManager().setTracksToDisplay(tracksToDisplay);
	}

	public boolean getFitTracks() {
		return getDataManager().getFitTracks();
	}

	public void setFitTracks(boolean fitTracks) {
		getDataManager().setFitTracks(fitTracks);
	}

	public Map<String, Segment> getMapMap() {

		return getDataManager().getMapMap();
	}

	public boolean isSelectMulti() {
		return getDataManager().isSelectMulti();
	}

	public void setSelectMulti(boolean selectMulti) {
		getDataManager().setSelectMulti(selectMulti);
	}

	public boolean isSelectByTrack() {
		return getDataManager().isSelectByTrack();
	}

	public boolean isSelectBySegment() {
		return getDataManager().isSelectBySegment();
	}

	public void setSelectByTrack() {
		getDataManager().setSelectByTrack();
	}

	public void setSelectBySegment() {
		getDataManager().setSelectBySegment();
	}

	// The unsaved-changes indicator is refreshed on every call, but an autosave is scheduled only
	// when the flag becomes true. The save invitation needs three things at once: pending changes,
	// no current file path, and the ask-user flag still set. The flag is cleared before the dialog
	// is posted, so later edits do not raise it again, and posting through runOnUiThread lets this
	// be called from any thread.
	public void setUnsavedChanges(boolean unsavedChanges) {
		getDataManager().setUnsavedChanges(unsavedChanges);
		updateUnsavedChangesIndicator();
		if (unsavedChanges) {
			scheduleAutoSave();
		}
		if (unsavedChanges && !getGpxFileManager().isCurrentFilepath()
				&& shouldAskUserToSave()) {
			setAskUserToSave(false);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayInvitationToSave();
				}
			});
		}
	}

	public boolean isUnsavedChanges() {
		return getDataManager().isUnsavedChanges();
	}

	public void scheduleAutoSave() {
		getDataManager().scheduleAutoSave(this, getGpxFileManager());
	}

	public void setAskUserToSave(boolean selectMulti) {
		getDataManager().setAskUserToSave(selectMulti);
	}

	public boolean shouldAskUserToSave() {
		return getDataManager().shouldAskUserToSave();
	}

	// Choosing Save leads to doSaveAs, because the invitation appears only when there is no
	// current file path. An exception thrown while building or showing the dialog is caught and
	// dropped, so the caller carries on either way.
	public void displayInvitationToSave() {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.dlg_title_save_to_file);
			alertDialogBuilder.setMessage(R.string.dlg_msg_save_to_file);
			alertDialogBuilder.setNeutralButton(R.string.dlg_button_dont_save,
					null);
			alertDialogBuilder.setPositiveButton(R.string.dlg_button_save,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							doSaveAs();
						}
					});
			alertDialogBuilder.show();
		} catch (Exception ex) {
		}
	}

	// Both managers come from static factory calls rather than being constructed here, so the
	// activity uses whatever instance those classes return.
	public void initGpxFileManager() {
		mGpxFileManager = GpxFileManager.getGpxFileManager();
	}

	public void initDataManager() {
		mDataManager = DataManager.getDataManager();
	}

	// Returns null when Util.getApplication yields no application, so callers must check before
	// using the GPS manager.
	public GpsManager getGpsManager() {
		EditorApplication app = Util.getApplication(this);
		if (app != null) {
			return app.getGpsManager();
		}
		return null;
	}

	// map data
	public void initMapData() {
		getDataManager().initMapData();
	}

	// Besides recording the tab, this switches the layout between full and split screen, so
	// assigning mCurrentTab directly would leave the layout out of step.
	public void setCurrentTab(TABS tab) {
		mCurrentTab = tab;
		setFullOrSplitScreenMode(tab);
	}

	public TABS getTabBeforeFullScreen() {
		return getDataManager().getTabBeforeFullScreen();
	}

	public void setTabBeforeFullScreen(TABS tab) {
		getDataManager().setTabBeforeFullScreen(tab);
	}

	// Records whatever tab is current; call it before switching to TAB_FULL_SCREEN_MAP so the
	// earlier tab can be restored later.
	public void setTabBeforeFullScreen() {
		setTabBeforeFullScreen(getCurrentTab());
	}

	public void stopNavInfoDialog() {
		if (mNavInfoDialog != null) {
			mNavInfoDialog.dismiss();
		}
	}

	// Passed to displayStopRecordingDialog to say which action was interrupted; onBackPressed uses
	// STOP_RECORDING_BEFORE_EXIT.
	private enum ReasonsToStopRecording {
		STOP_RECORDING_EXPLICIT,
		STOP_RECORDING_BEFORE_EXIT,
		STOP_RECORDING_BEFORE_NEW,
		STOP_RECORDING_BEFORE_OPEN
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static activity reference is set before anything else runs, so code reached during
		// the rest of onCreate can already find it.
		setMapsActivity(this);

		setContentView(R.layout.activity_maps);

		// The saved tab and camera position are restored here, ahead of the data manager lookup
		// and the async map request.
		initUIFragment(savedInstanceState);
		initDataManager();

		checkRequestInitLocation();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady is called later, not during this call, so mMap is still null when onCreate
		// returns.
		mapFragment.getMapAsync(this);
		initGpxFileManager();

		// Make sure the default folder exists and the file dialog path and
		// root directory name are set
		File defaultDir = Util.getDefaultFolder(this);
		// The folder and preference defaults are written only when missing or empty, so paths the
		// user has already chosen are kept.
		if (!defaultDir.exists()) {
			Util.createFolderIfDoesntExist(defaultDir);
		}
		String fileDialogPath = Util.getFileDialogPath(this);
		if (fileDialogPath == null || fileDialogPath.equals("")) {
			Util.setFileDialogPath(this, defaultDir.getAbsolutePath());
		}
		String rootDirectoryName = Util.getRootDirectoryName(this);
		if (rootDirectoryName == null || rootDirectoryName.equals("")) {
			Util.setRootDirectoryName(this, Util.getRootFolder(this)
					.getAbsolutePath());
		}
	}

	// Only checks the location permission and never asks for it; GPS starts only if permission was
	// already granted, and otherwise nothing happens.
	public void checkRequestInitLocation() {
		if (!Util.checkButDontRequestLocationPermission(this)) {
		} else {
			startGPS(false);
		}
	}

	public void startGPS(boolean forceRestart) {
		EditorApplication app = Util.getApplication(this);
		if (app != null) {
			app.startGPS(forceRestart);
		}
	}

	// With a saved state, this restores the tab and camera position and then returns before adding
	// a fragment, because the framework re-creates the existing fragment and adding another would
	// overlap it. On a fresh start it adds a UiFileFragment that receives the launching intent's
	// extras, or an empty bundle if there are none.
	protected void initUIFragment(Bundle savedInstanceState) {
		String tabName = MapsActivity.TABS.TAB_FILE.toString();
		if (savedInstanceState != null) {
			tabName = savedInstanceState.getString(KEY_CURRENT_TAB);
			if (tabName != null && !tabName.equals("")) {
				// Throws IllegalArgumentException if the stored string matches no TABS constant.
				MapsActivity.TABS tab = Enum.valueOf(MapsActivity.TABS.class,
						tabName);
				setCurrentTab(tab);
			}

			Parcelable mapCamera = savedInstanceState
					.getParcelable(KEY_MAP_CAMERA_POSITION);
			// The instanceof test also covers a parcelable of another type stored under the same
			// key, which is skipped instead of causing a ClassCastException.
			if (mapCamera != null && mapCamera instanceof CameraPosition) {
				setSavedMapCameraPosition((CameraPosition) mapCamera);
			}
		}

		// Without the container view in the current layout, there is nowhere to put a control
		// fragment, so no fragment is added.
		if (findViewById(R.id.container_ui) == null) {
			return;
		}

		// If we're being restored from a previous state, then we don't
		// need to do anything and should return or else we could end up with
		// overlapping fragments.
		if (savedInstanceState != null) {
			return;
		}

		// Create a new Fragment to be placed in the activity layout
		Fragment UiFragment = null;

		// Pass any parameters from the Intent's extras on to the fragment,
		// or else an empty parameter bundle.
		Bundle fragmentBundle = null;
		Intent intent = getIntent();
		fragmentBundle = intent.getExtras();
		if (fragmentBundle == null) {
			fragmentBundle = new Bundle();
		}

		UiFragment = new UiFileFragment();
		UiFragment.setArguments(fragmentBundle);
		// Add the fragment to the 'container' view in which it is to
		// appear.
		getFragmentManager().beginTransaction()
				.add(R.id.container_ui, UiFragment).commit();
		// Reaching here means savedInstanceState was null, so tabName still holds TAB_FILE,
		// matching the fragment just added.
		setCurrentTab(Enum.valueOf(MapsActivity.TABS.class, tabName));
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = getIntent();
		Uri intentData = intent.getData();
		// A file passed in the intent's data URI is opened by its path through LegacyFileLocator.
		if (intentData != null) {
			String path = intentData.getPath();
			openGotFilename(new LegacyFileLocator(path));
			// Clear the uri, so it doesn't get reapplied again if onStart() is
			// called again later.
			intent.setData(null);
		}

		// When coming back to the full-screen map with a navigation target, the navigation dialog
		// that onStop dismissed is shown again.
		if (getCurrentTab().equals(MapsActivity.TABS.TAB_FULL_SCREEN_MAP)) {
			NavInfoRefreshableDialogBuilder.WhereClicked navigationTarget = getDataManager()
					.getNavigationTarget();
			if (navigationTarget != null) {
				runOnUiThread(new RestartNavInfoRunnable(navigationTarget));
			}
		}
	}

	@Override
	public void onStop() {
		// Dismisses the navigation dialog before the activity stops; onStart shows it again if
		// full-screen navigation is still active.
		stopNavInfoDialog();
		super.onStop();
	}

	// Redisplays the navigation info dialog once the map is available,
	// retrying every 500 ms until then.
	public class RestartNavInfoRunnable extends TimerTask {

		private NavInfoRefreshableDialogBuilder.WhereClicked mNavigationTarget;

		public RestartNavInfoRunnable(NavInfoRefreshableDialogBuilder.WhereClicked navigationTarget) {
			mNavigationTarget = navigationTarget;
		}

		/**
		 * The first run comes through runOnUiThread, but each retry runs on a new Timer's thread,
		 * so the dialog is always posted back to the UI thread. Each missing-map retry creates its
		 * own Timer.
		 */
		public void run() {
			if (mMap != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displayNavigationInfoDialog(mNavigationTarget);
					}
				});
			} else {
				new Timer().schedule(new RestartNavInfoRunnable(mNavigationTarget), 500);
			}
		}
	}

	// At most one startup dialog is shown per process. The first-time welcome wins and also sets
	// the version-update flag, so that dialog is not stacked on top. The app-update check runs
	// only on a resume where neither dialog was shown. The static flags last until the process
	// ends.
	public void onResume() {
		super.onResume();

		if (Util.shouldDisplayWelcome(this) && !sDisplayedWelcome) {
			sDisplayedWelcome = true;
			sDisplayedCurrentVersionUpdateWelcome = true;
			displayWelcome();
		} else if (Util.shouldDisplayCurrentVersionUpdateWelcome(this)
				&& !sDisplayedCurrentVersionUpdateWelcome) {
			sDisplayedCurrentVersionUpdateWelcome = true;
			displayCurrentVersionUpdateWelcome();
		} else {
			possiblyCheckForAppUpdate();
		}
	}

	public void possiblyCheckForAppUpdate() {
		// The flag is set before the request goes out, so a resume while the request is pending
		// does not start a second check.
		if (sAlreadyCheckedForAppUpdate) {
			return;
		}

		sAlreadyCheckedForAppUpdate = true;

		// Ask whether there's a more recent version of the app than the
		// current one.
		Date currentAppVersionDate = getDateOfCurrentAppVersion();
		AppUpdate.getAppUpdateInfo(new HandleAppUpdateInfo(this, false),
				currentAppVersionDate);
	}

	public void displayWelcome() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(R.layout.dialog_welcome);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AlertDialog welcomeDialog = (AlertDialog) dialog;
						CheckBox dontDisplayAgain = (CheckBox) welcomeDialog
								.findViewById(R.id.dont_display_this_again);
						if (dontDisplayAgain.isChecked()) {
							Util.dontDisplayWelcomeEverAgain(MapsActivity.this);
						}
						// Acknowledging the general welcome always suppresses the current
						// version's update welcome, whether or not "don't display again" was
						// ticked.
						Util.dontDisplayCurrentVersionUpdateWelcomeEverAgain(MapsActivity.this);
						CheckBox readManual = (CheckBox) welcomeDialog
								.findViewById(R.id.read_manual_now);
						if (readManual.isChecked()) {
							showHelpTopic(R.string.topic_toc);
						}
					}
				});
		alertDialogBuilder.show();
	}

	public void displayCurrentVersionUpdateWelcome() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setView(R.layout.dialog_current_version_update_welcome);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AlertDialog welcomeDialog = (AlertDialog) dialog;
						CheckBox dontDisplayAgain = (CheckBox) welcomeDialog
								.findViewById(R.id.dont_display_this_again);
						if (dontDisplayAgain.isChecked()) {
							Util.dontDisplayCurrentVersionUpdateWelcomeEverAgain(MapsActivity.this);
						}
						CheckBox releaseNotes = (CheckBox) welcomeDialog
								.findViewById(R.id.show_release_notes);
						if (releaseNotes.isChecked()) {
							showHelpTopic(R.string.topic_current_release_notes);
						}
					}
				});
		alertDialogBuilder.show();
	}

	@Override
	public void onBackPressed() {
		// Order of checks: a full-screen map, where back is ignored while navigation info is in
		// progress and otherwise asks to leave full screen; then an active recording, which must
		// be stopped first; then the exit confirmation.
		if (getCurrentTab() == TABS.TAB_FULL_SCREEN_MAP) {
			if (isNavInfoInProgress()) {
				return;
			}
			displayExitFullScreenConfirmationDialog();
			return;
		}
		if (getDataManager().isRecording()) {
			displayStopRecordingDialog(ReasonsToStopRecording.STOP_RECORDING_BEFORE_EXIT);
			return;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(R.string.dlg_title_confirm_exit);
		// With unsaved changes, the dialog offers save, discard-and-exit and cancel; otherwise it
		// offers only exit or stay.
		if (isUnsavedChanges()) {
			alertDialogBuilder
					.setMessage(R.string.dlg_msg_confirm_discard_and_exit);
			alertDialogBuilder.setPositiveButton(R.string.dlg_button_save,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Save does not exit afterwards; the user has to press back again to
							// leave.
							doSave();
						}
					});
			alertDialogBuilder.setNegativeButton(
					R.string.dlg_button_discard_and_exit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							doExit();
						}
					});
			alertDialogBuilder.setNeutralButton(android.R.string.cancel, null);
		} else {
			alertDialogBuilder.setMessage(R.string.dlg_msg_confirm_exit);
			alertDialogBuilder.setPositiveButton(R.string.dlg_button_exit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							doExit();
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.dlg_button_stay, null);
		}
		alertDialogBuilder.show();
	}

	// Lets the device sleep again and unbinds the service before System.exit ends the process,
	// which also resets all the static flags above.
	public void doExit() {
		Util.keepDeviceAwake(this, false);
		EditorApplication app = Util.getApplication(this);
		if (app != null) {
			app.unbindFromService();
		}
		System.exit(0);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(KEY_CURRENT_TAB, getCurrentTab()
				.toString());
		// The camera is saved only when the map is ready; before that, restoring finds no camera
		// entry.
		if (mMap != null) {
			savedInstanceState.putParcelable(KEY_MAP_CAMERA_POSITION,
					mMap.getCameraPosition());
		}
	}

	public void clickTabFile(View view) {
		switchToFileTab();
	}

	public void clickTabFileFromTracklist(View view) {
		switchToFileTab();
	}

	// Unlike the edit and segment tabs, this replaces the fragment even when the file tab is
	// already showing.
	public void switchToFileTab() {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		UiFileFragment newFragment = new UiFileFragment();
		transaction.replace(R.id.container_ui, newFragment);
		transaction.commit();
		setCurrentTab(TABS.TAB_FILE);
		setCurrentUIfragment(newFragment);
	}

	public void clickTabEdit(View view) {
		switchToEditTab();
	}

	public void clickTabEditFromTracklist(View view) {
		switchToEditTab();
	}

	// Returns early when already on the edit tab, so the existing fragment and its state are kept
	// instead of being replaced.
	public void switchToEditTab() {
		if (getCurrentTab() == TABS.TAB_EDIT) {
			return;
		}
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		UiEditFragment newFragment = new UiEditFragment();
		transaction.replace(R.id.container_ui, newFragment);
		transaction.commit();
		setCurrentTab(TABS.TAB_EDIT);
		setCurrentUIfragment(newFragment);
	}

	public void switchToSegmentsTab() {
		if (getCurrentTab() == TABS.TAB_SEGMENTS) {
			return;
		}
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		UiSegmentlistFragment newFragment = new UiSegmentlistFragment();
		transaction.replace(R.id.container_ui, newFragment);
		transaction.commit();
		setCurrentTab(TABS.TAB_SEGMENTS);
		setCurrentUIfragment(newFragment);
	}

	public void clickSettings(View view) {
		if (getCurrentTab() == TABS.TAB_SETTINGS) {
			return;
		}
		switchToSettingsTab();
	}

	public void switchToSettingsTab() {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		Fragment newFragment = new SettingsFragment();
		transaction.replace(R.id.container_ui, newFragment);
		transaction.commit();
		setCurrentTab(TABS.TAB_SETTINGS);
	}

	// Does nothing when no track qualifies. Otherwise it records the track and the index of its
	// first selected segment before switching, so the new segment list fragment can read both.
	public void clickTabSegmentList(View view) {
		Track track = getTrackToInvokeSegmentsTab();
		if (track == null) {
			return;
		}
		setTrackForSegmentsTab(track);
		setSegmentNumberForSegmentsTab(track.indexOfFirstSelectedSegment());
		switchToSegmentsTab();
	}

	public Track getTrackForSegmentsTab() {
		return getDataManager().getTrackForSegmentsTab();
	}

}
