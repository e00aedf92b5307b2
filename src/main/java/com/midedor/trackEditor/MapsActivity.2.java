/*
 * Hosts the map beside a swappable panel and routes user interaction between them. Tab switches
 * replace the fragment in container_ui and record the current tab, and setFullOrSplitScreenMode
 * reweights the panel and map views for the new tab. onMapReady stores the map, builds the marker
 * icons, detaches and redraws all objects, places the camera, and only then registers the click
 * listeners. Clicks on polylines and markers flip selection flags on tracks, segments or waypoints
 * according to the current tab and then redraw the map. Tracks, waypoints and per-tab state come
 * from getDataManager() and related accessors.
 */
package com.midedor.trackEditor;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.List;

/**
 * The map listener interfaces take effect only after onMapReady registers this activity on the
 * map, so no click arrives before mMap is set.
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

    // Other constants
    public enum TABS {TAB_NONE,
                      TAB_FILE,
                      TAB_EDIT,
                      TAB_TRACKLIST,
                      TAB_SEGMENTS,
                      TAB_REDUCE,
                      TAB_AVERAGE,
                      TAB_SETTINGS,
                      /**
                       * setFullOrSplitScreenMode gives TAB_FULL_SCREEN_MAP all the weight for the
                       * map and TAB_SETTINGS all the weight for the panel; every other value
                       * splits the space evenly.
                       */
                      TAB_FULL_SCREEN_MAP
    }	// Tabs that display UI items

    // Which tracks to fit within the map
    public enum FIT_TRACK_OPTIONS {FIT_TRACKS_ALL,
                                   /**
                                    * Passed to fitObjects; onMapReady uses FIT_TRACKS_ALL with
                                    * FIT_WAYPOINTS_ALL whenever no saved camera position exists.
                                    */
                                   FIT_TRACKS_SELECTED,
                                   FIT_TRACKS_SELECTED_SEGMENTS,
                                   FIT_TRACKS_ONE,
                                   FIT_TRACKS_NONE
    }

    // Which waypoints to fit within the map
    public enum FIT_WAYPOINT_OPTIONS {FIT_WAYPOINTS_ALL,
                                      FIT_WAYPOINTS_SELECTED,
                                      FIT_WAYPOINTS_NONE
    }

    // The map
    private GoogleMap mMap;

    // These variables are used for speeding up access to the map's markers and polylines.
    private BitmapDescriptor mIconWaypointSelected;
    /**
     * Built once in onMapReady from drawable resources, so these stay null until the map is ready.
     */
    private BitmapDescriptor mIconWaypointNotSelected;
    private BitmapDescriptor mIconSegmentSelected;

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
            t = (Track) s.partiallySelectedTracks().get(0);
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
        s.numTracksPartiallySelected();
        Track t = null;
        if (numTracks > 0) {
            t = (Track) s.selectedTracks().get(0);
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
            uiFragment = (Fragment)new UiTracklistFragment();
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
        // The instructions dialog's OK button calls enterFullscreenMode itself, so returning here
        // keeps full-screen mode from being entered twice.
        if (Util.shouldDisplayFullscreenInstructions(this)) {
            displayFullscreenInstructions();
            return;
        }
        // Records the current tab so exitFullScreenMapMode can switch back to it.
        setTabBeforeFullScreen();
        enterFullscreenMode();
    }

    public void destroyExistingTab() {
        Fragment uiFragment = getExistingTabFragment();
        if (uiFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(uiFragment);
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
        boolean mustRequestLocationPermission = Util.shouldDisplayLocationOnMap(this, true);
        if (mustRequestLocationPermission) {
            // When permission is not yet held, a request is made with code 15 and the method
            // returns before redrawMap runs.
            if (!Util.checkAndRequestLocationPermission(this, 15))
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
                        if (cb.isChecked() == true)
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
        View uiView = (View) findViewById(R.id.container_ui);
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

        View mapView = (View) findViewById(R.id.map);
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

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getView();
        }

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
     * code is used, 14 or 12.
     */
    public void displayLocationSettingChanged(boolean fullScreen) {
        boolean mustDisplayCurrentLocation = Util.shouldDisplayLocationOnMap(this, fullScreen);
        if (mustDisplayCurrentLocation) {
            int permissionRequestCode = fullScreen ? 14 : 12;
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
        // Always reads the full-screen preference and uses request code 16, then applies the
        // result to the map directly.
        boolean mustDisplayCurrentLocation = Util.shouldDisplayLocationOnMap(this, true);
        if (mustDisplayCurrentLocation) {
            int permissionRequestCode = 16;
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
            // The old value is read before deselection, because deselectAllTrackSegments would
            // otherwise erase it.
            boolean oldSegmentValue = s.isSelected();
            // In single-select edit mode, every other selection is cleared first, so at most the
            // clicked item stays selected.
            if ((currentTab == TABS.TAB_EDIT) && !isSelectMulti())
                deselectAllTrackSegments();

            // Select-by-track toggles the segment's whole track instead of the single segment.
            if ((currentTab == TABS.TAB_EDIT) && isSelectByTrack()) {
                if (t == null)
                    return;
                boolean newValue = !t.isSelected();
                t.setSelected(newValue);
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
                if (isSelectMulti() == false)
                    deselectAllWaypoints();
                // In single-select mode, clicking the selected waypoint clears all and leaves none
                // selected; clicking an unselected one leaves only it selected. In multi-select
                // mode only the clicked waypoint flips.
                w.setSelected(oldValue == false);
            }
        }
        redrawMap();
        return true;
    }
}
