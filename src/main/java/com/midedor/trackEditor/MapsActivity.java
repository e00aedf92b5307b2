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
import android.content.ContentResolver;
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
import android.app.FragmentManager;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import android.widget.EditText;
import android.widget.RadioButton;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import java.util.ArrayList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.ViewParent;
import android.widget.TextView;
import android.content.res.Resources;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.NumberPicker;
import java.text.ParseException;
import android.widget.ImageButton;
import java.util.HashSet;
import java.util.Iterator;
import android.app.Activity;
import android.content.pm.PackageManager;
import java.text.SimpleDateFormat;
import android.content.Context;
import com.google.android.gms.location.LocationListener;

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

	// Permission request codes sit in the low range and the REQ_GET_FILENAME_* activity request
	// codes start at 101, so the two sets never overlap.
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

	public static final float THRESHOLD_SMALL_SEGMENT_LENGTH = 1f;
	public TABS mTabBeforeFullScreen = TABS.TAB_NONE;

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

	public void setAskUserToSave(boolean askUserToSave) {
		getDataManager().setAskUserToSave(askUserToSave);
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
		if (Util.checkButDontRequestLocationPermission(this)) {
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

		// If we're being restored from a previous state, the framework has re-created the tab's
		// fragment: record it and return, or else we could end up with overlapping fragments.
		if (savedInstanceState != null) {
			setCurrentUIfragment(getExistingTabFragment());
			return;
		}

		// Create a new Fragment to be placed in the activity layout
		Fragment uiFragment = null;

		// Pass any parameters from the Intent's extras on to the fragment,
		// or else an empty parameter bundle.
		Bundle fragmentBundle = null;
		Intent intent = getIntent();
		fragmentBundle = intent.getExtras();
		if (fragmentBundle == null) {
			fragmentBundle = new Bundle();
		}

		uiFragment = new UiFileFragment();
		uiFragment.setArguments(fragmentBundle);
		// Add the fragment to the 'container' view in which it is to
		// appear.
		getFragmentManager().beginTransaction()
				.add(R.id.container_ui, uiFragment).commit();
		// Reaching here means savedInstanceState was null, so tabName still holds TAB_FILE,
		// matching the fragment just added.
		setCurrentTab(Enum.valueOf(MapsActivity.TABS.class, tabName));
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = getIntent();
		Uri intentData = intent.getData();
		// A file passed in the intent's data URI is opened through SAFFileLocator when it is a
		// content:// URI, otherwise by its path through LegacyFileLocator.
		if (intentData != null) {
			String path = intentData.getPath();
			openGotFilename(ContentResolver.SCHEME_CONTENT.equals(intentData.getScheme())
					? new SAFFileLocator(intentData, this) : new LegacyFileLocator(path));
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


    // Which tracks to fit within the map
    /**
     * Passed to fitObjects; onMapReady uses FIT_TRACKS_ALL with
     * FIT_WAYPOINTS_ALL whenever no saved camera position exists.
     */
    public enum FIT_TRACK_OPTIONS {FIT_TRACKS_ALL,
                                   FIT_TRACKS_SELECTED,
                                   FIT_TRACKS_SELECTED_SEGMENTS,
                                   FIT_TRACKS_ONE,
                                   FIT_TRACKS_NONE
    }
    /**
     * Built once in onMapReady from drawable resources, so these stay null until the map is ready.
     */
    private BitmapDescriptor mIconWaypointNotSelected;

    /**
     * Segment-tab and track-tab state is delegated to getDataManager(); the activity keeps no copy
     * of its own.
     */
    public void setTrackForSegmentsTab(Track track) {getDataManager().setTrackForSegmentsTab(track);}
    public int  getSegmentNumberForSegmentsTab() {return getDataManager().getSegmentNumberForSegmentsTab();}
    public void setSegmentNumberForSegmentsTab(int segmentNumber) {getDataManager().setSegmentNumberForSegmentsTab(segmentNumber);}

    /**
     * Picks, in order of priority, the single fully selected track, else the first partially
     * selected track, else the first track in the list. For tracks A, B, C with B and C both fully
     * selected and nothing partial, neither of the first two rules applies and A is returned.
     */
    public Track getTrackToInvokeSegmentsTab() {
        // The target tab is partially based on what the user has just selected.  This method
        // returns that target track.
        List<Track> trackList = getTrackList();
        // An empty track list gives null, so callers must handle having no target track.
        if (trackList.size() == 0)
            return null;
        SelectionSummary s = new SelectionSummary(trackList, getWaypoints());
        // The summary is stored as well as used here, so later code can reuse it without
        // rebuilding it.
        setSelectionSummary(s);
        int numTracks = s.numTracksSelected();
        int numSegmentTracks = s.numTracksPartiallySelected();
        Track t = null;
        if (numTracks == 1) {
            t = s.selectedTrack();
        }
        else if (numSegmentTracks > 0) {
            t = s.partiallySelectedTracks().get(0);
        }
        else {
            t = trackList.get(0);
        }
        return t;
    }

    public Track getTrackForTracksTab() {return getDataManager().getTrackForTracksTab();}
    public void setTrackForTracksTab(Track track) {getDataManager().setTrackForTracksTab(track);}

    public void clickTabTracklist(View view) {
        setTrackForTracksTab(getTrackToInvokeTracksTab());
        switchToTracklistTab();
    }

    /**
     * Unlike the segments rule, any number of fully selected tracks counts: the first selected one
     * wins, otherwise the first track. It works on a copy of the track list.
     */
    public Track getTrackToInvokeTracksTab() {
        // The target tab is partially based on what the user has just selected.  This method
        // returns that target track.
        List<Track> trackList = getCopyOfTrackList();
        // With no tracks this returns null, and clickTabTracklist then stores null as the
        // tracks-tab track.
        if (trackList.size() == 0)
            return null;
        SelectionSummary s = new SelectionSummary(trackList, getWaypoints());
        setSelectionSummary(s);
        int numTracks = s.numTracksSelected();
        Track t = null;
        if (numTracks > 0) {
            t = s.selectedTracks().get(0);
        }
        else {
            t = trackList.get(0);
        }
        return t;
    }

    public void switchToTracklistTab() {
        Fragment uiFragment = getExistingTabFragment();

        // An existing UiTracklistFragment is reused rather than replaced, which keeps its list
        // state; any other fragment, or none, gets a new one.
        if (uiFragment == null || !(uiFragment instanceof UiTracklistFragment)) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            uiFragment = new UiTracklistFragment();
            transaction.replace(R.id.container_ui, uiFragment);
            // commit() is asynchronous, so the fragment recorded below may not yet be attached
            // when these setters run.
            transaction.commit();
       }
        setCurrentUIfragment(uiFragment);
        setCurrentTab(TABS.TAB_TRACKLIST);
    }

    public void switchToReduceTab() {
        // Always builds a fresh fragment, discarding whatever the container held, even another
        // reduce fragment.
        Fragment uiFragment = new UiReduceFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container_ui, uiFragment);
        transaction.commit();
        setCurrentTab(TABS.TAB_REDUCE);
    }

    public void switchToAverageTab() {
        Fragment uiFragment = new UiAverageFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container_ui, uiFragment);
        transaction.commit();
        setCurrentTab(TABS.TAB_AVERAGE);
    }

    public void switchToRunningAverageTab() {
        Fragment uiFragment = new UiRunningAverageFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container_ui, uiFragment);
        transaction.commit();
        setCurrentTab(TABS.TAB_AVERAGE);
    }

    public void clickFullScreen(View view) {
        // Older Android versions only get a message, and the current tab stays as it is.
        if (!Util.androidVersionAtLeastKitKat()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.fullscreen_requires_kitkat);
            alertDialog.show();
            return;
        }
        // Records the current tab so exitFullScreenMapMode can switch back to it.
        setTabBeforeFullScreen();
        // The instructions dialog's OK button calls enterFullscreenMode itself, so returning here
        // keeps full-screen mode from being entered twice.
        if (Util.shouldDisplayFullscreenInstructions(this)) {
            displayFullscreenInstructions();
            return;
        }
        enterFullscreenMode();
    }

    public void destroyExistingTab() {
        Fragment uiFragment = getExistingTabFragment();
        if (uiFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(uiFragment);
            transaction.commit();
        }
    }

    /**
     * Returns whatever fragment occupies container_ui, or null when the container is empty.
     */
    public Fragment getExistingTabFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        return fragmentManager.findFragmentById(R.id.container_ui);
    }

    public void enterFullscreenMode() {
        setCurrentTab(TABS.TAB_FULL_SCREEN_MAP);
        // Clearing the nav-info state lets the next polyline or marker click in full-screen mode
        // open a fresh navigation dialog, since those handlers check isNavInfoInProgress.
        setNavInfoInProgress(false);
        setNavInfoDialog(null);
        // Passing true reads the full-screen location preference rather than the split-screen one.
        boolean mustDisplayCurrentLocation = Util.shouldDisplayLocationOnMap(this, true);
        if (mustDisplayCurrentLocation) {
            // When permission is not yet held, a request is made with REQUEST_PERM_ENTER_FULL_SCREEN
            // and the method returns before redrawMap runs.
            if (!Util.checkAndRequestLocationPermission(this, REQUEST_PERM_ENTER_FULL_SCREEN))
                return;
            else
                displayLocationOnMap(true);
        }
        else
            displayLocationOnMap(false);
        redrawMap();
    }

    public void exitFullScreenMapMode() {
        updateUI();
        // Location display is re-evaluated using the split-screen preference, since the
        // full-screen one no longer applies.
        displayLocationOnMap(Util.shouldDisplayLocationOnMap(this, false));
        // Tabs without a case here, such as the reduce and average tabs or TAB_NONE, fall back to
        // the File tab.
        switch (getTabBeforeFullScreen()) {
            case TAB_FILE:		switchToFileTab();		break;
            case TAB_EDIT:		switchToEditTab();		break;
            case TAB_TRACKLIST:	switchToTracklistTab(); break;
            case TAB_SEGMENTS:	switchToSegmentsTab();  break;
            case TAB_SETTINGS:	switchToSettingsTab();  break;
            default:			switchToFileTab();      break;
        }
    }

    public void redisplayCurrentLocation() {
        GpsManager g = getGpsManager();
        // With no GPS manager or no fix yet, the method returns silently and the camera is left
        // alone.
        if (g == null) {
            return;
        }
        // Declared final so the anonymous Runnable below can capture it.
        final Location l = g.getLastLocation();
        if (l == null) {
            return;
        }

        // The location must be updated within the UI thread; that is why we need to execute the following
        // within runOnUiThread().
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureMapDisplaysLocation(l);
            }
        });
    }

    public void displayFullscreenInstructions() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(R.layout.dialog_fullscreen_instructions);
        // Not cancelable, so the user must press OK or Cancel; tapping outside the dialog does
        // nothing.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        AlertDialog d = (AlertDialog)dialog;
                        // The checkbox lives in the inflated dialog_fullscreen_instructions
                        // layout, so it is looked up through the dialog rather than the activity.
                        CheckBox cb = (CheckBox)d.findViewById(R.id.dont_display_this_again);
                        if (cb.isChecked())
                            Util.dontDisplayFullscreenInstructionsEverAgain(MapsActivity.this); // make sure we do not display this popup ever again
                        enterFullscreenMode();
                    }
                });
        // Cancel has no listener, so it only closes the dialog and leaves the current tab
        // unchanged.
        alertDialog.setNegativeButton(android.R.string.cancel, null);
        alertDialog.show();
    }

    public void setFullOrSplitScreenMode(TABS newTab) {
        // Adjust sizes of the map and the ui to reflect the new tab (which is being moved to).
        View uiView = findViewById(R.id.container_ui);
        // Each guard returns without changing anything if a view is missing or is not laid out by
        // a LinearLayout, because only LinearLayout.LayoutParams carry a weight.
        if (uiView == null)
            return;
        ViewGroup.LayoutParams uiParms = uiView.getLayoutParams();
        if (uiParms == null)
            return;
        if (!(uiParms instanceof LinearLayout.LayoutParams))
            return;
        LinearLayout.LayoutParams uiLinparms = (LinearLayout.LayoutParams)uiParms;

        View mapView = findViewById(R.id.map);
        if (mapView == null)
            return;
        ViewGroup.LayoutParams mapParms = mapView.getLayoutParams();
        if (mapParms == null)
            return;
        if (!(mapParms instanceof LinearLayout.LayoutParams))
            return;
        LinearLayout.LayoutParams mapLinparms = (LinearLayout.LayoutParams)mapParms;

        // New params are built as copies of the current ones, keeping widths, heights and margins,
        // and only the weights are changed before being set back.
        LinearLayout.LayoutParams uiNewParms = new LinearLayout.LayoutParams(uiLinparms);
        LinearLayout.LayoutParams mapNewParms = new LinearLayout.LayoutParams(mapLinparms);

        // With weights 0.5 and 0.5 the panel and map share the space equally; 1 and 0 give one
        // view all of it.
        switch (newTab) {
            case TAB_SETTINGS:
                uiNewParms.weight = 1;
                mapNewParms.weight = 0;
                break;
            case TAB_FULL_SCREEN_MAP:
                mapNewParms.weight = 1;
                uiNewParms.weight = 0;
                break;
            default:
                uiNewParms.weight = (float) 0.5;
                mapNewParms.weight = (float) 0.5;
                break;
        }

        uiView.setLayoutParams(uiNewParms);
        uiView.requestLayout();
        mapView.setLayoutParams(mapNewParms);
        mapView.requestLayout();

        // Recentering only happens when the preference for the target mode asks for the location
        // to be shown.
        boolean displayLocationOnMap = Util.shouldDisplayLocationOnMap(this, newTab == TABS.TAB_FULL_SCREEN_MAP);
        if (displayLocationOnMap)
            redisplayCurrentLocation();
    }

    public void clickHelpFileTab(View view) {showHelpTopic(R.string.topic_fileTab);}
    public void clickHelpEditTab(View view) {showHelpTopic(R.string.topic_editTab);}
    public void clickHelpTracklistTab(View view) {showHelpTopic(R.string.topic_tracklistTab);}
    public void clickHelpSegmentlistTab(View view) {showHelpTopic(R.string.topic_segmentlistTab);}
    public void clickHelpReduceTab(View view) {showHelpTopic(R.string.topic_reduceTab);}
    public void clickHelpAverageTab(View view) {showHelpTopic(R.string.topic_averageTab);}
    public void clickHelpRunningAverageTab(View view) {showHelpTopic(R.string.topic_runningAverageTab);}
    public void clickHelpSettings(View view) {showHelpTopic(R.string.topic_settings);}
    public void clickHelpReduceDialog(View view) {showHelpTopic(R.string.topic_reduceDialog);}
    public void clickHelpRunningAverageDialog(View view) {showHelpTopic(R.string.topic_runningAverageDialog);}
    public void clickHelpMergeDialog(View view) {showHelpTopic(R.string.topic_merge_from_added_file);}
    public void clickHelpFitDialog(View view) {showHelpTopic(R.string.topic_fit_options);}
    public void clickHelpNavinfo(View view) {showHelpTopic(R.string.topic_navinfo);}
    public void clickHelpNavinfoSettings(View view) {showHelpTopic(R.string.topic_navinfo_settings);}

    /**
     * The topic string resource's value is passed to HelpActivity under the "helpFile" extra key.
     */
    public void showHelpTopic(int topicId) {
        Intent intent = new Intent(this, HelpActivity.class);
        String helpFile = getString(topicId);
        intent.putExtra("helpFile", helpFile);
        startActivity(intent);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        UiSettings uiSettings = googleMap.getUiSettings();
        // Rotation and tilt stay disabled, and the built-in my-location button is hidden even when
        // the location layer is shown.
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);

        // Cause bitmap descriptors to be created for all the ways we display objects on the map.
        mIconWaypointSelected    = BitmapDescriptorFactory.fromResource(R.drawable.waypoint_selected);
        mIconWaypointNotSelected = BitmapDescriptorFactory.fromResource(R.drawable.waypoint_unselected);
        mIconSegmentSelected     = BitmapDescriptorFactory.fromResource(R.drawable.segment_selected);

        // Possibly the current state of the map has changed since we last set values within one
        // or more maps.  Update all of them now.
        List<Track> tracks = getDataManager().getCopyOfTrackList();
        // All tracks and waypoints are detached from their old graph objects before redrawMap, so
        // drawing starts fresh on this map instance.
        undrawAllTracks(tracks);
        undrawAllWaypoints();
        redrawMap();

        // If the camera position on the map was saved, use it to position the map.  Otherwise,
        // zoom to see all tracks and waypoints.
        CameraPosition position = getSavedMapCameraPosition();
        // A saved position is used once and then cleared, so a later onMapReady fits all tracks
        // and waypoints instead.
        if (position != null) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            setSavedMapCameraPosition(null);
        }
        else
            fitObjects(FIT_TRACK_OPTIONS.FIT_TRACKS_ALL, FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_ALL);
        // The map type and location layer are applied only now, because both need a non-null mMap.
        changeGoogleMapType();
        displayLocationOnMap(Util.shouldDisplayLocationOnMap(this, getCurrentTab() == TABS.TAB_FULL_SCREEN_MAP));

        // Setup the callbacks to process clicks within the map.
        mMap.setOnPolylineClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnMapClickListener(this);
    }

    /**
     * The fullScreen flag picks which location preference is read and which permission request
     * code is used, REQUEST_PERM_DISPLAY_LOCATION_FULL_SCREEN or REQUEST_PERM_DISPLAY_LOCATION.
     */
    public void displayLocationSettingChanged(boolean fullScreen) {
        boolean mustDisplayCurrentLocation = Util.shouldDisplayLocationOnMap(this, fullScreen);
        if (mustDisplayCurrentLocation) {
            int permissionRequestCode = fullScreen ? REQUEST_PERM_DISPLAY_LOCATION_FULL_SCREEN : REQUEST_PERM_DISPLAY_LOCATION;
            // If permission must be requested, nothing else happens here; location setup and
            // display are not reached in this call.
            if (!Util.checkAndRequestLocationPermission(this, permissionRequestCode))
                return;
            else
                checkRequestInitLocation();
        }
        // In full-screen mode the map's location layer is not changed here, only the location
        // setup is triggered.
        if (!fullScreen)
            displayLocationOnMap(mustDisplayCurrentLocation);
    }

    public void navInfoDisplayLocationSettingChanged() {
        // Always reads the full-screen preference and uses REQUEST_PERM_DISPLAY_LOCATION_NAV_INFO, then applies the
        // result to the map directly.
        boolean mustDisplayCurrentLocation = Util.shouldDisplayLocationOnMap(this, true);
        if (mustDisplayCurrentLocation) {
            int permissionRequestCode = REQUEST_PERM_DISPLAY_LOCATION_NAV_INFO;
            if (!Util.checkAndRequestLocationPermission(this, permissionRequestCode))
                return;
            else
                checkRequestInitLocation();
        }
        displayLocationOnMap(mustDisplayCurrentLocation);
    }

    public void displayLocationOnMap(boolean display) {
        if (mMap != null) {
            // setMyLocationEnabled throws a SecurityException without location permission, so this
            // check returns early instead; it never asks the user.
            if (!Util.checkButDontRequestLocationPermission(this))
                return;
            mMap.setMyLocationEnabled(display);
            if (display)
                redisplayCurrentLocation();
        }
    }

    /**
     * newLatLng keeps the current zoom and only moves the center. If the location is inside the
     * visible bounds the camera does not move, so a user who has panned within range is not pulled
     * back.
     */
    public void ensureMapDisplaysLocation(Location l) {
        // Should only be called by redisplayCurrentLocation()
        // Verify the map is not null
        if (mMap == null) {
            return;
        }
        LatLng latLng = new LatLng(l.getLatitude(), l.getLongitude());
        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;

        // center the map on the current location if the current location is not visible
        if (!bounds.contains(latLng)) {
            CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
            mMap.animateCamera(update);
        }
    }

    public void changeGoogleMapType() {
        // The stored preference falls back to MAP_TYPE_NORMAL; with no map yet the value is read
        // but not applied, and onMapReady applies it later.
        int mapType = Util.getGoogleMapTypeAsInt(this, GoogleMap.MAP_TYPE_NORMAL);
        if (mMap != null) {
            mMap.setMapType(mapType);
        }
    }

    /**
     * Iterates copies of each track's segment list, so undisplaySegment never walks the live list
     * while it runs.
     */
    public void undrawAllTracks(List<Track> trackList) {
        for (Track t: trackList) {
            List<Segment> segmentList = t.getCopyOfSegmentsList();
            for (Segment s: segmentList) {
                undisplaySegment(s);
            }
        }
    }

    public void undrawTrack(Track track) {
        List<Segment> segmentList = track.getCopyOfSegmentsList();
        for (Segment s: segmentList) {
            undisplaySegment(s);
        }
    }

    public void undrawAllTracks() {
        List<Track> trackList = getCopyOfTrackList();
        undrawAllTracks(trackList);
    }

    public void undrawAllWaypoints(List<Waypoint> waypointList) {
        // Synchronizes on the list itself, the same lock the no-argument overload below uses while
        // walking the waypoints.
        synchronized (waypointList) {
            for (Waypoint w: waypointList) {
                undisplayWaypoint(w);
            }
        }
    }

    public void undrawAllWaypoints() {
        // Forget the map markers of all waypoints, without removing them from the map.
        List<Waypoint> waypointList = getWaypoints();
        synchronized (waypointList) {
            for (Waypoint w: waypointList) {
                w.setGraphObject(null);
            }
        }
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        TABS currentTab = getCurrentTab();
        // On any other tab the click only shows a hint toast and nothing is selected.
        if ((currentTab != TABS.TAB_EDIT)				&&
            (currentTab != TABS.TAB_TRACKLIST)			&&
            (currentTab != TABS.TAB_SEGMENTS)           &&
             currentTab != TABS.TAB_FULL_SCREEN_MAP) {
            Util.displayToast(this, R.string.info_howto_select_track);
            return;
        }

        // Get the Segment object referenced by this polyline.
        String polylineId = polyline.getId();
        // The polyline's id is looked up in the id-to-segment map; a polyline with no entry is
        // ignored.
        Segment s = getMapMap().get(polylineId);
        if (s == null)
            return;
        Track t = s.getTrack();

        if (currentTab == TABS.TAB_FULL_SCREEN_MAP) {
            // Only one navigation dialog at a time: a click while one is in progress is dropped.
            if (isNavInfoInProgress())
                return;
            NavInfoRefreshableDialogBuilder.WhereClicked whereClicked = new NavInfoRefreshableDialogBuilder.WhereClicked(s);
            displayNavigationInfoDialog(whereClicked);
            return;
        }
        else if (currentTab == TABS.TAB_TRACKLIST) {
            if (t == null)
                return;
            // On the tracks tab a click toggles the whole track, then the matching list row is
            // refreshed.
            boolean newValue = !t.isSelected();
            t.setSelected(newValue);
            updateTrackInTrackList(t);
        }
        else {
            // The old values are read before deselection, because deselectAllTrackSegments would
            // otherwise erase them.
            boolean oldSegmentValue = s.isSelected();
            boolean oldTrackValue = (t != null) && t.isSelected();
            // In single-select edit mode, every other selection is cleared first, so at most the
            // clicked item stays selected.
            if ((currentTab == TABS.TAB_EDIT) && !isSelectMulti())
                deselectAllTrackSegments();

            // Select-by-track toggles the segment's whole track instead of the single segment.
            if ((currentTab == TABS.TAB_EDIT) && isSelectByTrack()) {
                if (t == null)
                    return;
                t.setSelected(!oldTrackValue);
            }
            else if ((currentTab == TABS.TAB_EDIT) && !isSelectMulti() && oldSegmentValue) {
                // The segment was selected before the click, so unselect it.
                s.setSelected(false);
            }
            else {
                // Reached on the segments tab, or on the edit tab with multi-select on, or when
                // the segment was not already selected in single-select mode. Example: in
                // single-select edit mode, clicking an unselected segment clears all others and
                // this toggle makes it the only one selected.
                s.toggleSelected();
                ListView listView = (ListView) findViewById(R.id.segmentList);
                // If the segments tab is displayed, update the display of the segment within the list view.
                Fragment uiFragment = getCurrentUIfragment();
                if (uiFragment != null) {
                    if (uiFragment instanceof UiSegmentlistFragment) {
                        UiSegmentlistFragment segmentFragmentList = (UiSegmentlistFragment) uiFragment;
                        segmentFragmentList.selectSegmentInList(listView, s, getTrackForSegmentsTab(), s.isSelected());
                    }
                }
            }
        }
        // Every path that changes a selection ends here; the full-screen and early-return paths
        // skip the redraw.
        redrawMap();
    }

    public void updateTrackInTrackList(Track t) {
        // Does nothing unless the tracks tab is current and its fragment is a UiTracklistFragment,
        // so it can be called from any tab.
        if (getCurrentTab() == TABS.TAB_TRACKLIST) {
            ListView listView = (ListView) findViewById(R.id.trackList);
            // If the tracks tab is displayed, update the display of the track within the list view.
            Fragment uiFragment = getCurrentUIfragment();
            if (uiFragment != null) {
                if (uiFragment instanceof UiTracklistFragment) {
                    UiTracklistFragment tracklistFragment = (UiTracklistFragment) uiFragment;
                    tracklistFragment.selectTrackInList(listView, t, t.isSelected());
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Process clicks on waypoint markers within the map.
        TABS currentTab = getCurrentTab();
        if (currentTab != TABS.TAB_EDIT && currentTab != TABS.TAB_FULL_SCREEN_MAP) {
            Util.displayToast(this, R.string.info_howto_select_waypoint);
            // Returning true consumes the click, which also stops the map's default marker
            // behavior of centering and showing an info window.
            return true;    // true means not further processed
        }
        Object o = marker.getTag();
        // Markers whose tag is null or not a Waypoint change nothing, though the map is still
        // redrawn below.
        if (o != null) {
            if (o instanceof Waypoint) {
                Waypoint w = (Waypoint) o;

                if (currentTab == TABS.TAB_FULL_SCREEN_MAP) {
                    if (isNavInfoInProgress())
                        return true;
                    NavInfoRefreshableDialogBuilder.WhereClicked whereClicked = new NavInfoRefreshableDialogBuilder.WhereClicked(w);
                    displayNavigationInfoDialog(whereClicked);
                    return true;
                }

                // Has the waypoint item been selected by the user?
                boolean oldValue = w.isSelected();
                if (!isSelectMulti())
                    deselectAllWaypoints();
                // In single-select mode, clicking the selected waypoint clears all and leaves none
                // selected; clicking an unselected one leaves only it selected. In multi-select
                // mode only the clicked waypoint flips.
                w.setSelected(!oldValue);
            }
        }
        redrawMap();
        return true;
    }
    /**
     * Marker icon placed on both endpoints of each selected segment.
     */
    private BitmapDescriptor mIconSegmentSelected;
    /**
     * The two waypoint icons are swapped in redrawWaypoints to match each waypoint's selection
     * state.
     */
    private BitmapDescriptor mIconWaypointSelected;

    /**
     * Runs the given Runnable whichever button it is attached to. showSaveDiscardDialog attaches
     * it to Discard so that the pending action only happens once the changes have been dropped.
     */
    protected class OnDiscardClickListener implements DialogInterface.OnClickListener {
        Runnable mDoThisOnClick;

        //-----------------------------------------------------------------------------//
        public OnDiscardClickListener(Runnable doThisOnClick) {
            mDoThisOnClick = doThisOnClick;
        }

        //-------------------------------------------------------------------------------//
        // Interface DialogInterface.OnClickListener
        //-------------------------------------------------------------------------------//

        public void onClick(DialogInterface dlg, int which) {
            mDoThisOnClick.run(); // whatever was intended by the user
        }
    }

    @Override
    public void onMapLongClick(LatLng position) {
        // In full-screen mode a long click only offers to leave that mode, and is ignored while a
        // navigation info dialog is open.
        if (getCurrentTab() == TABS.TAB_FULL_SCREEN_MAP) {
            if (isNavInfoInProgress()) {
                return;
            }
            displayExitFullScreenConfirmationDialog();
            return;
        }

        if (getCurrentTab() != TABS.TAB_EDIT) {
            return;
        }

        final double screenLat = position.latitude;
        final double screenLon = position.longitude;

        GpsManager locationManager = getGpsManager();
        // The location and its recency are captured once, at the time of the long click. The
        // dialog then uses this snapshot, not any later fix.
        final Location currentLocation = locationManager == null ? null : locationManager.getLastLocation();
        final boolean locationIsRecent = locationManager == null ? false : locationManager.isLocationRecent();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_create_waypoint);
        builder.setView(R.layout.dialog_create_waypoint);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dlg_button_create_waypoint,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alert = (AlertDialog) dialog;

                        boolean useCurrentLocation = ((RadioButton) alert.findViewById(R.id.waypoint_current_location)).isChecked();

                        double latitude = screenLat;
                        double longitude = screenLon;
                        String altitude = null;
                        // If there is no location, the screen position is used even when the
                        // current-location button is checked. GPS altitude is only taken when a
                        // GPS fix is used.
                        if ((currentLocation != null) && useCurrentLocation) {
                            latitude = currentLocation.getLatitude();
                            longitude = currentLocation.getLongitude();
                            if (currentLocation.hasAltitude())
                                altitude = Double.toString(currentLocation.getAltitude());
                        }

                        String waypointName = ((EditText) alert.findViewById(R.id.waypoint_name)).getText().toString().trim();
                        String elevation = ((EditText) alert.findViewById(R.id.waypoint_elevation)).getText().toString().trim();
                        // Non-empty text that parses as a double is kept as typed. Otherwise the
                        // GPS altitude is used, which stays null for a screen position, so no
                        // elevation is set. For example, "5" is kept, while "abc" falls back to the
                        // altitude.
                        if (elevation.length() > 0) {
                            try {
                                double value = Double.parseDouble(elevation);
                                // it appears to be a valid number; use it as typed
                            } catch (Exception ex) {
                                elevation = altitude;  // an invalid number
                            }
                        } else {
                            elevation = altitude;
                        }

                        // createWaypoint adds the waypoint to the list under a generated name. The
                        // next lines replace that name with the text from the dialog, even if that
                        // text is empty.
                        Waypoint w = createWaypoint(latitude, longitude, elevation);
                        w.setTimestamp(System.currentTimeMillis());
                        w.setName(waypointName);
                        setUnsavedChanges(true);
                        // Waypoint display is turned on, and the checkbox is updated to match, so
                        // that the new waypoint is visible after the redraw.
                        setDisplayWaypoints(true);
                        updateDisplayWaypointsCheckbox();
                        redrawMap();
                    }
                }
        );


        // The dialog's views only exist once show() has inflated the layout, so the lookups below
        // must come after it.
        final AlertDialog alert = builder.show();
        EditText editBox = (EditText) alert.findViewById(R.id.waypoint_name);
        // The name is generated before the new waypoint is added, so the prefilled name normally
        // matches the one createWaypoint will generate.
        editBox.setText(generateWaypointName());
        // When there is no recent location, the screen-position button is pre-checked and the
        // source choice is hidden. The waypoint can then only use the position that was pressed.
        if ((currentLocation != null) && locationIsRecent) {
            View disclaimerLayout = alert.findViewById(R.id.disclaimer_no_location);
            if (disclaimerLayout != null)
                disclaimerLayout.setVisibility(View.GONE);
        } else {
            RadioButton alternativeRadioButton = alert.findViewById(R.id.waypoint_screen_location);
            alternativeRadioButton.setChecked(true);

            View sourceOptionsLayout = alert.findViewById(R.id.waypoint_source);
            if (sourceOptionsLayout != null)
                sourceOptionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMapClick(LatLng position) {
        // A short click does something only in full-screen mode, where it opens navigation info
        // for the point that was tapped. A second dialog is not opened while one is already
        // showing.
        if (getCurrentTab() != TABS.TAB_FULL_SCREEN_MAP) {
            return;
        }

        if (isNavInfoInProgress()) {
            return;
        }

        final double lat = position.latitude;
        final double lon = position.longitude;

        NavInfoRefreshableDialogBuilder.WhereClicked whereClicked = new NavInfoRefreshableDialogBuilder.WhereClicked(lat, lon);

        displayNavigationInfoDialog(whereClicked);
    }

    public void displayNavigationInfoDialog(NavInfoRefreshableDialogBuilder.WhereClicked whereClicked) {
        RefreshableDialogBuilder builder = new NavInfoRefreshableDialogBuilder(this, whereClicked);
        builder.setView(R.layout.dialog_navinfo);
        builder.setTitle(R.string.title_navinfo_dlg);
        // The dialog is not cancelable, so a back press or a touch outside it does not dismiss it.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * The vertical span is measured down the left edge of the visible region, from far to near.
     * The horizontal span is measured along the near edge, from left to right. Both come from
     * MathUtils.distance.
     */
    public MapScale makeMapScale() {
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

        LatLng farLeft = visibleRegion.farLeft;
        LatLng nearLeft = visibleRegion.nearLeft;
        LatLng nearRight = visibleRegion.nearRight;

        float verticalDistance = MathUtils.distance(farLeft.latitude, farLeft.longitude, nearLeft.latitude, nearLeft.longitude);
        float horizontalDistance = MathUtils.distance(nearLeft.latitude, nearLeft.longitude, nearRight.latitude, nearRight.longitude);

        return new MapScale(verticalDistance, horizontalDistance);
    }

    //-------------------------------------------------------------------------------//

    public void displayExitFullScreenConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exit_fullscreen);

        builder.setPositiveButton(R.string.label_exit_fullscreen,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitFullScreenMapMode();
                    }
                });

        builder.setNegativeButton(R.string.label_stay_fullScreen, null);

        builder.show();
    }

    /**
     * Adds the waypoint to the shared list right away. Callers only need to set any further fields
     * on the returned object.
     */
    public Waypoint createWaypoint(double latitude, double longitude, String elevation) {
        String name = generateWaypointName();
        Waypoint w = new Waypoint(latitude, longitude);
        w.setName(name);
        if (elevation != null)
            w.setElevation(elevation);
        addWaypointToList(w);
        return w;
    }

    /**
     * Tries W0, W1, W2 and so on, and returns the first name that no waypoint uses. For example,
     * if W0 and W1 are taken, the result is W2.
     */
    public String generateWaypointName() {
        for (int n = 0; ; n++) {
            String name = "W" + n;
            if (!waypointNameInUse(name))
                return name;
        }
    }

    /**
     * Compares exactly and case-sensitively; waypoints without a name never match.
     */
    public boolean waypointNameInUse(String name) {
        for (Waypoint w : getWaypoints()) {
            String waypointName = w.getName();
            if ((waypointName != null) && waypointName.equals(name))
                return true;
        }
        return false;
    }

    public void removeAllFromMap() {
        if (mMap != null) {
            mMap.clear();
        }
    }

    /**
     * Two-argument form for every mode except FIT_TRACKS_ONE, which needs a specific track.
     */
    public void fitObjects(FIT_TRACK_OPTIONS trackOption, FIT_WAYPOINT_OPTIONS waypointOption) {
        fitObjects(trackOption, null, waypointOption);
    }

    public void fit1Track(Track fitOnly1Track) {
        fitObjects(FIT_TRACK_OPTIONS.FIT_TRACKS_ONE, fitOnly1Track, FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_NONE);
    }

    /**
     * Collects points into a LatLngBounds builder from the tracks and waypoints chosen by the two
     * options, then moves the camera to fit them with getMapFitPadding.
     */
    public void fitObjects(FIT_TRACK_OPTIONS trackOption, Track fitOnly1Track, FIT_WAYPOINT_OPTIONS waypointOption) {
        boolean fitThisOneTrack = (trackOption == FIT_TRACK_OPTIONS.FIT_TRACKS_ONE);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean addPoint;
        boolean reducingOrAveraging = (getCurrentTab() == TABS.TAB_REDUCE) || (getCurrentTab() == TABS.TAB_AVERAGE);
        if (trackOption != FIT_TRACK_OPTIONS.FIT_TRACKS_NONE) {
            List<Track> tracks = getCopyOfTrackList();
            for (int iTrack = 0; iTrack < tracks.size(); iTrack++) {
                Track track = tracks.get(iTrack);
                if (track.isStub()) {
                    continue;  // a stub track
                }

                Segment firstSegment = track.getFirstSegment();
                if (firstSegment == null) {
                    continue; // an empty track?
                }
                Polyline trackPolyline = firstSegment.getGraphLine();

                // In the reduce and average tabs, redrawTracks hides tracks that are not in the
                // display set. A track whose first polyline exists but is hidden is therefore left
                // out. A track that was never drawn is still included.
                if (reducingOrAveraging) {
                    if ((trackPolyline != null) && // was displayed on the map
                            !trackPolyline.isVisible()) {  // but is hidden now
                        continue;  // not a track you are interested in
                    }
                }

                // Compared by identity, so only the exact Track object that was passed in counts.
                if (fitThisOneTrack && (track != fitOnly1Track)) {
                    continue; // not the only track you are interested in
                }
                // A partially selected track is still fitted as a whole, using all of its points.
                if ((trackOption == FIT_TRACK_OPTIONS.FIT_TRACKS_SELECTED) && !track.isSelected() && !track.isPartiallySelected()) {
                    continue; // not a selected track
                }

                boolean fitSelectedSegmentsOnlyBool = (trackOption == FIT_TRACK_OPTIONS.FIT_TRACKS_SELECTED_SEGMENTS);

                // In this mode every track that passed the filters above is searched, and only the
                // start and end points of its selected segments go into the bounds.
                if (fitSelectedSegmentsOnlyBool) {
                    List<Segment> segments = track.getCopyOfSegmentsList();
                    for (int iSegment = 0; iSegment < segments.size(); iSegment++) {
                        Segment segment = segments.get(iSegment);
                        if (!segment.isSelected()) {
                            continue; // not a selected segment
                        }
                        TrackPoint point1 = segment.getStartPoint();
                        TrackPoint point2 = segment.getEndPoint();
                        double latitude1 = point1.getLatitude();
                        double longitude1 = point1.getLongitude();
                        builder.include(new LatLng(latitude1, longitude1));
                        double latitude2 = point2.getLatitude();
                        double longitude2 = point2.getLongitude();
                        builder.include(new LatLng(latitude2, longitude2));
                    }

                } else {
                    List<TrackPoint> pointList = track.getCopyOfPointsList();
                    for (int iTrackpoint = 0; iTrackpoint < pointList.size(); iTrackpoint++) {
                        TrackPoint point = pointList.get(iTrackpoint);
                        double latitude = point.getLatitude();
                        double longitude = point.getLongitude();
                        builder.include(new LatLng(latitude, longitude));
                    }
                }
            }
        }

        // Waypoints come from the shared list, either all of them or only the selected ones.
        if (waypointOption != FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_NONE) {
            List<Waypoint> waypoints = getWaypoints();
            for (int i = 0; i < waypoints.size(); i++) {
                Waypoint point = waypoints.get(i);
                addPoint = true;

                if (waypointOption == FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_SELECTED)
                    if (!point.isSelected())
                        addPoint = false;

                if (addPoint) {
                    double latitude = point.getLatitude();
                    double longitude = point.getLongitude();
                    builder.include(new LatLng(latitude, longitude));
                }
            }
        }

        // build() throws when no point was included, and newLatLngBounds can fail before the map
        // has been laid out. In both cases the exception is caught and the camera stays where it
        // was.
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                View view = mapFragment.getView();

                int measuredHeight = view.getMeasuredHeight();
                int measuredWidth = view.getMeasuredWidth();
                int height = view.getHeight();
                int width = view.getWidth();
            }
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), getMapFitPadding());
            if (mMap != null) {
                mMap.moveCamera(cu);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Centres the camera on the plain average of the segment's endpoints without changing the
     * zoom. For example, (10, 20) and (12, 24) give (11, 22).
     */
    public void panMapToSegment(Segment segment) {
        Point start = segment.getStartPoint();
        Point end = segment.getEndPoint();
        double middleLatitude = (start.getLatitude() + end.getLatitude()) / 2.0;
        double middleLongitude = (start.getLongitude() + end.getLongitude()) / 2.0;
        CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(middleLatitude, middleLongitude));
        if (mMap != null) {
            mMap.moveCamera(cu);
        }
    }

    /**
     * Tracks are drawn first, then waypoints. In the reduce and average tabs the view is refitted
     * to all tracks when getFitTracks is set. Any Exception or Error raised while drawing is
     * caught here.
     */
    public void redrawMap() {
        try {
            redrawTracks(getCopyOfTrackList(), getTracksToDisplay());
            redrawWaypoints(getWaypoints());
            if ((getCurrentTab() == TABS.TAB_REDUCE) || (getCurrentTab() == TABS.TAB_AVERAGE)) {
                if (getFitTracks()) {
                    fitObjects(FIT_TRACK_OPTIONS.FIT_TRACKS_ALL, FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_NONE);
                }
            }
        } catch (Exception ex) {
        } catch (Error ex) {
        }
    }

    public void redrawTracks(List<Track> trackList, Set<Track> tracksToDisplay) {
        if (mMap == null) {
            return;
        }

        int ntracks = trackList.size();
        for (int n = 0; n < ntracks; n++) {
            Track track = trackList.get(n);
            boolean visible;
            // In the reduce and average tabs, only tracks in tracksToDisplay are shown, and a null
            // set hides every track. In the other tabs a track's own hidden flag decides.
            if ((getCurrentTab() == TABS.TAB_REDUCE) || (getCurrentTab() == TABS.TAB_AVERAGE)) {
                if ((tracksToDisplay == null) || !tracksToDisplay.contains(track)) {
                    visible = false;
                } else {
                    visible = true;
                }
            } else {
                visible = !track.isHidden();
            }
            drawTrack(track, visible);
        }
        updateUI();
    }

    /**
     * Draws one track, creating polylines only for segments that do not have one yet. Colour,
     * width and visibility are then updated for every segment.
     */
    public void drawTrack(Track track, boolean visible) {
        Track.PointsAndSegments pointsAndSegments = track.getPointsAndSegments();
        int color = track.getColor();
        int width = getDefaultLineWidth();

        // first, remove the endpoint circles of all the points
        List<TrackPoint> pointList = pointsAndSegments.getPoints();
        int size = pointList.size();
        // All endpoint circles are removed first, and the loop below adds them back only for
        // selected segments. A segment that is no longer selected therefore loses its circles.
        // This removal happens even when there is no map.
        for (int i = 0; i < size; i++) {
            TrackPoint point = pointList.get(i);
            removeEndpointCircle(point);
        }

        if (mMap == null) {
            return;
        }

        // next, draw each segment
        List<Segment> segments = pointsAndSegments.getSegments();
        Polyline graphSegment;
        TrackPoint segmentStartPoint, segmentEndPoint;

        int nSegments = segments.size();
        for (int iSegment = 0; iSegment < nSegments; iSegment++) {
            Segment segment = segments.get(iSegment);

            if (!segment.isGraphed()) {
                // Segments shorter than 0.001, as measured by Segment.length, get no polyline.
                if (segment.length() < TOO_SMALL_TO_DRAW)
                    continue;

                // Every polyline is a straight line between the segment's two endpoints, and the
                // segment keeps a reference to it so later redraws can restyle it.
                PolylineOptions polylineOptions = new PolylineOptions().clickable(true);

                polylineOptions.color(color).width(width);
                segmentStartPoint = segment.getStartPoint();
                segmentEndPoint = segment.getEndPoint();
                polylineOptions.add(
                        new LatLng(segmentStartPoint.getLatitude(), segmentStartPoint.getLongitude()),
                        new LatLng(segmentEndPoint.getLatitude(), segmentEndPoint.getLongitude()));
                graphSegment = mMap.addPolyline(polylineOptions);

                graphSegment.setClickable(true);
                segment.setGraphLine(graphSegment);

                // add the polyline id to the hash table, so later we know which segment has been tapped
                String key = graphSegment.getId();
                Map<String, Segment> segmentMap = getMapMap();
                // Entries are removed again in undisplaySegment when the polyline is taken off the
                // map.
                segmentMap.put(key, segment);  // need to remove from this map later
            }

            // These properties are set on every redraw, for new polylines and for reused ones, so
            // colour and visibility changes to the track take effect.
            graphSegment = segment.getGraphLine();
            graphSegment.setColor(color);
            graphSegment.setVisible(visible);

            boolean highlight = segment.isSelected();
            // Selected segments are drawn wider and get a circle at each endpoint. The circles
            // share the segment's visibility.
            graphSegment.setWidth(highlight ? getSelectedLineWidth() : getDefaultLineWidth());

            if (highlight) {
                drawEndpointCircle(segment.getStartPoint()).setVisible(visible);
                drawEndpointCircle(segment.getEndPoint()).setVisible(visible);
            }
        }
    }

    /**
     * Creates a non-draggable marker at the point with the selected-segment icon. Returns null
     * when there is no map.
     */
    public Marker makeEndpointCircle(TrackPoint point) {
        if (mMap == null) {
            return null;
        }

        LatLng location = new LatLng(point.getLatitude(), point.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        markerOptions.icon(mIconSegmentSelected);
        markerOptions.draggable(false);

        return mMap.addMarker(markerOptions);
    }

    /**
     * Reuses the marker cached on the point, creating and caching one only when there is none.
     */
    public Marker drawEndpointCircle(TrackPoint point) {
        Marker gp = point.getGraphPoint();
        if (gp == null) {
            gp = makeEndpointCircle(point);
            point.setGraphPoint(gp);
        }
        return gp;
    }

    /**
     * Clears the cached reference as well, so the next drawEndpointCircle creates a new marker
     * instead of reusing the removed one.
     */
    public void removeEndpointCircle(TrackPoint point) {
        Marker gp = point.getGraphPoint();
        if (gp != null) {
            gp.remove();
            point.setGraphPoint(null);
        }
    }

    public void redrawWaypoints(List<Waypoint> waypoints) {
        if (mMap == null) {
            return;
        }

        boolean visible = true;
        // In the edit tab, visibility follows the user's display-waypoints setting. The tracklist,
        // segments, reduce and average tabs hide waypoints, and every other tab shows them.
        switch (getCurrentTab()) {
            case TAB_EDIT:
                visible = isDisplayWaypoints();
                break;

            case TAB_TRACKLIST:
            case TAB_SEGMENTS:
            case TAB_REDUCE:
            case TAB_AVERAGE:
                visible = false;
                break;

            default:
                break;  // always show waypoints
        }

        // The loop locks the list, so code that changes the list while holding the same lock
        // cannot run during it.
        synchronized (waypoints) {
            for (Waypoint w : waypoints) {
                // A marker is created only once per waypoint and is tagged with that waypoint, so
                // code holding the marker can get the Waypoint back.
                if (w.getGraphObject() == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(w.getLatitude(), w.getLongitude()));
                    if (w.getName() != null)
                        markerOptions.title(w.getName());
                    markerOptions.icon(mIconWaypointNotSelected);
                    markerOptions.draggable(false);

                    final Marker marker = mMap.addMarker(markerOptions);
                    marker.setTag(w);

                    w.setGraphObject(marker);
                }

                Marker graphObject = w.getGraphObject();
                if (graphObject != null) {
                    graphObject.setVisible(visible);
                    // Icon and visibility are updated on every call, so a change in selection or
                    // tab is reflected even for existing markers.
                    graphObject.setIcon(w.isSelected() ? mIconWaypointSelected : mIconWaypointNotSelected);
                }
            } // for each waypoint
        }
    }

    /**
     * Removes the polyline and its entry in the id map, and clears the segment's reference so that
     * drawTrack will create a new line if the segment is drawn again. The endpoint circles are
     * removed whether or not a polyline existed.
     */
    public void undisplaySegment(Segment segment) {
        Polyline polyline = segment.getGraphLine();
        if (polyline != null) {
            String id = polyline.getId();
            polyline.remove();
            getMapMap().remove(id);  // remove from the hash table, too
            segment.setGraphLine(null);
        }

        removeEndpointCircle(segment.getStartPoint());
        removeEndpointCircle(segment.getEndPoint());
    }

    /**
     * Removes the waypoint's marker from the map if it has one.
     */
    public void undisplayWaypoint(Waypoint waypoint) {
        Marker gwaypoint = waypoint.getGraphObject();
        if (gwaypoint != null) {
            gwaypoint.remove();
        }
    }

    /**
     * Renames only when exactly one track is selected and no track is partially selected.
     * Surrounding whitespace is trimmed. Nothing is marked as changed when the trimmed name equals
     * the current one.
     */
    public void changeTrackName(String name) {
        SelectionSummary summary = getSelectionSummary();
        if (summary == null) {
            return;
        }

        int tracksSelectedCount = summary.numTracksSelected();
        if (tracksSelectedCount != 1) {
            return; // only a single selected track can be renamed
        }
        if (summary.numTracksPartiallySelected() > 0) {
            // only part of a track is selected
            return;
        }

        Track track = summary.selectedTrack();
        if (track == null) {
            return;
        }

        String cleanName = name.trim();

        String oldName = track.getName();
        if ((oldName != null) && cleanName.equals(oldName)) {
            return; // nothing was really changed
        }

        track.setName(cleanName);
        setUnsavedChanges(true);
        track.setModified();
    }

    public void clickOpen(View v) {
        // If the storage permission is not granted yet, this returns. Nothing in this method opens
        // the file later.
        if (!Util.checkFileStoragePermission(this, REQUEST_PERM_OPENFILE)) {
            return;
        }

        doOpen();
    }

    /**
     * An active recording is handled first, by a dialog given the before-open reason. After that,
     * unsaved changes are handled.
     */
    public void doOpen() {
        if (getDataManager().isRecording()) {
            displayStopRecordingDialog(ReasonsToStopRecording.STOP_RECORDING_BEFORE_OPEN);
            return;
        }

        // Asking for a filename is deferred until the user picks Discard. Picking Save only calls
        // doSave and does not go on to ask for a file.
        if (isUnsavedChanges()) {
            Runnable doIt = new Runnable() {
                @Override
                public void run() {
                    getInputFilename(REQ_GET_FILENAME_OPEN);
                }
            };
            showSaveDiscardDialog(doIt);
            return;
        }

        getInputFilename(REQ_GET_FILENAME_OPEN);
    }

    /**
     * Clears the current tracks, waypoints and benchmarks, and resets the current file path and
     * file, before reading. The new file then replaces everything and does not inherit the old
     * filename.
     */
    public void openGotFilename(FileLocator file) {
        clearAllData();
        getDataManager().clearBenchmarks();

        GpxFileManager gpxFileManager = getGpxFileManager();
        gpxFileManager.setCurrentFilepath("");
        gpxFileManager.setCurrentFile(null);

        boolean closeFirst = true;
        boolean shouldFitMapWhenParsingFinishes = false;
        boolean mergeWaypointsIfFound = false;
        openAndReadGPXfile(file, closeFirst, shouldFitMapWhenParsingFinishes, mergeWaypointsIfFound);
    }

    /**
     * Declining does nothing, and choosing Save runs doSaveAs.
     */
    public void encourageUserToSaveAs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_file_is_a_backup)
                .setMessage(R.string.dlg_msg_file_is_a_backup)
                .setPositiveButton(R.string.dlg_button_save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                doSaveAs();
                            }
                        })
                .setNegativeButton(R.string.dlg_button_dont_save,
                        null)
                .show();
    }

    /**
     * Save calls doSave and does not run doThisOnClick; Discard runs it; Cancel does nothing.
     */
    public void showSaveDiscardDialog(final Runnable doThisOnClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_unsaved_changes)
                .setMessage(R.string.dlg_msg_unsaved_changes)
                .setPositiveButton(R.string.dlg_button_save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MapsActivity.this.doSave();
                            }
                        })
                .setNegativeButton(R.string.dlg_button_discard,
                        new OnDiscardClickListener(doThisOnClick)
                )
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        }
                )
                .show();
    }

    public void clickOpenAndAdd(View v) {
        // Same flow as clickOpen, but the permission check passes REQUEST_PERM_OPENPLUSFILE instead of
        // REQUEST_PERM_OPENFILE.
        if (!Util.checkFileStoragePermission(this, REQUEST_PERM_OPENPLUSFILE)) {
            return;
        }

        doOpenAndAdd();
    }

    /**
     * Neither recording nor unsaved changes are checked here, because adding a file keeps the data
     * that is already loaded.
     */
    public void doOpenAndAdd() {
        getInputFilename(REQ_GET_FILENAME_OPEN_AND_ADD);
    }

    /**
     * Asks the user for merge options before reading the file. The file is read only if the user
     * presses Continue.
     */
    public void openAndAddGotFilename(final FileLocator file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_merge_options);
        builder.setView(R.layout.dialog_merge_options);
        builder.setPositiveButton(R.string.dlg_button_continue,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alert = (AlertDialog) dialog;
                        RadioButton noRadioButton = (RadioButton) alert.findViewById(R.id.merge_no);
                        // This flag is true only when the merge_no button exists and is checked,
                        // and it becomes mergeWaypointsIfFound.
                        boolean mergeWaypointsIfFound = ((noRadioButton != null) && noRadioButton.isChecked());

                        // Unlike a plain open, the loaded data is kept (closeFirst is false) and
                        // the map is fitted once parsing finishes.
                        boolean closeFirst = false;
                        boolean shouldFitMapWhenParsingFinishes = true;
                        openAndReadGPXfile(file, closeFirst, shouldFitMapWhenParsingFinishes, mergeWaypointsIfFound);

                    }
                });
        builder.show();
    }


    /**
     * Shows the progress dialog before starting the read, so fileReadSuccess and fileReadFailure
     * always have a dialog to close.
     */
    public void openAndReadGPXfile(FileLocator fileLocator, boolean closeFirst,
                                   boolean fitWhenDone,
                                   boolean mergeWaypointsIfFound) {
        startProgressDialog(getString(R.string.pd_title_reading),
                getString(R.string.pd_msg_reading));
        // The activity is passed in several callback roles, so each parsed track and waypoint
        // arrives through addTrack and addWaypoint and the outcome through fileReadSuccess or
        // fileReadFailure.
        getGpxFileManager().readGPXfile(fileLocator, this,
                closeFirst, fitWhenDone, mergeWaypointsIfFound, this,
                this, this);
    }

    /**
     * Wraps the counts and flags in a runnable and posts it with runOnUiThread, because UI work
     * must run on the main thread whatever thread the reader reports from.
     */
    @Override
    public void fileReadSuccess(int numTracksRead, int numWaypointsRead,
                                String warnings, boolean merged,
                                boolean promptToResave) {
        runOnUiThread(new FileReadSuccessRunnable(numTracksRead,
                numWaypointsRead, warnings,
                merged, promptToResave));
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
     * Save and Save As both pass REQ_GET_FILENAME_SAVE_AS, and export passes REQ_GET_FILENAME_EXPORT,
     * so the code alone tells the export result apart from the save results.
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
            // punt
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
            // punt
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
     * to the same filename picker that Save As uses, with REQ_GET_FILENAME_SAVE_AS.
     */
    public void doSave() {
        // If the storage-permission check fails, this click ends here and nothing is written.
        if (!Util.checkFileStoragePermission(this, REQUEST_PERM_SAVEFILE)) {
            return;
        }

        GpxFileManager fileManager = getGpxFileManager();
        // Both conditions must hold: a current file that cannot be written still goes through the
        // picker, so a read-only source is never overwritten in place.
        if (fileManager.isCurrentFilepath() && fileManager.isWriteableFile()) {
            saveAsGotFilename(fileManager.getCurrentFile(), true);
        } else {
            getOutputFilename(REQ_GET_FILENAME_SAVE_AS);
        }
    }

    public void clickSaveAs(View unused) {
        doSaveAs();
    }

    /**
     * Always asks for a new filename, even when a current file exists; the permission check uses a
     * different request code (REQUEST_PERM_SAVEASFILE) from Save (REQUEST_PERM_SAVEFILE).
     */
    public void doSaveAs() {
        if (!Util.checkFileStoragePermission(this, REQUEST_PERM_SAVEASFILE)) {
            return;
        }

        getOutputFilename(REQ_GET_FILENAME_SAVE_AS);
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

        // The filename label is refreshed as soon as writeGPXfile returns, and again on success,
        // when a Save As target has become the current file.
        updateCurrentGPXfilename();
    }

    /**
     * Clears the unsaved flag only on a reported success, so a failed write leaves the data marked
     * as unsaved. It then refreshes the filename label and controls, closes the progress dialog
     * and shows a toast.
     */
    @Override
    public void fileWriteSuccess() {
        setUnsavedChanges(false);
        updateCurrentGPXfilename();
        updateUI();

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
        int numTracksPartiallySelected = summary.numTracksPartiallySelected();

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
            if (numTracksPartiallySelected == 0) {
                message = getString(R.string.info_copy,
                        numTracksCopied, numWaypointsCopied);
            } else {
                message = getString(R.string.info_copy_but_not_waypoints,
                        numTracksPartiallySelected, numTracksCopied,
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
     * Asks for an output filename with REQ_GET_FILENAME_EXPORT; the result is expected to lead to
     * exportGotFilename.
     */
    public void clickExport(View unused) {
        getOutputFilename(REQ_GET_FILENAME_EXPORT);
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
                        RadioButton tracksAllButton;
                        RadioButton tracksSelectedButton;
                        RadioButton tracksNoneButton;
                        RadioButton tracksSelectedSegmentsButton;
                        RadioButton waypointsAllButton;
                        RadioButton waypointsSelectedButton;
                        RadioButton waypointsNoneButton;

                        // Both options default to ALL, which is kept when no button in a group is
                        // checked or its view is missing.
                        FIT_TRACK_OPTIONS trackOption = FIT_TRACK_OPTIONS.FIT_TRACKS_ALL;
                        FIT_WAYPOINT_OPTIONS waypointOption = FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_ALL;

                        // The click callback receives the dialog created by this androidx builder,
                        // so the cast to AlertDialog holds.
                        AlertDialog dlg = (AlertDialog)dialog;
                        tracksAllButton = dlg.findViewById(R.id.fit_tracks_all);
                        // The checks run in order and a later checked button overrides an earlier
                        // one. Example: if fit_tracks_selected_segments is checked, trackOption
                        // ends as FIT_TRACKS_SELECTED_SEGMENTS.
                        if (tracksAllButton != null && tracksAllButton.isChecked()) {
                            trackOption = FIT_TRACK_OPTIONS.FIT_TRACKS_ALL;
                        }

                        tracksSelectedButton = dlg.findViewById(R.id.fit_tracks_selected);
                        if (tracksSelectedButton != null && tracksSelectedButton.isChecked()) {
                            trackOption = FIT_TRACK_OPTIONS.FIT_TRACKS_SELECTED;
                        }

                        tracksNoneButton = dlg.findViewById(R.id.fit_tracks_none);
                        if (tracksNoneButton != null && tracksNoneButton.isChecked()) {
                            trackOption = FIT_TRACK_OPTIONS.FIT_TRACKS_NONE;
                        }

                        tracksSelectedSegmentsButton = dlg.findViewById(R.id.fit_tracks_selected_segments);
                        if (tracksSelectedSegmentsButton != null && tracksSelectedSegmentsButton.isChecked()) {
                            trackOption = FIT_TRACK_OPTIONS.FIT_TRACKS_SELECTED_SEGMENTS;
                        }

                        waypointsAllButton = dlg.findViewById(R.id.fit_waypoints_all);
                        if (waypointsAllButton != null && waypointsAllButton.isChecked()) {
                            waypointOption = FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_ALL;
                        }

                        waypointsSelectedButton = dlg.findViewById(R.id.fit_waypoints_selected);
                        if (waypointsSelectedButton != null && waypointsSelectedButton.isChecked()) {
                            waypointOption = FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_SELECTED;
                        }

                        waypointsNoneButton = dlg.findViewById(R.id.fit_waypoints_none);
                        if (waypointsNoneButton != null && waypointsNoneButton.isChecked()) {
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
        int color;
        Drawable background = colorView.getBackground();
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        else if (background instanceof GradientDrawable) {
            color = Color.WHITE;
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
        currentColorView.setBackgroundColor(color);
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



    /**
     * Class that implements a runnable used to delete both tracks and waypoints.
     */
    public class DeleteTracksAndSegmentsAndWaypointsRunnable implements Runnable {

        /**
         * Deletes tracks and segments first, then waypoints, then marks unsaved changes and
         * redraws; it may run after the hidden-item warning in the mixed deletion chooser.
         */
        public void run() {
            deleteTracksAndSegments();
            deleteWaypoints();
            setUnsavedChanges(true);
            redrawMap();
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
        final Object[] formatArgs = new Object[1];
        // The summary is fetched again here, and the listener keeps it, so the tracks deleted on
        // confirm are exactly the ones selected when this dialog was built.
        final SelectionSummary selected = getSelectionSummary();

        // Ask user to confirm deletion.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_delete_tracks);
        // The count goes into a one-element Object array that serves as getString's format
        // arguments. For example, 3 selected tracks fills the message's first placeholder with 3.
        formatArgs[0] = Integer.valueOf(selected.numTracksSelected());
        builder.setMessage(getString(R.string.dlg_msg_confirm_delete_tracks, formatArgs));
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
                // delete; its earlier segments can still be deleted. A track of one point has none.
                Segment lastSegment = trk.getLastSegment();
                if ((lastSegment != null) && (lastSegment.isSelected()) && complainIfRecording(lastSegment))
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
            // dialog with 1, 2 (the segments in partial tracks) and 1 as its counts.
            Runnable runnable = new ConfirmDeleteTracksAndSegmentsRunnable(
                    entireTracksSelected, segmentsInPartialTracks, partialTracksSelected);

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
        if (entireTracksSelected == 0)
            return;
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
        String message = getString(R.string.dlg_msg_confirm_delete_tracks_mixed, numTracks, numSegments, numPartialTracks);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_delete_tracks);
        builder.setMessage(message);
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
        builder.setMessage(getString(R.string.dlg_msg_confirm_delete_tracks, numTracks));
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
                        setUnsavedChanges(true);
                        redrawMap();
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
                trk.setModified();
                continue;
            }

            // Does the last segment need to be deleted?  If so, delete it ASAP.
            Segment lastSeg = trk.getLastSegment();
            // A selected last segment is trimmed off the end in the same way, and the scan is then
            // repeated.
            if ((lastSeg != null) && (lastSeg.isSelected())) {
                undisplaySegment(lastSeg);
                trk.removeLastPointAndSegment();
                trk.setModified();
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
        Object[] formatArgs = new Object[1];

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_title_confirm_eliminate_intermediate);
        // As in confirmDeleteTracks, the count is wrapped in a one-element Object array that
        // serves as the format arguments.
        formatArgs[0] = Integer.valueOf(numPointsToRemove);
        builder.setMessage(getString(R.string.dlg_msg_confirm_eliminate_intermediate, formatArgs));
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


	/**
	 * Join of 2 segments in different tracks.  Both segments must be at an end of their track.
	 */
	public void joinSegmentsInDifferentTracks() {
		// Needs at least two selected segments: get(1) throws if fewer are selected. Any failed
		// check returns without changes or a message, except the recording checks, which complain.
		SelectionSummary selection_summary = getSelectionSummary();
		Segment seg1 = selection_summary.selectedSegments().get(0);
		Segment seg2 = selection_summary.selectedSegments().get(1);
		if (! seg1.inDifferentTracks(seg2)) {
			return;
		}
		if (! seg1.isTrackTerminus()) {
			return;
		}
		if (! seg2.isTrackTerminus()) {
			return;
		}
		if (complainIfRecording(seg1)) {
			return;
		}
		if (complainIfRecording(seg2)) {
			return;
		}
		joinTracksFromSegments(seg1, seg2);
	}

	public void joinTracksFromSegments(Segment seg1, Segment seg2) {
		// Stored rather than passed on, because the name dialog's click callback calls joinTracks
		// later and reads these values back.
		setJoinSegment1(seg1);
		setJoinSegment2(seg2);
		// If both tracks have the same name, or one of them has none, no further questions asked.
		String name1 = seg1.getTrack().getName();
		String name2 = seg2.getTrack().getName();
		// The first track's name wins unless it is null or empty. For example, names "" and
		// "Ridge" give "Ridge" without asking.
		if ((name1 != null) && (! name1.equals(""))) {
			setJoinTrackName(name1);
		}
		else {
			setJoinTrackName(name2);
		}
		// The dialog is shown only when both names are non-empty and differ, e.g. "Ridge" and
		// "Valley".
		if ((name1 == null) || (name2 == null) || (name1.equals("")) || (name2.equals("")) || (name1.equals(name2))) {
			joinTracks();
			return;
		}
		else {
			// Names are different and nonempty - ask which one to use.
			showTrackNameSelectionDialog(name1, name2);
		}
	}

	public void joinSelectedWaypoints() {
		SelectionSummary selection_summary = getSelectionSummary();
		// Needs at least two selected waypoints. The waypoints stay as they are; copies of their
		// positions become the two ends of a new one-segment track.
		Waypoint wp1 = selection_summary.selectedWaypoints().get(0);
		Waypoint wp2 = selection_summary.selectedWaypoints().get(1);
		Track new_track = new Track();
		new_track.appendPoint(wp1);
		// Elevation is set on the new point only when the waypoint has one, so points without
		// elevation stay without it.
		if (wp1.hasElevation()) {
			new_track.getLastPoint().setElevation(wp1.getElevation());
		}
		new_track.appendPoint(wp2);
		if (wp2.hasElevation()) {
			new_track.getLastPoint().setElevation(wp2.getElevation());
		}
		new_track.setName("New Track");
		addTrack(new_track);
		// Selection moves from the two waypoints to the new track, so the next action works on the
		// track.
		new_track.setSelected(true);
		wp1.setSelected(false);
		wp2.setSelected(false);
		setUnsavedChanges(true);
		redrawMap();
	}

	public void joinSegmentToWaypoint() {
		SelectionSummary selection_summary = getSelectionSummary();
		Segment seg = selection_summary.selectedSegments().get(0);
		Waypoint wp = selection_summary.selectedWaypoints().get(0);
		Track track = seg.getTrack();
		// By default the waypoint is added at the end where the selected segment sits: before the
		// first point if the segment is first, else after the last point.
		boolean use_start = seg.isFirstSegment();
		// With a single segment either end is a terminus, so the nearer end wins. For example,
		// start 50 m and end 20 m from the waypoint gives an append.
		if (track.getSegments().size() == 1) {
			// only one segment - can be connected by either end
			TrackPoint start = seg.getStartPoint();
			TrackPoint end = seg.getEndPoint();
			float start_distance = start.distanceTo(wp);
			float end_distance = end.distanceTo(wp);
			if (end_distance < start_distance) {
				use_start = false;
			}
		}
		if (use_start) {
			track.prependPoint(wp);
			if (wp.hasElevation()) {
				track.getFirstPoint().setElevation(wp.getElevation());
			}
		}
		else {
			track.appendPoint(wp);
			if (wp.hasElevation()) {
				track.getLastPoint().setElevation(wp.getElevation());
			}
		}
		seg.setSelected(false);
		wp.setSelected(false);
		// After the point is added, the new segment at the end that grew becomes selected in place
		// of the old one.
		Segment use_seg = (use_start ? track.getFirstSegment() : track.getLastSegment());
		use_seg.setSelected(true);
		setUnsavedChanges(true);
		track.setModified();
		redrawMap();
	}

	/**
	 * Let the user decide which of two track names to use, when attempting to join 2
	 * tracks together.
	 */
	public void showTrackNameSelectionDialog(String name1, String name2) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_title_jointrackname);
		CharSequence[] items = new CharSequence[] {name1, name2};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is read back from the stored join segment's track rather than from
				// items, so index 0 always means join segment 1.
				Segment seg = (which == 0 ? getJoinSegment1() : getJoinSegment2());
				Track track = seg.getTrack();
				String name = track.getName();
				setJoinTrackName(name);
				joinTracks();
			}
		});
		builder.show();
	}

	/**
	 * Joins the tracks of the two join segments into one track.
	 */
	public void joinTracks() {
		String chosen_name = getJoinTrackName();
		Segment seg1 = getJoinSegment1();
		Segment seg2 = getJoinSegment2();
		Track track1 = seg1.getTrack();
		Track track2 = seg2.getTrack();
		// Unless both tracks are hidden, both are made visible, so a join with one visible track
		// always gives a visible result.
		if (track1.isHidden() && track2.isHidden()) {
			// both hidden: the joined track stays hidden
		}
		else {
			track1.setHidden(false);
			track2.setHidden(false);
		}
		// Points are copied from seg2's track (track1) into seg1's track (track2).
		// A recording track must be the one that receives the points.
		if (track2.isRecording()) {
			Segment temp_segment;
			temp_segment = seg1;
			seg1 = seg2;
			seg2 = temp_segment;
		}
		else {
			Track temp_track;
			temp_track = track1;
			track1 = track2;
			track2 = temp_track;
		}
		boolean use_start1 = false;
		boolean use_start2 = false;
		// Each check locks its track object, so it can't interleave with other code synchronized
		// on the same track. A segment that is neither first nor last aborts the join with no
		// change.
		synchronized (seg1.getTrack()) {
			if (seg1.isFirstSegment()) {
				use_start1 = true;
			}
			else if (seg1.isLastSegment()) {
				use_start1 = false;
			}
			else {
				return;
			}
		}
		synchronized (seg2.getTrack()) {
			if (seg2.isFirstSegment()) {
				use_start2 = true;
			}
			else if (seg2.isLastSegment()) {
				use_start2 = false;
			}
			else {
				return;
			}
		}
		// A track with exactly two points has a single segment, so either of its ends may be used
		// for the join.
		boolean single1 = (seg1.getTrack().getNumPoints() == 2);  // only one segment?
		boolean single2 = (seg2.getTrack().getNumPoints() == 2);  // only one segment?
		// Finds the closest pair of ends among start-start, start-end, end-start and end-end. For
		// example, distances 40, 90, 10 and 70 m pick seg1's end with seg2's start.
		if (single1 && single2) {
			// Both have only a single segment.  Check all possible connections to see which is shortest.
			float shortest_dist = seg1.distanceFromStart(seg2.getStartPoint());
			float dist_s1_e2 = seg1.distanceFromStart(seg2.getEndPoint());
			float dist_e1_s2 = seg1.distanceFromEnd(seg2.getStartPoint());
			float dist_e1_e2 = seg1.distanceFromEnd(seg2.getEndPoint());
			if (dist_s1_e2 < shortest_dist) {
				use_start2 = false;
				shortest_dist = dist_s1_e2;
			}
			else {
				use_start2 = true;
			}
			if (dist_e1_s2 < shortest_dist) {
				use_start1 = false;
				use_start2 = true;
				shortest_dist = dist_e1_s2;
			}
			else {
				use_start1 = true;
			}
			if (dist_e1_e2 < shortest_dist) {
				use_start1 = false;
				use_start2 = false;
			}
		}
		else if (single2) {
			// check if seg2's end is closer to the joining end of seg1's track
			if (seg2.endIsCloserTo((use_start1) ? seg1.getTrack().getFirstPoint() : seg1.getTrack().getLastPoint())) {
				use_start2 = false;
			}
		}
		else if (single1) {
			// check if seg1's end is closer to the joining end of seg2's track
			if (seg1.endIsCloserTo((use_start2) ? seg2.getTrack().getFirstPoint() : seg2.getTrack().getLastPoint())) {
				use_start1 = false;
			}
		}
		// Taken from seg1, which after the swap above always belongs to track2, the track
		// receiving points. It is the point the copied track1 points attach next to.
		TrackPoint connection_point;
		synchronized (seg1.getTrack()) {
			connection_point = use_start1 ? seg1.getStartPoint() : seg1.getEndPoint();
		}
		// Now all information is gathered, put points from one track into the other.
		int num_points = track1.getPoints().size();
		int index;
		int limit_index;
		int delta;
		if (use_start2) {
			index = 0;
			limit_index = num_points;   // limit is the first point we will not replicate
			delta = 1;
		}
		else {
			index = num_points-1;
			limit_index = -1;   // limit is the first point we will not replicate
			delta = -1;
		}
		// If track1's first walked point already equals the connection point, it is skipped so the
		// joined track has no duplicate there.
		if (connection_point.equals(track1.getPoints().get(index))) {
			index += delta;   // avoid duplicate point
		}
		synchronized (track2) {
			while (index != limit_index) {
				// Prepending one point at a time reverses the order. With track1 A,B,C walked from
				// its start and track2 X,Y, the result is C,B,A,X,Y, so A meets X.
				if (use_start1) {
					TrackPoint pt_new = track1.getPoints().get(index);
					track2.prependPoint(pt_new);
					track2.getFirstPoint().copyOptionalAttributes(pt_new, true);
				}
				else {
					TrackPoint pt_new = track1.getPoints().get(index);
					track2.appendPoint(pt_new);
					track2.getLastPoint().copyOptionalAttributes(pt_new, true);
				}
				index += delta;
			}
		}
		// track1's points are now in track2, so track1 is removed whole and track2 gets the chosen
		// name.
		UiTracklistFragment.deleteTrackFromList((ListView) findViewById(R.id.trackList), track1);
		deleteEntireTrack(track1);
		deselectAllTrackSegments();
		track2.setName(chosen_name);
		track2.setModified();
		setUnsavedChanges(true);
		redrawMap();
	}

	/**
	 *  If two segments are selected, it's possible to delete all the segments between them.
	 *  This routine determines how many segments would be deleted, so that we can display the count to the user.
	 *
	 * @return the difference of the positions of the 2 selected segments in their track, or 0 if they don't both belong to the same track
	 */
	public int determineNumberOfIntermediatePointsToRemove() {
		SelectionSummary selection_summary = getSelectionSummary();
		Segment seg1 = selection_summary.selectedSegments().get(0);
		Segment seg2 = selection_summary.selectedSegments().get(1);
		Track track = seg1.getTrack();
		if (seg2.getTrack() != track) {
			return 0;
		}
		int pos1 = seg1.positionInTrack();
		int pos2 = seg2.positionInTrack();
		// For segments at positions 2 and 5 this gives 3, the number of points
		// removeIntermediatePoints takes out (indices 5, 4, 3).
		return Math.abs(pos2 - pos1);
	}

	/**
	 *  If two segments are selected, it's possible to delete all the segments between them.
	 */
	public void removeIntermediatePoints() {
		SelectionSummary selection_summary = getSelectionSummary();
		Segment seg1 = selection_summary.selectedSegments().get(0);
		Segment seg2 = selection_summary.selectedSegments().get(1);
		Track track = seg1.getTrack();
		if (seg2.getTrack() != track) {
			return;
		}
		int pos1 = seg1.positionInTrack();
		int pos2 = seg2.positionInTrack();
		int start;
		int end;   // one past the last segment undisplayed
		// The two selected segments may be in either order; start and end are arranged so the
		// range always goes upward.
		if (pos1 < pos2) {
			start = pos1;
			end   = pos2 + 1;
		}
		else {
			start = pos2;
			end   = pos1 + 1;
		}
		// Every segment from the lower selected position through the higher one is undisplayed,
		// the selected two included.
		for (int i=start; i<end; i++) {
			Segment seg = track.getSegments().get(i);
			undisplaySegment(seg);
		}
		// With positions 2 and 5, end is 6 and last_index 5, so points 5, 4 and 3 are removed.
		// Point 2 and the point after it stay.
		int last_index = end - 1;
		synchronized (track) {
			// start at the end so the indices don't change
			for (int i=last_index; i>start; i--) {
				track.removeIntermediatePoint(i);
			}
		}
		setUnsavedChanges(true);
		track.setModified();
		redrawMap();
	}

	public void clickMakeT(View view) {
		// find2wayT requires exactly two selected segments and find3wayT exactly three, so each
		// call acts only on a selection that fits its kind of T.
		if (find2wayT()) {
			make2wayT();
		}
		if (find3wayT()) {
			make3wayT();
		}
	}

	private void make2wayT() {
		SelectionSummary selection_summary = getSelectionSummary();
		Segment seg1 = selection_summary.selectedSegments().get(0);
		Segment seg2 = selection_summary.selectedSegments().get(1);
		// find2wayT has already checked that exactly one segment ends its track; that one is
		// extended and the other is split.
		boolean end1 = seg1.isTrackTerminus();
		Segment seg;     // the one I'll be extending
		Segment seg_split;  // the one I'll be splitting
		if (end1) {
			seg = seg1;
			seg_split = seg2;
		}
		else {
			seg = seg2;
			seg_split = seg1;
		}
		if (complainIfRecording(seg)) {
			return;
		}
		// A null result means no junction point was found, and nothing changes.
		TrackPoint tpoint = seg.findTjunction(seg_split);
		if (tpoint == null) {
			return;
		}
		Track track = seg.getTrack();
		// The junction point goes on whichever end of the track the terminus segment is on.
		if (seg.isFirstSegment()) {
			track.prependPoint(tpoint);
		}
		else {
			track.appendPoint(tpoint);
		}
		Track track_split = seg_split.getTrack();
		// The other track gets the same point inside the split segment, so both tracks meet there.
		// The split segment is then undisplayed.
		track_split.splitSegment(seg_split, tpoint);
		seg.setSelected(false);
		undisplaySegment(seg_split);
		setUnsavedChanges(true);
		track.setModified();
		track_split.setModified();
		redrawMap();
	}

	/**
	 * Check for a valid 2-way T, if 2 segments are selected.
	 * @return whether a 2-way T is possible.
	 */
	private boolean find2wayT() {
		SelectionSummary selection_summary = getSelectionSummary();
		if (selection_summary.numSegmentsSelected() != 2) {
			return false;
		}
		Segment seg1 = selection_summary.selectedSegments().get(0);
		Segment seg2 = selection_summary.selectedSegments().get(1);
		if (! seg1.inDifferentTracks(seg2)) {
			return false;
		}
		boolean end1 = seg1.isTrackTerminus();
		boolean end2 = seg2.isTrackTerminus();
		// Both termini or neither both fail: the T needs one track end that runs into the middle
		// of another track.
		if (end1 == end2) {
			// exactly one of the two must be at the end of its track
			return false;
		}
		Segment seg;     // the one I'll be extending
		Segment seg_split;  // the one I'll be splitting
		if (end1) {
			seg = seg1;
			seg_split = seg2;
		}
		else {
			seg = seg2;
			seg_split = seg1;
		}
		return seg.verifyTpossible(seg_split);
	}

	/**
	 * Check for a valid 3-way T, if 3 segments are selected.
	 * @return whether a 3-way T is possible.
	 */
	private boolean find3wayT() {
		SelectionSummary selection_summary = getSelectionSummary();
		if (selection_summary.numSegmentsSelected() != 3) {
			return false;
		}
		Segment seg0 = selection_summary.selectedSegments().get(0);
		Segment seg1 = selection_summary.selectedSegments().get(1);
		Segment seg2 = selection_summary.selectedSegments().get(2);
		// The three segments must touch exactly two tracks, so two of them share a track and the
		// third is on its own.
		int numTracks = selection_summary.numTracksSelected() + selection_summary.numTracksPartiallySelected();
		if (numTracks != 2) {
			return false;
		}
		// The pair in the same track must be adjacent, so they share one point where the third
		// track can attach.
		if (seg0.getTrack() == seg1.getTrack()) {
			return seg0.adjacentTo(seg1);
		}
		if (seg0.getTrack() == seg2.getTrack()) {
			return seg0.adjacentTo(seg2);
		}
		if (seg1.getTrack() == seg2.getTrack()) {
			return seg1.adjacentTo(seg2);
		}
		return false;  // no two of the segments share a track
	}

	public void make3wayT() {
		SelectionSummary selection_summary = getSelectionSummary();
		Segment seg0 = selection_summary.selectedSegments().get(0);
		Segment seg1 = selection_summary.selectedSegments().get(1);
		Segment seg2 = selection_summary.selectedSegments().get(2);
		TrackPoint tpoint;
		Segment seg;  // the one I'm going to extend
		// The adjacent pair gives the junction point and the lone segment is the one whose track
		// is extended to it.
		if (seg0.getTrack() == seg1.getTrack()) {
			tpoint = seg0.findCommonPointWith(seg1);
			seg = seg2;
		}
		else if (seg0.getTrack() == seg2.getTrack()) {
			tpoint = seg0.findCommonPointWith(seg2);
			seg = seg1;
		}
		else if (seg1.getTrack() == seg2.getTrack()) {
			tpoint = seg1.findCommonPointWith(seg2);
			seg = seg0;
		}
		else {
			return;    // no two of the segments share a track
		}
		if (tpoint == null) {
			return;
		}
		if (complainIfRecording(seg)) {
			return;
		}
		// The shared point is added at the track end where the lone segment sits, and optional
		// attributes are copied onto the new end point.
		Track track = seg.getTrack();
		if (seg.isFirstSegment()) {
			track.prependPoint(tpoint);
			TrackPoint join_point = track.getFirstPoint();
			join_point.copyOptionalAttributes(tpoint, false);
		}
		else {
			track.appendPoint(tpoint);
			TrackPoint join_point = track.getLastPoint();
			join_point.copyOptionalAttributes(tpoint, false);
		}
		seg0.setSelected(false);
		seg1.setSelected(false);
		seg2.setSelected(false);
		setUnsavedChanges(true);
		track.setModified();
		redrawMap();
	}

	public void clickCross(View view) {
		SelectionSummary selection_summary = getSelectionSummary();
		if (selection_summary.numSegmentsSelected() != 2) {
			return;
		}
		Segment seg1 = selection_summary.selectedSegments().get(0);
		Segment seg2 = selection_summary.selectedSegments().get(1);
		if (! seg1.inDifferentTracks(seg2)) {
			return;
		}
		// A null result means the two segments don't cross, and nothing changes.
		TrackPoint cross = seg1.intersectionWith(seg2);
		if (cross == null) {
			return;
		}
		Track track1 = seg1.getTrack();
		Track track2 = seg2.getTrack();
		// Both split operations add the new point, each track its own copy of it.
		track1.splitSegment(seg1, cross);
		track2.splitSegment(seg2, new TrackPoint(cross));
		// The split segments are undisplayed after the splits.
		undisplaySegment(seg1);
		undisplaySegment(seg2);
		setUnsavedChanges(true);
		track1.setModified();
		track2.setModified();
		redrawMap();
	}

	public void clickTrackInfo(View view) {
		SelectionSummary selection_summary = getSelectionSummary();
		if (selection_summary == null) {
			return;
		}
		// Only one fully selected track, with no partly selected track, opens the dialog; other
		// selections do nothing.
		if (selection_summary.numTracksSelected() == 1) {
			if (selection_summary.numTracksPartiallySelected() > 0) {
				return;
			}
			Track track = selection_summary.selectedTrack();
			if (track == null) {
				return;
			}
			showTrackInfoDialog(track);
		}
	}

	public void showTrackInfoDialog(Track track) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.dlg_info_track);
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_info, null);
		alertDialogBuilder.setView(dialogView);

		// The dialog opens on the track summary (showing_all_segments false). Its button then
		// toggles between this and the all-segments view.
		View v = dialogView.findViewById(R.id.browser);
		if (v instanceof WebView) {
			WebView webView = (WebView) v;
			webView.setWebViewClient(new MyWebViewClient(track));  // handles the links that show a segment
			Button button1 = dialogView.findViewById(R.id.view_all_segments);
			resetTrackInfoDialog(track, false, webView, button1);
		}

		// Stored so that it can be dismissed when a segment link is clicked.
		AlertDialog alertDialog = alertDialogBuilder.show();
		setInfoDialog(alertDialog);
	}

	/**
	 * Shows the details of the single selected segment.
	 */
	public void clickSegmentInfo(View view) {
		SelectionSummary selection_summary = getSelectionSummary();
		if (selection_summary == null) {
			return;
		}
		if (selection_summary.numSegmentsSelected() == 1) {
			Segment segment = selection_summary.selectedSegments().get(0);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.dlg_info_segment);
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.dialog_info, null);
			alertDialogBuilder.setView(dialogView);

			Button button1 = dialogView.findViewById(R.id.view_all_segments);
			// The toggle button applies only to tracks, so it is hidden here.
			if (button1 != null) {
				button1.setVisibility(View.GONE);
			}
			View v = dialogView.findViewById(R.id.browser);
			if (v instanceof WebView) {
				WebView webView = (WebView) v;
				webView.setWebViewClient(new MyWebViewClient(segment.getTrack()));  // handles the links that show a segment
				String infoHtml = makeSegmentInfo(segment, true);
				// The HTML is Base64-encoded and passed to loadData with the base64 encoding. It
				// is built with hyperlinked true, so it can hold segment links handled by
				// MyWebViewClient.
				String encoded = Base64.encodeToString(infoHtml.getBytes(), Base64.NO_PADDING);
				webView.loadData(encoded, "text/html", "base64");
			}

			AlertDialog alertDialog = alertDialogBuilder.show();
			setInfoDialog(alertDialog);
		}
	}

	/**
	 * Present whatever info is appropriate for a track, segment, or waypoint, if it's selected.
	 *
	 * @param view the clicked view
	 */
	public void clickInfo(View view) {
		SelectionSummary selection_summary = getSelectionSummary();
		// Priority is track, then segment, then waypoint. A waypoint is shown only when no single
		// track or single segment qualifies.
		boolean is_track = ((selection_summary.numTracksSelected() == 1) && (selection_summary.numTracksPartiallySelected() == 0));
		boolean is_segment = (selection_summary.numSegmentsSelected() == 1);
		boolean is_waypoint = ((selection_summary.numWaypointsSelected() == 1) && (!is_track) && (!is_segment));
		if ((!is_track) && (!is_segment) && (!is_waypoint)) {
			// at least 1 of these must be true to attempt showing an info popup
			return;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The 0 branch can't be reached, because the return above rules out all three flags being
		// false.
		alertDialogBuilder.setTitle(is_track ? R.string.dlg_info_track : is_segment ? R.string.dlg_info_segment : is_waypoint ? R.string.dlg_info_waypoint : 0);
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_info, null);
		alertDialogBuilder.setView(dialogView);

		Button button1 = dialogView.findViewById(R.id.view_all_segments);
		// The toggle button is shown only for a track, where resetTrackInfoDialog gives it its
		// label and listener.
		if (button1 != null) {
			if (is_track) {
				button1.setVisibility(View.VISIBLE);
			}
			else {
				button1.setVisibility(View.GONE);
			}
		}

		View v = dialogView.findViewById(R.id.browser);
		if (v instanceof WebView) {
			WebView webView = (WebView) v;
			webView.setWebViewClient(new MyWebViewClient(is_track ? selection_summary.selectedTrack() : is_segment ? selection_summary.selectedSegments().get(0).getTrack() : null));  // handles the links that show a segment
			String infoHtml;

			if (is_track) {
				Track selTrack = selection_summary.selectedTrack();
				resetTrackInfoDialog(selTrack, false, webView, button1);
			}
			else if (is_segment) {
				Segment segment = selection_summary.selectedSegments().get(0);
				// Segment info here is built with hyperlinked false, unlike in clickSegmentInfo.
				infoHtml = makeSegmentInfo(segment, false);
				String encoded = Base64.encodeToString(infoHtml.getBytes(), Base64.NO_PADDING);
				webView.loadData(encoded, "text/html", "base64");
			}
			else if (is_waypoint) {
				Waypoint waypoint = selection_summary.selectedWaypoint();
				infoHtml = makeWaypointInfo(waypoint);
				String encoded = Base64.encodeToString(infoHtml.getBytes(), Base64.NO_PADDING);
				webView.loadData(encoded, "text/html", "base64");
			}
		}

		AlertDialog alertDialog = alertDialogBuilder.show();
		setInfoDialog(alertDialog);
	}

	public void resetTrackInfoDialog(Track selTrack, boolean showing_all_segments, WebView webView, Button button1) {
		// The HTML is rebuilt on every toggle, so it always matches the current mode.
		webView.loadData(Base64.encodeToString(makeTrackInfo(selTrack, showing_all_segments).getBytes(), Base64.NO_PADDING), "text/html", "base64");

		if (button1 != null) {
			// The label names the view the button switches to, the opposite of the one on screen.
			button1.setText(showing_all_segments ? R.string.dlg_info_label_view_track : R.string.dlg_info_label_view_all_segments);
			View.OnClickListener toggleSegments = new TrackSegmentsButtonListener(selTrack, !showing_all_segments, webView, button1);
			button1.setOnClickListener(toggleSegments);
		}

	}

	// A null segment gives empty info.
	public String makeSegmentInfo(Segment segment, boolean hyperlinked) {
		if (segment == null) {
			return "";
		}
		// Passes the segment's position and a copy of its track's segment list to the overload
		// that builds the text.
		int index_of_segment = segment.positionInTrack();
		List<Segment> segments = segment.getTrack().getCopyOfSegmentsList();

		return makeSegmentInfo(segment, index_of_segment, segments, !hyperlinked);
	}

    /**
     * Runs the reduction on a background thread so the UI stays responsive; the two protect flags
     * are copied in when the thread is built, so later changes to the dialog do not affect a run
     * already in progress.
     */
    protected class ReduceThread extends Thread {

        protected boolean mProtectWaypoints;
        protected boolean mProtectOtherTracks;

        public ReduceThread(boolean protectWaypoints, boolean protectOtherTracks) {
            mProtectWaypoints = protectWaypoints;
            mProtectOtherTracks = protectOtherTracks;
        }

        @Override
        public void run() {
            // doReduce2 reads the track that reduceTrack stored and the tolerance that the dialog's
            // OK handler stored before this thread was started, so those setters must run before start().
            boolean success = doReduce2(mProtectWaypoints, mProtectOtherTracks);
            // The result is handed back through runOnUiThread because a background thread must not
            // touch views; ReduceResultsRunnable receives only the success flag.
            MapsActivity.this.runOnUiThread( new ReduceResultsRunnable(success) );
        }

    }

    /**
     * segmentNumber is zero-based and indexes segmentList, which also supplies the "of N" count
     * and the next segment; the segment's track must not be null. When includeTrackName is false,
     * the text is one entry of a per-track listing: short lengths are shown in red, and the angle
     * to the next segment and a Show link are added. A null segment yields "".
     */
    public String makeSegmentInfo(Segment segment, int segmentNumber, List<Segment> segmentList, boolean includeTrackName) {

        if (segment == null) {
            return "";
        }

        Track track = segment.getTrack();
        String trackName = track.getName();
        if (trackName == null || trackName.equals("")) {
            trackName = "[No name]";
        }
        float length = segment.length();
        TrackPoint startPoint = segment.getStartPoint();
        TrackPoint endPoint = segment.getEndPoint();

        int numSegments = segmentList.size();

        // The number is shown one-based, so segmentNumber 0 in a list of 5 reads "Segment # 1 of
        // 5".
        String info = "Segment # " + (segmentNumber + 1) + " of " + numSegments;


        if (includeTrackName) {
            info += " in track " + trackName;
        }

        info += "<BR>";

        // Check whether the start (or end) of the segment is a junction with another track.
        List<Track> allTracks = getCopyOfTrackList();
        List<Track> junctionTracks = otherTracksContainingPoint(segment.getStartPoint(), segment.getTrack(), allTracks);
        if (junctionTracks != null && junctionTracks.size() > 0) {
            info += "<FONT COLOR=\"BLUE\">";
            info += "Start of segment is a junction with ";
            info += describeOtherTracks(junctionTracks);
            info += "</FONT><BR>";
        }

        // Only the last segment's end is checked, because for earlier segments the end point is
        // reported as the start of the following segment, which avoids listing the same junction
        // twice.
        if (segmentNumber == numSegments - 1) {
            junctionTracks = otherTracksContainingPoint(segment.getEndPoint(), segment.getTrack(), allTracks);
            if (junctionTracks != null && junctionTracks.size() > 0) {
                info += "<FONT COLOR=\"BLUE\">";
                info += "End of segment is a junction with ";
                info += describeOtherTracks(junctionTracks);
                info += "</FONT><BR>";
            }
        }

        info += "From " + startPoint + " to " + endPoint + "<BR>";

        info += "Length: ";

        // The opening and closing red tags test the same condition, so they always come in pairs.
        // The closing tag comes after the <BR>, so the line break is also inside the red span.
        if (!includeTrackName && (length < THRESHOLD_SMALL_SEGMENT_LENGTH) ) {
            info += "<FONT COLOR=\"RED\">";
        }

        info += MathUtils.formatDistance(this, length, false);

        info += "<BR>";

        if (!includeTrackName && (length < THRESHOLD_SMALL_SEGMENT_LENGTH) ) {
            info += "</FONT>";
        }

        info += Point.makeInfoAboutTimespan(startPoint, endPoint);

        // A zero-length segment has no direction, so neither its bearing nor its angle to the next
        // segment is reported.
        if (length > 0) {
            info += "Bearing: " + segment.bearing() + " (" + Util.describeBearing(segment.bearing(),true, this) + ") <BR>";

            // Curve between this segment and the next one.
            if (!includeTrackName) {
                if (segmentNumber + 1 < numSegments) {
                    Segment nextSegment = segmentList.get(segmentNumber + 1);
                    if (nextSegment.length() > 0) {
                        // The turn is the next bearing minus this one, brought into signed form;
                        // for example, bearings of 80 and then 100 give a raw difference of 20
                        // before normalizeBearingSigned is applied.
                        float curve = MathUtils.normalizeBearingSigned(nextSegment.bearing() - segment.bearing());
                        info += "Angle to next segment: " + curve + "<BR>";
                    }
                }
            }
        }

        // Elevation
        if (startPoint.hasElevation() || endPoint.hasElevation()) {
            String elevationStartStr = formatElevation(startPoint.getElevation());
            String elevationEndStr = formatElevation(endPoint.getElevation());
            info += "Elevation: from " + elevationStartStr + " to " + elevationEndStr + "<BR>";
        }

        // Heartrate
        if (startPoint.hasHeartRate() || endPoint.hasHeartRate()) {
            String heartRateStartStr = formatHeartRate(startPoint.getHeartRate());
            String heartRateEndStr = formatHeartRate(endPoint.getHeartRate());
            info += "Heart rate: from " + heartRateStartStr + " to " + heartRateEndStr + "<BR>";
        }

        if (!includeTrackName) {
            // The link carries the zero-based index, which is the same numbering that
            // selectAndShowSegment takes.
            info += "<A HREF=\"" + MyWebViewClient.SEGMENT_URL_PREFIX + segmentNumber + "\">Show</A><BR>";
        }

        return info;
    }

    /**
     * Joins the names with ", ", so an empty list gives "". A null name shows up as "null" through
     * string concatenation.
     */
    public String describeOtherTracks(List<Track> otherTracks) {
        String trackList = "";
        for (int i=0; i < otherTracks.size(); i++) {
            if (i > 0) {
                trackList += ", ";
            }
            Track otherTrack = otherTracks.get(i);
            trackList += otherTrack.getName();
        }
        return trackList;
    }

    /*
     * makeTrackInfo
     * The track could be null.
     */
    public String makeTrackInfo(Track track, boolean includeSegments) {

        // With includeSegments, the result is only the per-segment listing, and none of the track
        // summary below is built; a null track gives "" either way.
        if (includeSegments && track != null) {
            return makeInfoAboutAllSegments(track);
        }
        if (track == null) {
            return "";
        }

        int color = track.getColor();
        int r = Color.red(color);
        int b = Color.blue(color);
        int g = Color.green(color);
        // Builds an RGB hex string in R, G, B order even though the channels are read as r, b, g;
        // for example, 255, 128, 0 gives "#FF8000".
        String colorStr = "#" + String.format("%02X", r) + String.format("%02X", g) + String.format("%02X", b);

        String info = "";
        String trackName = track.getName();
        if (trackName == null || trackName.equals("")) {
            trackName = "[No name]";
        }

        info += "<FONT COLOR = \"" + colorStr + "\">";

        info += "<B>" + trackName + "</B></FONT><BR>";

        if (track.isRecording()) {
            info += "<I>Recording</I><BR>";
        }

        int numSegments =  track.getSegments().size();
        info += "Number of segments: " + numSegments + "<BR>";

        int numPoints = track.getPoints().size();
        // A From/To span needs at least two points. The first point comes from the point list and
        // the last from the end of the last segment.
        if (numPoints > 1) {
            TrackPoint firstPoint = track.getPoints().get(0);
            Segment lastSegment = track.getLastSegment();
            TrackPoint lastPoint = lastSegment.getEndPoint();
            info += "From " + firstPoint + " to " + lastPoint + "<BR>";
            info += Point.makeInfoAboutTimespan(firstPoint, lastPoint);

            if (firstPoint.hasElevation() || lastPoint.hasElevation()) {
                String elevationStartStr = formatElevation(firstPoint.getElevation());
                String elevationEndStr = formatElevation(lastPoint.getElevation());
                info += "Elevation: from " + elevationStartStr + " to " + elevationEndStr + "<BR>";
            }

        }
        String totalLengthStr = MathUtils.formatDistance(this,track.totalLength(), false);
        // The minimum segment length shown here corresponds to the red lengths under 1 in the
        // per-segment listing.
        float minSegmentLength = track.minSegmentLength();
        String minSegmentLengthStr = MathUtils.formatDistance(this,minSegmentLength, false);

        info += "Total length: " + totalLengthStr + "<BR>";
        info += "Minimum segment length: " + minSegmentLengthStr + "<BR>";

        return info;
    }

    /**
     * Returns null or empty input as "NONE"; any other text is passed through unchanged.
     */
    public String formatHeartRate(String heartRateIn) {
        String heartRateOut = heartRateIn;
        if (heartRateIn == null || heartRateIn.length() == 0) {
            heartRateOut = "NONE";
        }
        return heartRateOut;
    }

    /**
     * Numeric text is formatted by MathUtils.formatElevation with the flag set to true. Text that
     * fails to parse, such as "abc", is returned as it is, and null or empty input becomes "NONE".
     */
    public String formatElevation(String elevation) {
        String formattedElevation = elevation;
        if (elevation == null || elevation.length() == 0) {
            formattedElevation = "NONE";
        }
        else {
            try {
                Double dubElevation = Double.parseDouble(elevation);
                float elevationFloat = dubElevation.floatValue();
                formattedElevation = MathUtils.formatElevation(this, elevationFloat, true);
            }
            catch (Exception ex) {
                // Do nothing. Keep the text as is.
            }
        }
        return formattedElevation;
    }

    public String makeInfoAboutAllSegments(Track track) {

        String info = "";

        // The same list is both looped over and passed to makeSegmentInfo, so the numbering, the
        // "of N" count and the next-segment lookup all refer to one consistent list. Each entry is
        // preceded by an <HR>.
        final List<Segment> segments = track.getCopyOfSegmentsList();
        int segmentCount = 0;
        for (Segment segment : segments) {
            info += "<HR>";
            info += makeSegmentInfo(segment, segmentCount, segments, false);
            segmentCount++;
        }
        return info;
    }

    /*
     * selectAndShowSegment
     * The segment number is zero-based.
     *
     * The number is resolved against the given track, the one whose info held the link.
     *
     * Assumes that makeTrackInfo and makeSegmentInfo all have the same
     * definition as to which segment is numbered n.
     */
    public void selectAndShowSegment(Track selectedTrack, int segmentNumber) {

        if (selectedTrack == null) {
            return;
        }

        // Find the desired segment of this track.

        Segment selectedSegment;
        // An index past the end falls back to the last segment; for example, 7 on a 5-segment
        // track selects the last segment.
        int numSegmentsInTrack = selectedTrack.getSegments().size();

        synchronized(selectedTrack) {

            if (segmentNumber >= numSegmentsInTrack) {
                selectedSegment = selectedTrack.getLastSegment();
            }
            else {
                selectedSegment = selectedTrack.getSegments().get(segmentNumber);
            }

            // Deselect the entire track and select just the desired segment, so that only the
            // newly selected segment will be drawn on the map.

            selectedTrack.setSelected(false);
            selectedSegment.setSelected(true);
        }

        // The list is updated and the map is redrawn only after the flags change, so the map shows
        // just the chosen segment before it pans there.
        updateTrackInTrackList(selectedTrack);

        // Switch to the Edit tab.

        switchToEditTab();

        redrawMap();

        panMapToSegment(selectedSegment);
    }


    public String makeWaypointInfo(Waypoint waypoint) {
        String waypointName = waypoint.getName();
        String description = waypoint.getDescription();
        String elevation = waypoint.getElevation();

        if (waypointName == null || waypointName.equals("")) {
            waypointName = "[No name]";
        }
        String info = "<B>" + waypointName + "</B><BR>";
        info += waypoint.toString() + "<BR>";

        // A timestamp that fails to parse, or that parses to null, is dropped silently rather than
        // shown as text.
        Date timeObj = null;
        boolean hasTimestamp = waypoint.hasTimestamp();
        if (hasTimestamp) {
            try {
                timeObj = Point.parseTimestamp(waypoint.getTimestamp());
            } catch (ParseException ex) {
                hasTimestamp = false;
            }
        }
        if (hasTimestamp && timeObj != null) {
            info += "Timestamp: " + Util.getTimeFormat().format(timeObj) + "<BR>";
        }

        if (description != null && !description.equals("")) {
            info += "Description: " + description + "<BR>";
        }

        // Elevation is added only when present, so this text never shows the "NONE" that
        // formatElevation gives for empty input.
        if (elevation != null && !elevation.equals("")) {
            info += "Elevation: " + formatElevation(elevation) + "<BR>";
        }

        return info;
    }

    public void addTrackToList(Track track) {
        List<Track> trackList = getTrackList();
        // Locks the list object returned by getTrackList, so other code that locks the same list
        // sees the add or remove as a whole.
        synchronized(trackList) {
            trackList.add(track);
        }
    }

    public void removeTrackFromList(Track track) {
        List<Track> trackList = getTrackList();
        synchronized(trackList) {
            trackList.remove(track);
        }
    }

    /**
     * Each segment is removed from the map before the track leaves the list.
     */
    public void deleteEntireTrack(Track track) {
        List<Segment> segmentList = track.getSegments();
        for (Segment segment : segmentList) {
            undisplaySegment(segment);
        }
        removeTrackFromList(track);
    }

    public void addWaypointToList(Waypoint waypoint) {
        List<Waypoint> waypointList = getWaypoints();
        synchronized(waypointList) {
            waypointList.add(waypoint);
        }
    }

    public void deselectAllTrackSegments() {
        // Each track is locked while its own flag and all of its segment flags are cleared, so
        // other code holding that lock never sees a half-cleared track. Nothing is redrawn here.
        List<Track> workingTrackList = getCopyOfTrackList();

        for (Track track : workingTrackList ) {

            synchronized (track) {
                track.setSelected(false);
                List<Segment> segmentList = track.getSegments();
                for (Segment segment : segmentList) {
                    segment.setSelected(false);
                }
            }

        }
    }

    /**
     * Clears the selection flag on every waypoint without redrawing; the caller decides when the
     * map is refreshed.
     */
    public void deselectAllWaypoints() {
        List<Waypoint> waypointList = getWaypoints();
        for (Waypoint waypoint: waypointList) {
            waypoint.setSelected(false);
        }
    }

    public void clickShowWaypoints(View view) {
        boolean showWaypoints = ((CheckBox) view).isChecked();
        // The checkbox state is stored first, and the waypoints are then redrawn according to it.
        setDisplayWaypoints(showWaypoints);
        redrawWaypoints(getWaypoints());
    }

    public void updateDisplayWaypointsCheckbox() {
        CheckBox checkbox = (CheckBox) findViewById(R.id.show_waypoints);
        boolean showWaypoints = isDisplayWaypoints();
        // The checkbox exists only in some layouts, so a missing view is skipped.
        if (checkbox != null) {
            checkbox.setChecked(showWaypoints);
        }
    }

    public void clickSelectMulti(View view) {
        // Reads the checkbox by its id rather than through the view that was passed in.
        boolean newSelectMultipleOn = ((CheckBox) findViewById(R.id.select_multiple)).isChecked();
        setSelectMulti(newSelectMultipleOn);
    }

    /**
     * Copies the stored multi-select state onto the checkbox, which is the reverse of
     * clickSelectMulti.
     */
    public void updateSelectMulti() {
        boolean selectMulti = isSelectMulti();
        CheckBox checkBox = (CheckBox) findViewById(R.id.select_multiple);
        checkBox.setChecked(selectMulti);
    }

    public void clickSelectByTrack(View view) {
        setSelectByTrack();
    }

    public void clickSelectBySegment(View view) {
        setSelectBySegment();
    }

    /*
     * updateSelectGranularity
     * Update the state of the radio buttons that show whether segments, or tracks, will be selected.
     */
    public void updateSelectGranularity() {
        boolean selectByTrack = isSelectByTrack();
        // Checks whichever radio button matches the stored track-or-segment selection mode.
        int buttonId = selectByTrack ? R.id.select_track : R.id.select_segment;
        RadioButton radioButton = (RadioButton) findViewById(buttonId);
        radioButton.setChecked(true);
    }

    /*** Segment commands ***/

    public void clickAllSegments(View view) {

        Track track = getTrackForSegmentsTab();
        if (track == null) {
            return;
        }

        // Marks the track, then every segment row through the fragment's static helper, and then
        // redraws the map.
        track.setSelected(true);

        UiSegmentlistFragment.selectAllSegments(true);

        redrawMap();
    }

    public void clickNoSegments(View view) {

        Track track = getTrackForSegmentsTab();
        if (track == null) {
            return;
        }

        track.setSelected(false);

        UiSegmentlistFragment.selectAllSegments(false);

        redrawMap();
    }

    public void clickFirstSegment(View view) {
        toggleEndSegment(true);
    }

    public void clickLastSegment(View view) {
        toggleEndSegment(false);
    }

    /**
     * Toggles the first or last segment and moves the segments tab to that segment. The list
     * fragment is re-initialised only if it is the fragment currently showing.
     */
    public void toggleEndSegment(boolean toggleFirstSegment) {

        Track track = getTrackForSegmentsTab();
        if (track == null) {
            return;
        }

        Segment segmentToToggle;
        if (toggleFirstSegment) {
            segmentToToggle = track.getFirstSegment();
        }
        else {
            segmentToToggle = track.getLastSegment();
        }

        segmentToToggle.toggleSelected();

        // The last segment index is the point count minus 2; for example, 6 points make 5
        // segments, numbered 0 to 4.
        int segmentNumber = toggleFirstSegment ? 0 : track.getNumPoints() - 2;
        setSegmentNumberForSegmentsTab(segmentNumber);

        Fragment currentFragment = getCurrentUIfragment();
        if (currentFragment != null && currentFragment instanceof UiSegmentlistFragment) {
            UiSegmentlistFragment segmentFragment = (UiSegmentlistFragment) currentFragment;
            segmentFragment.initFragment();
        }
    }

    public void clickInvertSegments(View view) {

        Track track = getTrackForSegmentsTab();
        if (track == null) {
            return;
        }

        // Every segment's flag is flipped under the track lock, and the list rows are then updated
        // and the map redrawn.
        synchronized(track) {
            List<Segment> segmentList = track.getSegments();
            for (Segment segment : segmentList) {
                segment.toggleSelected();
            }
        }

        UiSegmentlistFragment.updateAllSegments();

        redrawMap();
    }

    /*** Track commands ***/

    public void clickAllTracks(View view) {
        selectAllTracks(true);
    }

    public void clickNoTracks(View view) {
        selectAllTracks(false);
    }

    public void selectAllTracks(boolean selectAll) {

        // Sets the flag on every track. If the tracks tab is showing, its current track is cleared
        // and its rows are selected or cleared to match.
        List<Track> trackList = getCopyOfTrackList();
        for (Track track : trackList) {
            track.setSelected(selectAll);
        }

        Fragment currentFragment = getCurrentUIfragment();
        if (currentFragment != null && currentFragment instanceof UiTracklistFragment) {
            UiTracklistFragment tracksFragment = (UiTracklistFragment) currentFragment;
            setTrackForTracksTab(null);
            tracksFragment.selectAllTracks(selectAll);
        }

        redrawMap();
    }

    public void clickTrackName(View view) {
        SelectionSummary selection = getSelectionSummary();
        if (selection == null) {
            return;
        }
        // Renaming requires exactly one track that is fully selected, not one that is only partly
        // selected.
        if (selection.numTracksSelected() != 1) {
            return;
        }
        if(selection.numTracksPartiallySelected() > 0) {
            return;
        }
        Track track = selection.selectedTrack();
        if (track == null) {
            return;
        }
        showTrackNameDialog(track);
    }

    /*
     * showTrackNameDialog
     * Show a dialog so that a name for the specified track can be entered.
     * The track might be null, in which case, do nothing.
     */
    public void showTrackNameDialog(final Track trackToEdit) {

        if (trackToEdit == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dlg_title_trackname);

        View trackNameLayout = getLayoutInflater().inflate(R.layout.dialog_track_name, null);
        builder.setView(trackNameLayout);

        final EditText trackNameView = (EditText) trackNameLayout.findViewById(R.id.dlg_trackname);
        trackNameView.setText(trackToEdit.getName());

        // This TextView is in the UI Edit tab, not in the dialog.
        // It exists only in one layout (so don't assume it is non-null).
        final TextView objectNameView = (TextView) findViewById(R.id.objectName);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The name is trimmed, and an empty name is accepted. The unsaved-changes flag and
                // the track's modified flag are both set, so the rename counts as an edit to save.
                String newTrackName = trackNameView.getText().toString().trim();

                trackToEdit.setName(newTrackName);
                setUnsavedChanges(true);
                trackToEdit.setModified();

                // The track list and the Edit tab label are updated only if those views exist in
                // the current layout.
                ListView trackList = (ListView) findViewById(R.id.trackList);
                if (trackList != null) {
                    UiTracklistFragment.changeTrackName(trackList, trackToEdit, newTrackName);
                }

                if (objectNameView != null) {
                    objectNameView.setText(newTrackName);
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing.
            }
        });


        // Turned off so that only OK or Cancel closes the dialog.
        builder.setCancelable(false);
        builder.show();
    }

    public void clickTrackColor(View view) {
        clickChangeTrackColor(view);
    }

    public void clickFitTracks(View view) {
        fitObjects(FIT_TRACK_OPTIONS.FIT_TRACKS_SELECTED, FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_NONE);
    }

    public void clickShow(View view) {
        setTracksHidden(false);
    }

    public void clickHide(View view) {
        setTracksHidden(true);
    }

    public void setTracksHidden(boolean hidden) {
        SelectionSummary selection = getSelectionSummary();
        if (selection == null) {
            return;
        }
        // Needs at least one selected track and no partly selected track; each selected track is
        // then hidden or shown in turn.
        if (selection.numTracksSelected() <= 0) {
            return;
        }
        if(selection.numTracksPartiallySelected() > 0) {
            return;
        }
        List<Track> trackList = selection.selectedTracks();
        for (Track track: trackList) {
            doSetTrackHidden(track, hidden);
        }
    }

    public void doSetTrackHidden(Track track, boolean hidden) {

        // A recording track can be shown but not hidden; complainIfRecording reports this to the
        // user instead.
        if (hidden && track.isRecording()) {
            complainIfRecording(track);
            return;
        }

        // The track's row in the list is refreshed, the map is redrawn and the UI is updated after
        // the flag changes.
        track.setHidden(hidden);

        ListView trackList = (ListView) findViewById(R.id.trackList);
        if (trackList!=null) {
            UiTracklistFragment.refreshTrackInList(trackList, track);
        }

        redrawMap();
        updateUI();
    }

    public void clickReverse(View view) {
        SelectionSummary selection = getSelectionSummary();
        if (selection == null) {
            return;
        }
        if (selection.numTracksSelected() != 1) {
            return;
        }
        if(selection.numTracksPartiallySelected() > 0) {
            return;
        }
        Track track = selection.selectedTrack();
        if (track == null) {
            return;
        }

        if (complainIfRecording(track)) {
            return;
        }
        reverseTrack(track);
    }

    public void reverseTrack(Track track) {
        if (complainIfRecording(track)) {
            return;
        }

        // The existing drawing is removed before the points are reversed, so the old drawing is
        // cleared before the reversed track is drawn by redrawMap.
        undrawTrack(track);

        track.reverseInPlace();

        setUnsavedChanges(true);

        String displayTrackName = track.getName();
        // A null name is replaced with "" so that the toast does not read "null".
        if (displayTrackName == null) {
            displayTrackName = "";
        }
        Util.displayToast(this, getResources().getString(R.string.info_track_reversed,displayTrackName));

        track.setSelected(false);
        updateTrackInTrackList(track);
        redrawMap();
    }

    public void clickReduce(View view) {
        SelectionSummary selection = getSelectionSummary();
        if (selection == null) {
            return;
        }
        if (selection.numTracksSelected() != 1) {
            return;
        }
        if(selection.numTracksPartiallySelected() > 0) {
            return;
        }
        Track track = selection.selectedTrack();
        if (track == null) {
            return;
        }
        reduceTrack(track);
    }

    public void reduceTrack(Track track) {
        if (complainIfRecording(track)) {
            return;
        }
        // The track is stored for doReduce2 to pick up later on the worker thread.
        setTrackToBeReduced(track);
        displayReduceDialog(true);
    }

    public void displayReduceDialog(boolean reductionTrackExists) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The flag changes only the dialog title; the layout and settings are the same in both
        // cases.
        if (reductionTrackExists) {
            builder.setTitle(R.string.dlg_title_reduce);
        }

        else {
            builder.setTitle(R.string.dlg_title_no_reduction);
        }

        LayoutInflater inflater = getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_reduce, null);
        builder.setView(dialogLayout);

        final CheckBox protectWaypointsCheckBox = (CheckBox) dialogLayout.findViewById(R.id.protect_waypoints);
        final CheckBox protectOtherTracksCheckBox = (CheckBox) dialogLayout.findViewById(R.id.protect_other_tracks);
        final NumberPicker numberPicker = (NumberPicker) dialogLayout.findViewById(R.id.reduce_tolerance);

        int minTolerance = getResources().getInteger(R.integer.min_reduce_tolerance);
        int maxTolerance = getResources().getInteger(R.integer.max_reduce_tolerance);

        // The range is set before the stored tolerance, so the picker places that value within the
        // bounds from the resources.
        int reductionTolerance = Util.retrieveReductionTolerance(this);

        numberPicker.setMinValue(minTolerance);
        numberPicker.setMaxValue(maxTolerance);

        protectWaypointsCheckBox.setChecked(Util.retrieveReductionProtectWaypoints(this));
        protectOtherTracksCheckBox.setChecked(Util.retrieveReductionProtectJunctions(this));
        numberPicker.setValue(reductionTolerance);

        numberPicker.setWrapSelectorWheel(false);

        builder.setNegativeButton(R.string.label_cancel_reduce, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.label_do_reduce, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The tolerance is stored both in the activity and in preferences before doReduce
                // starts the thread, which reads it through getReductionTolerance.
                int reductionTolerance = numberPicker.getValue();
                setReductionTolerance(reductionTolerance);
                Util.storeReductionTolerance(MapsActivity.this, reductionTolerance);

                {
                    CheckBox checkBox;
                    boolean protectWaypoints = false;
                    boolean protectOtherTracks = false;

                    // The checkboxes are looked up again from the dialog layout, and a missing one
                    // counts as unchecked.
                    checkBox = (CheckBox) dialogLayout.findViewById(R.id.protect_waypoints);
                    if (checkBox != null) {
                        protectWaypoints = checkBox.isChecked();
                    }
                    checkBox = (CheckBox) dialogLayout.findViewById(R.id.protect_other_tracks);
                    if (checkBox != null) {
                        protectOtherTracks = checkBox.isChecked();
                    }

                    Util.storeReductionProtectWaypoints(MapsActivity.this, protectWaypoints);
                    Util.storeReductionProtectJunctions(MapsActivity.this, protectOtherTracks);
                    doReduce(protectWaypoints, protectOtherTracks);
                }
            }
        });
        builder.setCancelable(false);

        builder.show();
    }
    public void doReduce(boolean protectWaypoints, boolean protectOtherTracks) {

        // The progress dialog opens before the thread starts, so it is already showing when the
        // work begins.
        startProgressDialog(getString(R.string.pd_title_reducing), getString(R.string.pd_msg_reducing));

        ReduceThread reduceThread = new ReduceThread(protectWaypoints, protectOtherTracks);
        reduceThread.start(); // Posts a ReduceResultsRunnable to the UI thread when finished.
    }

    /*
     * doReduce2
     * Return true if the reduction was successful.
     */
    public boolean doReduce2(boolean protectWaypoints, boolean protectOtherTracks) {
        // Runs on ReduceThread. If no track was stored, it reports failure without changing
        // anything.
        Track trackToBeReduced = getTrackToBeReduced();
        if (trackToBeReduced == null) {
            return false;
        }
        final int reductionTolerance = getReductionTolerance();

        // Points shared with waypoints or other tracks are handled, according to the same two
        // flags, before reduce is called.
        protectedSharedPoints(trackToBeReduced, protectWaypoints, protectOtherTracks);

        Track trackReduced = trackToBeReduced.reduce(reductionTolerance, protectWaypoints, protectOtherTracks);
        int numPointsOriginalTrack = trackToBeReduced.getNumPoints();

        boolean success = true;
        // Success means the point count changed. For example, 120 points reduced to 120 gives
        // false and adds no track, while 120 reduced to 45 adds a new named track. The original
        // track is left in place either way.
        if (trackReduced.getNumPoints() == numPointsOriginalTrack) {
            success = false;
        }
        else {

            final String name = makeNameForReducedTrack();
            trackReduced.setName(name);

            // Make sure that trackReduced has a different color from that of its precursor.
            ensureDifferentColors(trackReduced, trackToBeReduced);

            // The reduced track is stored and added, and setFitTracks(true) asks for the map to be
            // fitted to the tracks.
            setReducedTrack(trackReduced);

            addTrack(trackReduced);
            setFitTracks(true);
        }
        return success;
    }


	/**
	 * Protect points in a track that are also present in some other track, if
	 * {@link checkTracks} is set, and/or that are also present in a waypoint,
	 * if {@link checkWaypoints} is set.
	 * 
	 * @param track
	 *            Test this track for shared points.
	 * @param checkWaypoints
	 *            If true, then protect points in waypoints.
	 * @param checkTracks
	 *            If true, then protect points in other tracks (other than
	 *            {@link track}).
	 */
	public void protectedSharedPoints(Track track, boolean checkWaypoints, boolean checkTracks) {

		if ((!checkWaypoints) && (!checkTracks)) {
			return;
		}

		// Clears overlap flags from any earlier run first, because the loops below only ever set
		// flags to true and never clear one.
		track.resetOverlaps();
		// Each point is compared with every waypoint and every point of every other track, so the
		// cost grows as points × (waypoints + points in other tracks).
		Iterator<TrackPoint> i = track.getPoints().iterator();
		while (i.hasNext()) {
			TrackPoint p = i.next();

			if (checkWaypoints) {
				// Check against all waypoints.
				Iterator<Waypoint> k = getWaypoints().iterator();
				while (k.hasNext()) {
					Waypoint w = k.next();
					// TrackPoint.equals is applied to a Waypoint here, so point equality is what
					// decides a match; one match is enough, hence the break.
					if (p.equals(w)) {
						p.setOverlapsWaypoint(true);
						break;
					}
				}
			}

			if (checkTracks) {
				// Check against all other tracks.
				Iterator<Track> j = getCopyOfTrackList().iterator();
				while (j.hasNext()) {
					Track t = j.next();
					// Skip over our own track.
					if (t == track) {
						continue;
					}

					Iterator<TrackPoint> l = t.getPoints().iterator();
					while (l.hasNext()) {
						TrackPoint q = l.next();
						if (q.equals(p)) {
							p.setOverlapsOtherTrack(true);
							break;
						}
					}

					// Stops scanning the remaining tracks once one overlap is found, since the
					// flag cannot be set twice.
					if (p.overlapsOtherTrack()) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Find all tracks, other than the given one, which contain the given
	 * point.
	 * 
	 * @param pt
	 *            Find this point.
	 * @param track
	 *            Do not check this track.
	 * @param tracks
	 *            Unused.
	 * @return A list of the tracks which contain this point.
	 */
	public List<Track> otherTracksContainingPoint(Point pt, Track track, List<Track> tracks) {
		// Each matching track is added at most once, because the inner loop breaks on its first
		// equal point; an empty list means no other track shares the point.
		List<Track> intersectedTracks = new LinkedList<Track>();

		Iterator<Track> i = getCopyOfTrackList().iterator();
		while (i.hasNext()) {
			Track t = i.next();
			// Skip over our own track.
			if (t == track) {
				continue;
			}

			// Iterates over a copy of the point list rather than the live list.
			Iterator<TrackPoint> j = t.getCopyOfPointsList().iterator();
			while (j.hasNext()) {
				TrackPoint q = j.next();
				if (q.equals(pt)) {
					intersectedTracks.add(t);
					break;
				}
			}
		}

		return intersectedTracks;
	}

	public String makeNameForReducedTrack() {
		return (getResources().getString(R.string.reduced_track_name));
	}

	/**
	 * Handle user clicking the reduce redraw button. Determines which tracks
	 * to display on map, and displays them.
	 * 
	 * @param v
	 *            The view which triggered this event.
	 */
	public void clickReduceRedraw(View v) {
		View vOrig = findViewById(R.id.display_original);
		View vRed = findViewById(R.id.display_reduced);
		// Clears fitting so the redraw keeps the current camera instead of zooming to the chosen
		// tracks.
		reduceDetermineTracksToDisplay(vOrig, vRed);
		setFitTracks(false);
		redrawMap();
	}

	/**
	 * Determine which tracks to display, based on checkbox selections.
	 * 
	 * @param vOrig
	 *            Checkbox for displaying the original track.
	 * @param vRed
	 *            Checkbox for displaying the reduced track.
	 */
	public void reduceDetermineTracksToDisplay(View vOrig, View vRed) {
		// A set, so checking both boxes still displays each track once; checking neither displays
		// nothing.
		Set<Track> set = new HashSet<Track>();

		View v = vOrig;
		// Non-checkbox or absent views are ignored, leaving that track out of the display set.
		if ((v != null) && (v instanceof CheckBox)) {
			CheckBox cb = (CheckBox) v;
			if (cb.isChecked()) {
				set.add(getTrackToBeReduced());
			}
		}

		v = vRed;
		if ((v != null) && (v instanceof CheckBox)) {
			CheckBox cb = (CheckBox) v;
			if (cb.isChecked()) {
				set.add(getReducedTrack());
			}
		}

		setTracksToDisplay(set);
	}

	/**
	 * Handle user choosing to keep the original track. Deletes the generated
	 * track which is no longer desired.
	 * 
	 * @param v
	 *            The view which triggered this event.
	 */
	public void clickReduceKeepOldTrack(View v) {
		deleteEntireTrack(getReducedTrack());
		// Restores the selection state saved before the reduce began, before the reference to the
		// original is cleared.
		getTrackToBeReduced().setSelected(wasTrackSelected());
		setTrackToBeReduced(null);
		setReducedTrack(null);
		switchToTracklistTab();
	}

	/**
	 * Handle user choosing to keep the new track. Deletes the old track from
	 * which the new track was reduced, and marks the changes as unsaved.
	 * 
	 * @param v
	 *            The view which triggered this event.
	 */
	public void clickReduceKeepNewTrack(View v) {
		// Give the reduced track the same name as the original track.
		getReducedTrack().setName(getTrackToBeReduced().getName());

		// Select the new track.
		getReducedTrack().setSelected(true);

		deleteEntireTrack(getTrackToBeReduced());
		// Only this branch marks unsaved changes; keeping the old track leaves the document as it
		// was.
		setUnsavedChanges(true);
		setTrackToBeReduced(null);
		setReducedTrack(null);
		switchToTracklistTab();
	}

	public void clickAverage(View v) {
		SelectionSummary selectionSummary = getSelectionSummary();
		if (selectionSummary == null) {
			return;
		}

		// Averaging needs whole tracks; any partially selected track stops it silently.
		if (selectionSummary.numTracksPartiallySelected() > 0) {
			return;
		}

		// Do a single-track average if one track is selected,
		// otherwise do a multi-track average.
		int numSelected = selectionSummary.numTracksSelected();
		// Exactly one selected track goes to the running-average dialog instead; zero, or more
		// than five, returns without doing anything, so multi-track averaging covers 2 to 5
		// tracks.
		if (numSelected == 1) {
			Track t = selectionSummary.selectedTracks().get(0);
			if (complainIfRecording(t)) {
				return;
			}
			average1Track(t);
			return;
		} else if ((numSelected < AVG_MIN_TRACKS) || (numSelected > AVG_MAX_TRACKS)) {
			return;
		}

		// Complain if any selected track is being recorded.
		for (Track t : selectionSummary.selectedTracks()) {
			if (complainIfRecording(t)) {
				return;
			}
		}

		// Display "in-progress" dialog box.
		startProgressDialog(getString(R.string.pd_title_averaging), getString(R.string.pd_msg_averaging));

		// Make a list of those tracks that are to be averaged, and a list
		// of the same tracks oriented in the same direction.
		List<Track> selectedTracksList = new LinkedList<Track>();
		List<Track> selectedTracksListSameDirection = new LinkedList<Track>();
		Set<Track> set = new HashSet<Track>();
		Track t;
		TrackPoint p[] = new TrackPoint[2];
		p[0] = null;
		// The first track sets the reference direction. Each later track is reversed if its last
		// point is nearer the first track's start than its own first point is; e.g. start 900 m
		// away but end 20 m away gives a reversed copy.
		for (Track st : selectionSummary.selectedTracks()) {
			// Reverse this track if necessary to make its direction
			// similar to the others.
			if (p[0] == null) {
				p[0] = st.getFirstPoint();
				t = st;
			} else {
				p[1] = st.getFirstPoint();
				TrackPoint p2 = st.getLastPoint();
				float distFor = p[0].distanceTo(p[1]);
				float distRev = p[0].distanceTo(p2);
				if (distRev < distFor) {
					t = st.makeReversedTrack();
				} else {
					t = st;
				}
			}

			// The originals go into the list kept for later deletion or restore, and the display
			// set; only the same-direction list, possibly holding reversed copies, feeds the
			// average.
			selectedTracksList.add(st);
			set.add(st);
			selectedTracksListSameDirection.add(t);
		}

		setTracksToAverage(selectedTracksList);

		// Create the result and insert it into the app.
		Track newTrack;
		newTrack = Track.doAverage(selectedTracksListSameDirection);
		// Gives the result a color that differs from all originals so they can be told apart on
		// the map.
		newTrack.setColorDifferentFrom(selectedTracksList);
		newTrack.setName(makeNameForAveragedTrack(selectedTracksList));
		addTrack(newTrack);
		setAveragedTrack(newTrack);

		// Display results.
		set.add(newTrack);
		// The display set holds the originals plus the new averaged track.
		setTracksToDisplay(set);

		// Deselect the original tracks.
		Iterator<Track> i = getTracksToAverage().iterator();
		while (i.hasNext()) {
			t = i.next();
			t.setSelected(false);
		}

		// Unlike the redraw buttons, this turns fitting on so the map zooms to the results.
		setFitTracks(true);
		stopProgressDialog();
		switchToAverageTab();
	}

	/**
	 * Only stores the track and opens the dialog; the averaging itself runs once the dialog's
	 * positive button passes its checks.
	 */
	public void average1Track(Track track) {
		if (track == null) {
			return;
		}

		if (complainIfRecording(track)) {
			return;
		}

		setTrackForRunningAverage(track);
		displayRunningAverageDialog();
	}

	/**
	 * Returns the shared name when every track has the same non-empty name, otherwise the default
	 * resource string; e.g. "Loop","Loop" gives "Loop", while "Loop","Ridge" or an empty list
	 * gives the default.
	 */
	public String makeNameForAveragedTrack(List<Track> tracks) {
		String name;
		if ((tracks == null) || (tracks.size() <= 0)) {
			return (getResources().getString(R.string.averaged_track_name));
		}

		name = tracks.get(0).getName();
		if ((name == null) || (name.equals(""))) {
			return (getResources().getString(R.string.averaged_track_name));
		}

		Iterator<Track> i = tracks.iterator();
		while (i.hasNext()) {
			Track track = i.next();
			String trName = track.getName();
			if ((trName == null) || (trName.equals("")) || (!trName.equals(name))) {
				return (getResources().getString(R.string.averaged_track_name));
			}
		}

		return (name);
	}

	public void clickAverageRedraw(View v) {
		View vOrig = findViewById(R.id.display_original_tracks);
		View vAve = findViewById(R.id.display_averaged_track);
		averageDetermineTracksToDisplay(vOrig, vAve);
		setFitTracks(false);
		redrawMap();
	}

	/**
	 * Determine which tracks to display, based on checkbox selections.
	 * 
	 * @param vOrig
	 *            Checkbox for displaying the original tracks.
	 * @param vAve
	 *            Checkbox for displaying the averaged track.
	 */
	public void averageDetermineTracksToDisplay(View vOrig, View vAve) {
		Set<Track> set = new HashSet<Track>();

		View v = vOrig;
		if ((v != null) && (v instanceof CheckBox)) {
			CheckBox cb = (CheckBox) v;
			if (cb.isChecked()) {
				// All originals are added; getTracksToAverage() must be non-null while the average
				// tab is in use.
				set.addAll(getTracksToAverage());
			}
		}

		v = vAve;
		if ((v != null) && (v instanceof CheckBox)) {
			CheckBox cb = (CheckBox) v;
			if (cb.isChecked()) {
				set.add(getAveragedTrack());
			}
		}

		setTracksToDisplay(set);
	}

	/**
	 * Deletes the generated track and reselects every original, since clickAverage deselected
	 * them.
	 */
	public void clickAverageKeepOldTracks(View v) {
		deleteEntireTrack(getAveragedTrack());
		Iterator<Track> i = getTracksToAverage().iterator();
		Track t;
		while (i.hasNext()) {
			t = i.next();
			t.setSelected(true);
		}

		setTracksToAverage(null);
		setAveragedTrack(null);
		switchToTracklistTab();
	}

	/**
	 * Deletes every original, then selects and keeps only the averaged track, and marks the
	 * document as changed.
	 */
	public void clickAverageKeepNewTrack(View v) {
		Iterator<Track> i = getTracksToAverage().iterator();
		Track t;
		while (i.hasNext()) {
			t = i.next();
			deleteEntireTrack(t);
		}

		getAveragedTrack().setSelected(true);
		setUnsavedChanges(true);
		setTracksToAverage(null);
		setAveragedTrack(null);
		switchToTracklistTab();
	}

	public void displayRunningAverageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_title_running_average);

		// Get the layout inflater.
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_running_average, null);
		builder.setView(v);
		NumberPicker numberPicker = (NumberPicker) v.findViewById(R.id.num_neighbor_points);
		int avMin = getResources().getInteger(R.integer.min_neighbors);
		int avMax = getResources().getInteger(R.integer.max_neighbors);
		// The picker starts on the last stored neighbor count and is bounded by the min/max
		// integer resources; the displayed-value array maps each picker value to its label.
		int num = Util.retrieveNumNeighborPointsToAverage(this);
		numberPicker.setMinValue(avMin);
		numberPicker.setMaxValue(avMax);
		String[] displayedValues = getResources().getStringArray(R.array.display_num_neighbors);
		numberPicker.setDisplayedValues(displayedValues);
		// Blocks focus on the picker's text field so the value can only change through the wheel.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker.setValue(num);
		numberPicker.setWrapSelectorWheel(false);

		final CheckBox elevationsCheckbox = (CheckBox) v.findViewById(R.id.average_elevations);

		builder.setCancelable(false);

		// Define "Cancel" button.
		builder.setNegativeButton(R.string.label_cancel_running_average, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// The listener is null here and is attached in onShow instead, so a click that fails
		// validation leaves the dialog open rather than having it dismiss itself.
		builder.setPositiveButton(R.string.label_do_running_average, null);

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						int numPointsToAverage = numberPicker.getValue();
						// The chosen count is stored for this run and saved as the default before
						// validation, so a rejected value is still remembered.
						setNumNeighborPointsToAverage(numPointsToAverage);
						Util.storeNumNeighborPointsToAverage(MapsActivity.this, numPointsToAverage);

						boolean doElevationAverage = elevationsCheckbox.isChecked();
						setDoElevationAverage(doElevationAverage);

						// See if there are enough points to average.
						Track track = getTrackForRunningAverage();
						// Each output point averages n neighbors on both sides plus itself, so at
						// least 2n+1 points are needed; e.g. n = 3 needs 7 points.
						if (track.getNumPoints() < ((numPointsToAverage * 2) + 1)) {
							displayError(R.string.error_not_enough_points_to_average);
							return;
						}

						dialog.dismiss();

						// Saves the selection so keep-old can restore it, then deselects the track
						// while the result is shown.
						setTrackWasSelected(track.isSelected());
						track.setSelected(false);
						doRunningAverage();
					}
				});
			}
		});

		dialog.show();
	}

	public void doRunningAverage() {
		// The progress dialog opens on the UI thread before the worker thread starts; the results
		// runnable posted by that thread continues on the UI thread.
		startProgressDialog(getString(R.string.pd_title_running_averaging),
				getString(R.string.pd_msg_running_averaging));
		RunningAverageThread thread = new RunningAverageThread();
		thread.start();
	}

	public void doRunningAverage2() {

		// Do the running average.
		Track t = getTrackForRunningAverage();
		// If the stored track has been cleared, nothing is added, but the results runnable is
		// still posted.
		if (t == null) {
			return;
		}
		Track newTrack = t.runningAverage(getNumNeighborPointsToAverage(), getDoElevationAverage());
		// Makes the new track's color differ from its source before it is stored and added.
		ensureDifferentColors(newTrack, t);
		setAveragedTrack(newTrack);
		addTrack(newTrack);
		setFitTracks(true);
	}

	public void clickRunningAverageRedraw(View v) {
		View vOrig = findViewById(R.id.display_original);
		View vAve = findViewById(R.id.display_averaged);
		runningAverageDetermineTracksToDisplay(vOrig, vAve);
		setFitTracks(false);
		redrawMap();
	}

	public void runningAverageDetermineTracksToDisplay(View vOrig, View vAve) {
		Set<Track> set = new HashSet<Track>();

		View v = vOrig;
		if ((v != null) && (v instanceof CheckBox)) {
			CheckBox cb = (CheckBox) v;
			if (cb.isChecked()) {
				set.add(getTrackForRunningAverage());
			}
		}

		v = vAve;
		if ((v != null) && (v instanceof CheckBox)) {
			CheckBox cb = (CheckBox) v;
			if (cb.isChecked()) {
				set.add(getAveragedTrack());
			}
		}

		setTracksToDisplay(set);
	}

	public void clickRunningAverageKeepOldTrack(View v) {
		deleteEntireTrack(getAveragedTrack());
		// Restores the selection saved in the dialog before the stored reference is cleared.
		getTrackForRunningAverage().setSelected(wasTrackSelected());
		setTrackForRunningAverage(null);
		setAveragedTrack(null);
		switchToTracklistTab();
	}

	public void clickRunningAverageKeepNewTrack(View v) {
		// Selects the averaged track, deletes the source, marks unsaved changes, and clears both
		// stored references.
		getAveragedTrack().setSelected(true);
		deleteEntireTrack(getTrackForRunningAverage());
		setUnsavedChanges(true);
		setTrackForRunningAverage(null);
		setAveragedTrack(null);
		switchToTracklistTab();
	}

	/**
	 * If specified track is in "recording mode", then complain to user and
	 * return true.
	 * 
	 * @param track
	 *            Check this track.
	 * @return true if track was in recording mode and we complained as a
	 *         result.
	 */
	public boolean complainIfRecording(Track track) {
		// Shows the error dialog as a side effect, so callers just return when this gives true.
		if (track.isRecording()) {
			displayRecordingComplaintDialog();
			return true;
		}

		return false;
	}

	/**
	 * If the last segment of a track is currently recording, then complain to
	 * the user and return true.
	 * 
	 * @param segment
	 *            Checking up on this segment.
	 * @return true if the segment was being recorded, false if not.
	 */
	public boolean complainIfRecording(Segment segment) {
		Track track = segment.getTrack();
		if (!track.isRecording()) {
			return false;
		}

		// Only the segment still being appended to is blocked; earlier segments of a recording
		// track may be edited.
		if (track.isLastSegment(segment)) {
			displayRecordingComplaintDialog();
			return true;
		}

		return false;
	}

	public void clickRecord(View v) {
		DataManager dataManager = getDataManager();

		// Recording cannot start or stop while a benchmark save or an undo is in progress.
		if (getDataManager().benchmarkSavingInProgress()) {
			displayError(R.string.error_benchmark_in_progress);
			return;
		}

		if (getDataManager().undoInProgress()) {
			displayError(R.string.error_undo_in_progress);
			return;
		}

		if (dataManager.isRecording()) {
			// We're in the middle of recording a track already.

			// Sanity check, make sure recording track is valid.
			Track recordingTrack = dataManager.getRecordingTrack();
			// DataManager reports recording but has no track, so the button is reset to its record
			// state and no dialog is shown.
			if (recordingTrack == null) {
				changeRecordButton(true);
				return;
			}

			// Recording was active until user clicked the button to disable
			// it. Ask if that's what he really want.
			confirmStopRecording();
		} else {
			// Not currently recording, and user clicked the button to
			// start recording.
			doRecord();
		}
	}

	public void confirmStopRecording() {
		displayStopRecordingDialog(ReasonsToStopRecording.STOP_RECORDING_EXPLICIT);
	}

	public void doRecord() {
		// The start dialog only opens once the permission check passes; otherwise the method
		// returns with the permission request left pending.
		if (!Util.checkAndRequestLocationPermission(this, REQUEST_PERM_RECORD)) {
			// Location permission not yet granted.
			return;
		}

		displayStartRecordingDialog();
	}

	public void updateRecordButton() {
		DataManager dataManager = getDataManager();
		changeRecordButton(!dataManager.isRecording());
	}

	/**
	 * true shows the record icon and description, false shows the stop icon; does nothing if the
	 * button is not in the current layout.
	 */
	public void changeRecordButton(boolean showRecord) {
		ImageButton button = (ImageButton) findViewById(R.id.record_track);
		if (button == null) {
			return;
		}

		button.setImageResource(showRecord ? R.drawable.record : R.drawable.stop);
		button.setContentDescription(getString(showRecord ? R.string.desc_record : R.string.desc_stop_recording));
	}

	public void displayStartRecordingDialog() {
		final DataManager dataManager = getDataManager();
		final GpsManager gpsManager = getGpsManager();
		// messageType 0 means no GpsManager, 1 means a manager but no location fix, and 2 means a
		// location is available; later assignments override earlier ones.
		boolean isLocationAvailable = gpsManager == null ? false : getGpsManager().isLocationAvailable();
		// Determine which title and message to display in the dialog
		// box, depending on whether location is available and enabled.
		int messageType = 0;
		if (gpsManager != null) {
			messageType = 1;
		}
		if (isLocationAvailable) {
			messageType = 2;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		{
			int title = R.string.dlg_title_start_recording;
			switch (messageType) {
			case 0:
				title = R.string.dlg_title_start_recording_location_disabled;
				break;
			case 1:
				title = R.string.dlg_title_start_recording_no_location_fix;
				break;
			case 2:
				title = R.string.dlg_title_start_recording;
				break;
			} // switch()
			builder.setTitle(title);
		}

		// Get the layout inflater.
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_start_recording, null);
		builder.setView(v);
		TextView message = (TextView) v.findViewById(R.id.dlg_message);
		if (message != null) {
			switch (messageType) {
			case 0:
				message.setText(R.string.dlg_msg_start_recording_location_disabled);
				break;
			case 1:
				message.setText(R.string.dlg_msg_start_recording_no_location_fix);
				break;
			case 2:
				message.setVisibility(View.GONE);
				break;
			} // switch()
		}

		final EditText trackNameEditText = (EditText) v.findViewById(R.id.text_record_track_name);
		trackNameEditText.setText(generateRecordingTrackName());

		final CheckBox showLocationCheckbox = (CheckBox) v.findViewById(R.id.checkbox_show_location);
		if (showLocationCheckbox != null) {
			// If the location is already shown on the map the checkbox is hidden; otherwise its
			// label changes while no fix exists.
			if (Util.shouldDisplayLocationOnMap(this, false)) {
				// Hide this checkbox, no need.
				showLocationCheckbox.setVisibility(View.GONE);
			} else {
				if ((messageType == 0) || (messageType == 1)) {
					// No location yet: leave checkbox visible, but change its name.
					showLocationCheckbox.setText(R.string.dlg_label_show_location_once_available);
				} else {
					// Location is available: leave checkbox visible, and leave
					// its name alone.
				}
			}
		}

		builder.setPositiveButton(R.string.label_start_recording, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Recording needs location service.
				if ((gpsManager == null) || (!getGpsManager().isLocationServiceAvailable())) {
					displayError(R.string.dlg_title_cant_record, R.string.dlg_msg_cant_record);
					return;
				}

				String name = trackNameEditText.getText().toString();

				// Create a new track that will be recording.
				Track recordingTrack = new Track();
				recordingTrack.setName(name);
				recordingTrack.setRecording(true);
				recordingTrack.setRecordingPaused(false);

				// DataManager is told about the track before it is added to the list and the
				// button changes, so the rest of the app sees recording as active.
				dataManager.setRecordingTrack(recordingTrack);

				// Add this track to the list.
				addTrackToList(recordingTrack);
				UiTracklistFragment.addTrackToList((ListView) findViewById(R.id.trackList), recordingTrack);

				// Change record button into a stop button.
				changeRecordButton(false);

				// If the current location is already known, insert it as the
				// first point.
				if ((gpsManager != null) && getGpsManager().isLocationAvailable()) {
					recordingTrack.appendPoint(getGpsManager().getLastLocation(), false);
				}

				// Display location if user requested it.
				if ((showLocationCheckbox != null) && (showLocationCheckbox.getVisibility() == View.VISIBLE)
						&& showLocationCheckbox.isChecked()) {
					Util.setDisplayLocationOnMap(MapsActivity.this, true);
					displayLocationOnMap(true);
				}

				// Keeps the device awake while recording; stopRecording releases this.
				Util.keepDeviceAwake(MapsActivity.this, true);
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);

		builder.show();
	}

	public String generateRecordingTrackName() {
		String prefix;
		prefix = getString(R.string.default_recording_track_name);
		// DataManager builds a name from the prefix that is unique among existing tracks.
		return (getDataManager().generateUniqueTrackName(prefix));
	}

	public void displayStopRecordingDialog(ReasonsToStopRecording reason) {
		final Track recordingTrack = getDataManager().getRecordingTrack();
		if (recordingTrack == null) {
			return;
		}

		// A stub track has nothing recorded; the stub messages tell the user it will be discarded.
		final boolean isStub = recordingTrack.isStub();
		int message = R.string.dlg_msg_stop_recording;
		int title = R.string.dlg_title_stop_recording;

		switch (reason) {
		case STOP_RECORDING_EXPLICIT:
			if (isStub) {
				message = R.string.dlg_msg_stop_recording_stub;
			}
			break;
		case STOP_RECORDING_BEFORE_EXIT:
			message = isStub ? R.string.dlg_msg_stop_recording_stub_before_exit
					: R.string.dlg_msg_stop_recording_before_exit;
			title = R.string.dlg_title_stop_recording_before_exit;
			break;
		case STOP_RECORDING_BEFORE_NEW:
			message = isStub ? R.string.dlg_msg_stop_recording_stub_before_new
					: R.string.dlg_msg_stop_recording_before_new;
			// BEFORE_NEW and BEFORE_OPEN reuse the before-exit title and differ only in their
			// message.
			title = R.string.dlg_title_stop_recording_before_exit;
			break;
		case STOP_RECORDING_BEFORE_OPEN:
			message = isStub ? R.string.dlg_msg_stop_recording_stub_before_open
					: R.string.dlg_msg_stop_recording_before_open;
			title = R.string.dlg_title_stop_recording_before_exit;
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);

		// Get the layout inflater.
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_stop_recording, null);
		builder.setView(v);
		TextView tv = (TextView) v.findViewById(R.id.dlg_message);
		tv.setText(message);

		final CheckBox showLocationCheckbox = (CheckBox) v.findViewById(R.id.checkbox_show_location);
		if (showLocationCheckbox != null) {
			// The checkbox is shown only when the location display is currently on, letting the
			// user turn it off when recording stops.
			if (Util.shouldDisplayLocationOnMap(this, false)) {
				// Leave checkbox visible, and leave its name alone.
			} else {
				// User does not want location displayed on map, hide the checkbox.
				showLocationCheckbox.setVisibility(View.GONE);
			}
		}

		builder.setPositiveButton(R.string.label_stop_recording, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				stopRecording();
				// Turns the location display off only if the visible box was unchecked; leaving it
				// checked keeps the display on.
				if ((showLocationCheckbox != null) && (showLocationCheckbox.getVisibility() == View.VISIBLE)
						&& !showLocationCheckbox.isChecked()) {
					Util.setDisplayLocationOnMap(MapsActivity.this, false);
					displayLocationOnMap(false);
				}
			}
		});

		builder.setNegativeButton(R.string.label_keep_recording, null);

		builder.show();
	}

	public void stopRecording() {
		DataManager dataManager = getDataManager();
		Track recordingTrack = dataManager.getRecordingTrack();
		// DataManager's recording state is cleared first, and the track's own flag is cleared
		// next, before the list is updated.
		dataManager.stopRecording();
		if (recordingTrack != null) {
			recordingTrack.setRecording(false);
			// Holds the track's monitor while deciding stub or not and updating the list, so the
			// check and the delete or refresh happen together under that lock.
			synchronized (recordingTrack) {
				ListView listView = (ListView) findViewById(R.id.trackList);

				// Was anything recorded?
				if (recordingTrack.isStub()) {

					if (listView != null) {
						UiTracklistFragment.deleteTrackFromList(listView, recordingTrack);
					}

					// Nothing recorded, get rid of track.
					deleteEntireTrack(recordingTrack);
				} else if (listView != null) {
					UiTracklistFragment.refreshTrackInList(listView, recordingTrack);
				}
			}
		}

		// The button, wake lock, toast and UI refresh run even when there was no recording track.
		changeRecordButton(true);

		Util.keepDeviceAwake(this, false);

		Util.displayToast(this, getString(R.string.recording_stopped), true);

		updateUI();
	}

	public void displayRecordingComplaintDialog() {
		displayError(R.string.error_cant_do_while_recording);
	}

	/**
	 * Map instance; onLocation only asks for a location to be shown when this is non-null, so
	 * fixes that arrive before the map exists are not passed to ensureMapDisplaysLocation.
	 */
	private GoogleMap mMap;

	/**************************************************************************
	 * @brief Update the state of UI components based on user selections.
	 *************************************************************************/
	public void updateUI() {
		// Get the current selected tab within the tab widget.
		TABS currentTab = getCurrentTab();

		// Find the UI components of the tabs.
		View tabTracklist = findViewById(R.id.tab_tracklist);
		View tabSegmentlist = findViewById(R.id.tab_segmentlist);
		View saveView = findViewById(R.id.save);
		View setBenchmark = findViewById(R.id.set_benchmark);
		View undo = findViewById(R.id.undo);
		View copy = findViewById(R.id.copy);
		View paste = findViewById(R.id.paste);
		View changeTrackColor = findViewById(R.id.change_track_color);
		View split = findViewById(R.id.split);
		View join = findViewById(R.id.join);
		View cross = findViewById(R.id.cross);
		View makeT = findViewById(R.id.makeT);
		View info = findViewById(R.id.info);
		View trackInfo = findViewById(R.id.track_info);
		View segmentInfo = findViewById(R.id.segment_info);
		Button renameButton = (Button) findViewById(R.id.button_rename_track_or_waypoint);
		TextView objectName = (TextView)findViewById(R.id.objectName);
		TextView trackLabel = (TextView)findViewById(R.id.trackLabel);
		TextView waypointLabel = (TextView)findViewById(R.id.waypointLabel);
		View allTracks = findViewById(R.id.all_tracks);
		View noTracks = findViewById(R.id.no_tracks);
		View trackColor = findViewById(R.id.trackColor);
		View tracklistTrackName = findViewById(R.id.tracklistTrackName);
		View fitTracks = findViewById(R.id.fit_tracks);
		View delete = findViewById(R.id.delete);
		View deleteTracks = findViewById(R.id.delete_tracks);
		View reduce = findViewById(R.id.reduce);
		View average = findViewById(R.id.average);
		View reverse = findViewById(R.id.reverse);
		View joinTracks = findViewById(R.id.join_tracks);
		View show = findViewById(R.id.show);
		View hide = findViewById(R.id.hide);

		// enable the save button if a file load or a file save has occurred.
		boolean file = getGpxFileManager().isCurrentFilepath();
		// Every looked-up view is null-checked before use because findViewById returns null for
		// ids absent from the inflated layout, so updateUI tolerates layouts that omit some
		// controls.
		if (saveView != null) {
			saveView.setEnabled(file);
		}

		// enable editing
		boolean enabled = !getDataManager().isRecording() && !getDataManager().fileIOinProgress();
		// Editing is blocked while recording or while file I/O runs; undo also needs a benchmark.
		// Example: not recording, no I/O, no benchmark gives enabled true and undoEnabled false,
		// so undo is dimmed to alpha 0.3.
		boolean undoEnabled = enabled & getDataManager().isBenchmark();
		float alphaEdit = enabled ? 1.0f : 0.3f;
		float alphaUndo = undoEnabled ? 1.0f : 0.3f;

		if (setBenchmark != null) {
			setBenchmark.setEnabled(enabled);
			setBenchmark.setAlpha(alphaEdit);
		}

		if (undo != null) {
			undo.setEnabled(undoEnabled);
			undo.setAlpha(alphaUndo);
		}

		// Enable the track lists buttons
		boolean tracks = getNumTracks() > 0;
		// The track list tab can be reached only from the File, Edit, Segments or Settings tabs;
		// it is disabled on itself, Reduce, Average, full-screen map and TAB_NONE.
		if (tabTracklist != null) {
			tabTracklist.setEnabled(currentTab == TABS.TAB_FILE || 
				currentTab == TABS.TAB_EDIT ||
				currentTab == TABS.TAB_SEGMENTS ||
				currentTab == TABS.TAB_SETTINGS);
		}

		if (allTracks != null) {
			allTracks.setEnabled(tracks);
		}

		if (noTracks != null) {
			noTracks.setEnabled(tracks);
		}

		// Enable editing buttons.
		SelectionSummary selectionSummary = new SelectionSummary(getCopyOfTrackList(), getWaypoints());
		// Every count used below comes from this one snapshot, which is also stored through
		// setSelectionSummary.
		setSelectionSummary(selectionSummary);
		int selectedWaypointCount = selectionSummary.numWaypointsSelected();
		int selectedSegmentCount = selectionSummary.numSegmentsSelected();
		boolean selected = selectedSegmentCount > 0 || selectedWaypointCount > 0;
		int selectedTrackCount = selectionSummary.numTracksSelected();
		int partialTrackCount = selectionSummary.numTracksPartiallySelected();

		if (delete != null) {
			delete.setEnabled(selected);
		}

		// Deleting tracks needs at least one whole track, no partial selections and no recording
		// track; two whole tracks with one recording gives false.
		boolean allNotRecording = false;
		if (selectedTrackCount > 0 && partialTrackCount == 0) {
			allNotRecording = true;
			for (Track track : selectionSummary.selectedTracks()) {
				if (track.isRecording()) {
					allNotRecording = false;
					break;
				}
			}
		}

		if (deleteTracks != null) {
			deleteTracks.setEnabled(allNotRecording);
		}
		
		// Joining tracks needs exactly two whole tracks, nothing partial, and a shared endpoint as
		// tested by isJoin2TracksPossible.
		boolean join2TracksPossible = selectedTrackCount == 2 && partialTrackCount == 0 &&
				isJoin2TracksPossible(selectionSummary.selectedTracks());

		if (joinTracks != null) {
			joinTracks.setEnabled(join2TracksPossible);
		}

		if (copy != null) {
			// Copy counts only whole tracks and waypoints, so segments picked from a partially
			// selected track do not enable it on their own.
			boolean copyPossible = selectedTrackCount + selectedWaypointCount > 0;
			float alpha = copyPossible ? 1.0f : 0.3f;
			copy.setEnabled(copyPossible);
			copy.setAlpha(alpha);
		}
		
		if (paste != null) {
			boolean pastePossible = getDataManager().clipboardExists();
			float alpha = pastePossible ? 1.0f : 0.3f;
            paste.setEnabled(pastePossible);
            paste.setAlpha(alpha);
		}

		if (tabSegmentlist != null) {
			tabSegmentlist.setEnabled(tracks);
		}

		// Fitting accepts partial selections, while hide, show and the colour controls need whole
		// tracks with nothing partial.
		boolean tracksFullyOrPartiallySelected = selectedTrackCount > 0 || partialTrackCount > 0;
		boolean onlyTracksSelected =
						selectionSummary.numTracksSelected() > 0 &&
						selectionSummary.numTracksPartiallySelected() == 0;

		if (fitTracks != null) {
			fitTracks.setEnabled(tracksFullyOrPartiallySelected);
		}
		
		if (hide != null) {
			hide.setEnabled(onlyTracksSelected);
		}		
		
		if (show != null) {
			show.setEnabled(onlyTracksSelected);
		}

		// Enable editing whole tracks or individual track segments
		boolean oneSegmentPairSelected =
			selectionSummary.numSegmentsSelected() == 2
				? selectionSummary.selectedSegments().get(0).adjacentTo(
				selectionSummary.selectedSegments().get(1))
				: false;

		// Split needs exactly two segments that are adjacent per adjacentTo; with any other count
		// the ternary gives false without reading the list.
		if (split != null) {
			split.setEnabled(oneSegmentPairSelected);
		}

		// Three count patterns can set this: two segments and no waypoints (both track ends of
		// different tracks), two waypoints and no segments, or one of each with the segment at a
		// track end. The patterns exclude one another, so at most one assignment runs.
		boolean twoTrackEndsSelected = false;
		if (selectionSummary.numSegmentsSelected() == 2 &&
			selectionSummary.numWaypointsSelected() == 0) {
			Segment sel0 = selectionSummary.selectedSegments().get(0);
			Segment sel1 = selectionSummary.selectedSegments().get(1);
			twoTrackEndsSelected = sel0.inDifferentTracks(sel1) &&
						sel0.isTrackTerminus() && sel1.isTrackTerminus();
		}

		if (selectionSummary.numWaypointsSelected() == 2 &&
			selectionSummary.numSegmentsSelected() == 0) {
				twoTrackEndsSelected = true;
		}

		if (selectionSummary.numWaypointsSelected() == 1 &&
			selectionSummary.numSegmentsSelected() == 1) {
				twoTrackEndsSelected = selectionSummary.selectedSegments().get(0).isTrackTerminus();
		}

		// Segments are compared by track identity, not by track contents.
		boolean twoSegmentsFromOneTrackSelected = false;
		if (selectionSummary.numSegmentsSelected() == 2 &&
			selectionSummary.numWaypointsSelected() == 0) {
			Segment sel0 = selectionSummary.selectedSegments().get(0);
			Segment sel1 = selectionSummary.selectedSegments().get(1);
			twoSegmentsFromOneTrackSelected =
							sel0.getTrack() == sel1.getTrack();
		}

		// Join is offered for any of the three cases: two ends, two segments of one track, or two
		// whole tracks that touch.
		if (join != null) {
			join.setEnabled(twoTrackEndsSelected ||
				twoSegmentsFromOneTrackSelected ||
				join2TracksPossible);
		}

		// Cross needs two segments from different tracks that intersect per crosses; the waypoint
		// count is not consulted here.
		boolean twoSimpleCrossingSegmentsSelected = false;
		if (selectionSummary.numSegmentsSelected() == 2) {
			Segment sel0 = selectionSummary.selectedSegments().get(0);
			Segment sel1 = selectionSummary.selectedSegments().get(1);

			if (sel0.inDifferentTracks(sel1)) {
				twoSimpleCrossingSegmentsSelected = sel0.crosses(sel1);
			}
		}

		if (cross != null) {
			cross.setEnabled(twoSimpleCrossingSegmentsSelected);
		}

		// Both T searches run on every update; either one finding a candidate enables the button.
		if (makeT != null) {
			makeT.setEnabled(find2wayT() || find3wayT());
		}

		// The plain flags allow other kinds of objects to be selected too, the "only" flags do
		// not. Example: one whole track plus one waypoint makes singleTrackSelected true, enabling
		// info and track info, but onlySingleTrackSelected false, so rename stays off.
		boolean singleWaypointSelected =
						selectionSummary.numWaypointsSelected() == 1;
		
		boolean singleTrackSelected =
						selectionSummary.numTracksSelected() == 1 &&
						selectionSummary.numTracksPartiallySelected() == 0;

		boolean onlySingleWaypointSelected = singleWaypointSelected &&
						selectionSummary.numTracksSelected() == 0 &&
						selectionSummary.numTracksPartiallySelected() == 0;
		
		boolean onlySingleTrackSelected = singleTrackSelected &&
						selectionSummary.numWaypointsSelected() == 0;

		if (changeTrackColor != null) {
			changeTrackColor.setEnabled(onlyTracksSelected);
		}

		if (trackColor != null) {
			trackColor.setEnabled(onlyTracksSelected);
		}

		if (tracklistTrackName != null) {
			tracklistTrackName.setEnabled(singleTrackSelected);
		}
		
		if (trackInfo != null) {
			trackInfo.setEnabled(singleTrackSelected);
		}

		// Reducing needs a single non-recording track with more than two points; a two-point track
		// leaves reduce disabled.
		boolean reducible = false;
		if (singleTrackSelected) {
			Track sel = selectionSummary.selectedTrack();
			if (sel != null && !sel.isRecording() && sel.getNumPoints() > 2) {
				reducible = true;
			}
		}

		if (reduce != null) {
			reduce.setEnabled(reducible);
		}

		boolean overlayable = false;
		// Averaging accepts one to five whole tracks, none recording; selecting a sixth disables
		// it. Partial selections are not checked here.
		if (selectedTrackCount > 0 && selectedTrackCount <= AVG_MAX_TRACKS) {
			overlayable = true;
			for (Track track : selectionSummary.selectedTracks()) {
				if (track.isRecording()) {
					overlayable = false;
					break;
				}
			}
		}

		if (average != null) {
			average.setEnabled(overlayable);
		}
		
		boolean reversible = false;
		if (singleTrackSelected) {
			Track sel = selectionSummary.selectedTrack();
			if (sel != null && !sel.isRecording()) {
				reversible = true;
			}
		}

		if (reverse != null) {
			reverse.setEnabled(reversible);
		}
		
		boolean singleSegmentSelected =
						selectionSummary.numSegmentsSelected() == 1;

		// Info is available for any single track, segment or waypoint, even if other kinds are
		// also selected.
		if (info != null) {
			info.setEnabled(singleTrackSelected ||
				singleSegmentSelected ||
				singleWaypointSelected);
		}

		if (segmentInfo != null) {
			boolean isInCurrentTrack = false;
			// Segment info is enabled only when the one selected segment belongs, by identity, to
			// the track that the Segments tab is showing.
			if (singleSegmentSelected) {
				isInCurrentTrack = (selectionSummary.selectedSegments().get(0).getTrack()
						== getTrackForSegmentsTab());
				segmentInfo.setEnabled(isInCurrentTrack);
			} else {
				segmentInfo.setEnabled(false);
			}
		}

		if (renameButton != null) {
			renameButton.setEnabled(onlySingleTrackSelected || onlySingleWaypointSelected);
		}

		// The name field shows the sole selected track or waypoint with the matching label made
		// visible; otherwise it is cleared and both labels hidden. If selectedTrack returns null,
		// the fields keep their previous state.
		if (onlySingleTrackSelected) {
			Track sel = selectionSummary.selectedTrack();
			if (sel != null) {
				if (objectName != null) {
					objectName.setText(sel.getName());
				}
				if (trackLabel != null) {
					trackLabel.setVisibility(View.VISIBLE);
				}
				if (waypointLabel != null) {
					waypointLabel.setVisibility(View.GONE);
				}
			}
		} else if (onlySingleWaypointSelected) {
			Waypoint wpt = selectionSummary.selectedWaypoint();
			if (objectName != null) {
				objectName.setText(wpt.getName());
			}
			if (trackLabel != null) {
				trackLabel.setVisibility(View.GONE);
			}
			if (waypointLabel != null) {
				waypointLabel.setVisibility(View.VISIBLE);
			}
		} else {
			if (objectName != null) {
				objectName.setText("");
			}
			if (trackLabel != null) {
				trackLabel.setVisibility(View.GONE);
			}
			if (waypointLabel != null) {
				waypointLabel.setVisibility(View.GONE);
			}
		}

		// The track label takes the selected track's colour, or opaque black (Color.BLACK)
		// otherwise.
		if (singleTrackSelected) {
			Track sel = selectionSummary.selectedTrack();
			if (sel != null) {
				int trackDisplayColor = sel.getColor();
				if (trackLabel != null) {
					trackLabel.setTextColor(trackDisplayColor);
				}
			}
		} else {
			if (trackLabel != null) {
				trackLabel.setTextColor(Color.BLACK);
			}
		}
	}

	/**************************************************************************
	 * @brief Update the appearance of the divider between the map and the the
	 *        tabs based on whether or not there are unsaved changes.
	 *************************************************************************/
	public void updateUnsavedChangesIndicator() {
		// The flag and view are read on the calling thread and captured as finals; only the colour
		// change is posted to the UI thread. Without a divider view nothing happens.
		final boolean unsavedChanges = isUnsavedChanges();
		final View divider = findViewById(R.id.divider);
		if (divider == null) {
			return;
		}
		runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
				divider.setBackgroundColor(getResources().getColor(unsavedChanges ?
					R.color.colorDividerUnsavedChanges : R.color.colorDivider));
    		}
		});
	}


	/**************************************************************************
	 * @brief Test if a pair of tracks can be joined.
	 * @param selectedTracksList Selected tracks list (two items).
	 *
	 * True if an endpoint of one track matches an endpoint of the other;
	 * the last point of a track that is being recorded is not considered.
	 *************************************************************************/
	public boolean isJoin2TracksPossible(List<Track> selectedTracksList) {

		// Any list that is not exactly two tracks cannot be joined.
		if (selectedTracksList == null) {
			return false;
		}
		if (selectedTracksList.size() != 2) {
			return false;
		}

		Track track1 = selectedTracksList.get(0);
		Track track2 = selectedTracksList.get(1);

		TrackPoint p10 = track1.getFirstPoint();
		TrackPoint p11 = track1.getLastPoint();
		TrackPoint p20 = track2.getFirstPoint();
		TrackPoint p21 = track2.getLastPoint();

		// Dropping a recording track's last point means it can only be joined at its first point.
		// Example: track1 recording and its last point equal to track2's first gives false.
		if (track1.isRecording()) {
			p11 = null;
		}
		if (track2.isRecording()) {
			p21 = null;
		}

		// p10 is dereferenced without a null check, so each track must have a first point. p20 and
		// p21 may be null, and are passed to equals.
		if (p10.equals(p20)) {
			return true;
		}
		if (p10.equals(p21)) {
			return true;
		}
		if (p11 != null && p11.equals(p20)) {
			return true;
		}
		if (p11 != null && p11.equals(p21)) {
			return true;
		}
		return false;
	}

	/**************************************************************************
	 * @brief Handle the result from all activities started with startActivityForResult
	 * @param requestCode The integer request code originally supplied to
	 *               startActivityForResult(), allowing you to identify who this
	 *               result came from.
	 * @param resultCode The integer result code returned by the child activity
	 *               through its setResult().
	 * @param data	An Intent, which can return result data to the caller (various data
	 *           can be attached to Intent "extras").
	 *************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FileLocator fileLocator = null;
		switch (requestCode) {
			// The REQ_GET_FILENAME_* codes other than export share one pattern on RESULT_OK. The
			// legacy dialog returns a path in the RESULT_PATH extra; otherwise the Intent's data URI is wrapped in an
			// SAFFileLocator, and an exception while doing so abandons the result silently. The
			// codes lead to openGotFilename, openAndAddGotFilename and saveAsGotFilename with
			// false, in that order.
			case REQ_GET_FILENAME_OPEN:
				if (resultCode == Activity.RESULT_OK) {
					if (Util.useLegacyFileDialog(MapsActivity.this)) {
						String path = data.getStringExtra("RESULT_PATH");
						fileLocator = new LegacyFileLocator(path);
					} else {
						try {
							if (data != null) {
								Uri uri = data.getData();
								fileLocator = new SAFFileLocator(uri, this);
							}
						} catch (Exception e) {
							return;
						}
					}
					openGotFilename(fileLocator);
				}
				break;
			case REQ_GET_FILENAME_OPEN_AND_ADD:
				if (resultCode == Activity.RESULT_OK) {
					if (Util.useLegacyFileDialog(MapsActivity.this)) {
						String path = data.getStringExtra("RESULT_PATH");
						fileLocator = new LegacyFileLocator(path);
					} else {
						try {
							if (data != null) {
								Uri uri = data.getData();
								fileLocator = new SAFFileLocator(uri, this);
							}
						} catch (Exception e) {
							return;
						}
					}
					openAndAddGotFilename(fileLocator);
				}
				break;
			case REQ_GET_FILENAME_SAVE_AS:
				if (resultCode == Activity.RESULT_OK) {
					if (Util.useLegacyFileDialog(MapsActivity.this)) {
						String path = data.getStringExtra("RESULT_PATH");
						fileLocator = new LegacyFileLocator(path);
					} else {
						try {
							if (data != null) {
								Uri uri = data.getData();
								fileLocator = new SAFFileLocator(uri, this);
							}
						} catch (Exception e) {
							return;
						}
					}
					saveAsGotFilename(fileLocator, false);
				}
				break;
			// The export result is always read as a plain RESULT_PATH string, whatever the dialog
			// setting, and passed to exportGotFilename.
			case REQ_GET_FILENAME_EXPORT:
				if (resultCode == Activity.RESULT_OK) {
					String path = data.getStringExtra("RESULT_PATH");
					exportGotFilename(path);
				}
				break;
			// Unrecognised codes go to FragmentActivity, which dispatches results meant for
			// fragments.
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void startProgressDialog(String title, String message) {
		// Same as the three-argument form with no cancel callback.
		startProgressDialog(title, message, null);
	}

	public void startProgressDialog(String title, String message, Runnable onCancel) {
		// Runs on the calling thread; stopping, in contrast, is always posted to the UI thread.
		new StartProgressDialog(title, message, onCancel).run();
	}
	
	public void stopProgressDialog() {
		runOnUiThread(new StopProgressDialog());
	}

	/**
	 * Handles a new location: appends it to the recording track and keeps it
	 * visible on the map when required.
	 */
	public void onLocation(final Location newLocation) {

		// Points are added only while recording, with a recording track that is not paused;
		// appending is done while holding the track's monitor, passing the track's current
		// selected state.
		if (getDataManager().isRecording()) {
			final Track recordingTrack = getDataManager().getRecordingTrack();
			if (recordingTrack != null && !recordingTrack.isRecordingPaused()) {
				boolean displayToast = false;
				synchronized (recordingTrack) {
					recordingTrack.appendPoint(newLocation, recordingTrack.isSelected());
					// A count of two means the first segment has just formed, so the toast appears
					// once. Example: the first fix gives a count of one and no toast; the second
					// gives two and shows it.
					if (recordingTrack.getNumPoints() == 2) {
						displayToast = true;
					}
				}
				// Every appended point marks the document as having unsaved changes.
				setUnsavedChanges(true);
				final boolean firstSegment = displayToast;
		       	runOnUiThread(new Runnable() {
		    		@Override
		    		public void run() {
		    			// In the Reduce and Average tabs the recording track is drawn without its
		    			// selected appearance.
		    			boolean showSelected =
		    							getCurrentTab() != TABS.TAB_REDUCE &&
		    							getCurrentTab() != TABS.TAB_AVERAGE;
		    			drawTrack(recordingTrack, showSelected);
		    			if (firstSegment) {
		    				Util.displayToast(MapsActivity.this,
		    							getString(R.string.recording_starting), true);
		    			}
		    		}
				});
			}
		}

		// Whether to follow the location is decided by Util, given whether the full-screen map tab
		// is showing, and only once the map exists.
		if (Util.shouldDisplayLocationOnMap(this, 
				getCurrentTab() == TABS.TAB_FULL_SCREEN_MAP) && mMap != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ensureMapDisplaysLocation(newLocation);
				}
				
			});
		}
	}
	
	public void clickAppUpdate(View v) {
		Date date = getDateOfCurrentAppVersion();
		AppUpdate.AppUpdateHandler handler = new HandleAppUpdateInfo(this, true);
		AppUpdate.getAppUpdateInfo(handler, date);
	}
	
	public Date getDateOfCurrentAppVersion() {
		String dateString = getString(R.string.appDate);
		// The app date resource is parsed as yyyy-MM-dd in the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e) {}
		return date;
	}
	
	public void displayAppUpdateDialog(final AppUpdate.AppInfo appInfo) { 

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so back or an outside tap cannot dismiss it; the user must choose a
		// button.
		builder.setCancelable(false);
		builder.setTitle(R.string.dlg_title_updateapp);
		String msg = getString(R.string.dlg_msg_newversion);
		String whatsNew = appInfo.getWhatsNew();
		if (whatsNew != null) {
			// The message is the new-version text, then whatsNew followed by a newline when
			// present, then the update prompt.
			msg += whatsNew + "\n";
		}
		msg += getString(R.string.dlg_msg_updateapp);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.dlg_button_download_update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						String filename = appInfo.getFilename();
						File tempFolder = Util.getTempDownloadFolder(MapsActivity.this);
						// An existing folder is reused; mkdir only creates it when it is absent.
						tempFolder.mkdir();
						appInfo.setDownloadFolder(tempFolder);
						AppUpdate.downloadAppUpdate(MapsActivity.this, appInfo,
							new AppDownloadHandler(appInfo, tempFolder, filename));
					}
				});

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	// Asks the user to confirm installing the downloaded update.
	public void confirmInstallUpdate(final AppUpdate.AppInfo appInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dlg_msg_apkProvenance);
		// Only the positive button installs; cancel closes the dialog with no action.
		builder.setPositiveButton(R.string.dlg_button_install_update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						AppUpdate.installUpdate(MapsActivity.this, appInfo);
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Callback for the result from requesting permissions.
	 * <p>
	 * If the request is cancelled, the result arrays are empty and nothing is done.
	 * </p>
	 *
	 * @param requestCode  The request code passed when the permissions were requested.
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each case acts only when grantResults is non-empty and its first entry is granted; on
        // grant it reruns the action that needed the permission, and a denial or an unknown code
        // does nothing.
        switch (requestCode) {
			case REQUEST_PERM_OPENFILE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doOpen();
				}
				return;
			}
			case REQUEST_PERM_OPENPLUSFILE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doOpenAndAdd();
				}
				return;
			}
			case REQUEST_PERM_SAVEFILE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doSave();
				}
				return;
			}
			case REQUEST_PERM_SAVEASFILE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doSaveAs();
				}
				return;
			}
			case REQUEST_PERM_GPS: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// After a grant the location setup runs its checks again rather than assuming
					// every requirement is now met.
					checkRequestInitLocation();
				}
				return;
			}
			case REQUEST_PERM_RECORD: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startGPS(true);
				}
				return;
			}
			case REQUEST_PERM_DISPLAY_LOCATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Codes 12 and 14 both reach displayLocationSettingChanged and differ only in
					// the flag, false here and true for 14.
					displayLocationSettingChanged(false);
				}
				return;
			}
			case REQUEST_PERM_DISPLAY_LOCATION_FULL_SCREEN: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					displayLocationSettingChanged(true);
				}
				return;
			}
			case REQUEST_PERM_ENTER_FULL_SCREEN: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startGPS(false);
					// GPS is started before full-screen mode is entered.
					enterFullscreenMode();
				}
				return;
			}
			case REQUEST_PERM_DISPLAY_LOCATION_NAV_INFO: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					navInfoDisplayLocationSettingChanged();
				}
				return;
			}
        }
    }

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
     * Which waypoints to fit into the map. Waypoint counterpart of FIT_TRACK_OPTIONS, passed
     * alongside it to fitObjects.
     */
    public enum FIT_WAYPOINT_OPTIONS {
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
        return Color.BLACK;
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
    static final Object sProgressDialogLock = new Object();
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
            synchronized (sProgressDialogLock) {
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
            synchronized (sProgressDialogLock) {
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
                Util.displayToast(MapsActivity.this, getString(R.string.info_read_gpx_file,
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
            setUnsavedChanges(true);
            redrawMap();
        }
    }

    /**
     * A runnable class to undo any changes.
     */
    public class ConfirmedUndoRunnable implements Runnable {
        /**
         * changeDataStatus returns whether the switch to RESTORING was made; restoreBenchmark is
         * tried only then, and the undo is unsuccessful when it is not.
         */
        public void run() {
            boolean successful = getDataManager().changeDataStatus(DataManager.DataStatus.RESTORING);
            if (successful) {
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
        protected Track mTrack;
        public MyWebViewClient(Track track) {
            mTrack = track;
        }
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

                selectAndShowSegment(mTrack, selSegmentNum);
                return true;
            }
            // Other URLs are left for the WebView to load itself.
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
         * The folder to download to.
         *
         * @param filename
         * The name of the file to download to.
         */
        public AppDownloadHandler (AppUpdate.AppInfo appInfo, File downloadDir, String filename) {
            // The download directory and name are handled by DownloadToFileHandler.
            super(downloadDir, filename);
            mAppInfo = appInfo;
        }

        /**
         * downloadCompleted.
         */
        public void downloadCompleted() {
            // Once the file is saved, install confirmation uses the AppInfo given at construction;
            // errors and progress below are ignored.
            confirmInstallUpdate(getAppUpdateInfo());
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
