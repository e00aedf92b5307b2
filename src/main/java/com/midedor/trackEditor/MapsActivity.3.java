/*
 * Shows GPX tracks and waypoints on a Google map and lets the user edit them and open files, with
 * the behaviour of each map gesture chosen by the current tab. Each track is drawn segment by
 * segment as a clickable polyline, whose id is recorded in the shared map from getMapMap so that a
 * tapped line can be traced back to its Segment. Map objects are cached on the model objects: the
 * polyline on the Segment, the endpoint marker on the TrackPoint and the marker on the Waypoint.
 * Redraws therefore reuse the objects already on the map and only change their colour, width, icon
 * and visibility. Opening a file first deals with an active recording, then with unsaved changes,
 * and only then asks for a filename.
 */
package com.midedor.trackEditor;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main Activity class of the track editor.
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
     * Methods here check for null before drawing or moving the camera, and do nothing when it is
     * null; makeMapScale does not check.
     */
    private GoogleMap mMap;
    /**
     * Marker icon placed on both endpoints of each selected segment.
     */
    private BitmapDescriptor mIconSegmentSelected;
    /**
     * The two waypoint icons are swapped in redrawWaypoints to match each waypoint's selection
     * state.
     */
    private BitmapDescriptor mIconWaypointSelected;
    private BitmapDescriptor mIconWaypointNotSelected;

    /**
     * Value returned by getCurrentTab; it decides what long clicks and clicks do and which objects
     * are visible.
     */
    public enum TABS {
        TAB_NONE,
        TAB_FILE,
        TAB_EDIT,
        TAB_TRACKLIST,
        TAB_SEGMENTS,
        TAB_REDUCE,
        TAB_AVERAGE,
        TAB_SETTINGS,
        TAB_FULL_SCREEN_MAP
    }

    /**
     * Chooses which tracks fitObjects includes in the camera bounds; FIT_TRACKS_ONE also needs the
     * track to be passed in.
     */
    public enum FIT_TRACK_OPTIONS {
        FIT_TRACKS_ALL,
        FIT_TRACKS_SELECTED,
        FIT_TRACKS_SELECTED_SEGMENTS,
        FIT_TRACKS_ONE,
        FIT_TRACKS_NONE
    }

    public enum FIT_WAYPOINT_OPTIONS {
        FIT_WAYPOINTS_ALL,
        FIT_WAYPOINTS_SELECTED,
        FIT_WAYPOINTS_NONE
    }

    /**
     * Passed to displayStopRecordingDialog so that it knows what to continue with after recording
     * stops.
     */
    private enum ReasonsToStopRecording {
        STOP_RECORDING_EXPLICIT,
        STOP_RECORDING_BEFORE_EXIT,
        STOP_RECORDING_BEFORE_NEW,
        STOP_RECORDING_BEFORE_OPEN,
    }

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
        final boolean first = locationManager == null ? false : locationManager.isLocationRecent();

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

                        String desc = ((EditText) alert.findViewById(R.id.waypoint_name)).getText().toString().trim();
                        String elevation = ((EditText) alert.findViewById(R.id.waypoint_elevation)).getText().toString().trim();
                        // Only text longer than one character that parses as a double is kept as
                        // typed. Otherwise the GPS altitude is used, which stays null for a screen
                        // position, so no elevation is set. For example, "12.5" is kept, while
                        // "abc" falls back to the altitude.
                        if (elevation.length() > 1) {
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
                        w.setName(desc);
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
        if ((currentLocation != null) && first) {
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
            String desc = w.getName();
            if ((desc != null) && desc.equals(name))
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
    public void fitObjects(FIT_TRACK_OPTIONS fitSelectedTracksOnly, FIT_WAYPOINT_OPTIONS fitSelectedWaypointsOnly) {
        fitObjects(fitSelectedTracksOnly, null, fitSelectedWaypointsOnly);
    }

    public void fit1Track(Track fitOnly1Track) {
        fitObjects(FIT_TRACK_OPTIONS.FIT_TRACKS_ONE, fitOnly1Track, FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_NONE);
    }

    /**
     * Collects points into a LatLngBounds builder from the tracks and waypoints chosen by the two
     * options, then moves the camera to fit them with getMapFitPadding.
     */
    public void fitObjects(FIT_TRACK_OPTIONS fitSelectedTracksOnly, Track fitOnly1Track, FIT_WAYPOINT_OPTIONS fitSelectedWaypointsOnly) {
        boolean fitThisOneTrack = (fitSelectedTracksOnly == FIT_TRACK_OPTIONS.FIT_TRACKS_ONE);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean addPoint;
        boolean reducingOrAveraging = (getCurrentTab() == TABS.TAB_REDUCE) || (getCurrentTab() == TABS.TAB_AVERAGE);
        if (fitSelectedTracksOnly != FIT_TRACK_OPTIONS.FIT_TRACKS_NONE) {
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
                if ((fitSelectedTracksOnly == FIT_TRACK_OPTIONS.FIT_TRACKS_SELECTED) && !track.isSelected() && !track.isPartiallySelected()) {
                    continue; // not a selected track
                }

                boolean fitSelectedSegmentsOnlyBool = (fitSelectedTracksOnly == FIT_TRACK_OPTIONS.FIT_TRACKS_SELECTED_SEGMENTS);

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
        if (fitSelectedWaypointsOnly != FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_NONE) {
            List<Waypoint> waypoints = getWaypoints();
            for (int i = 0; i < waypoints.size(); i++) {
                Waypoint point = waypoints.get(i);
                addPoint = true;

                if (fitSelectedWaypointsOnly == FIT_WAYPOINT_OPTIONS.FIT_WAYPOINTS_SELECTED)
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
        Track.PointsAndSegments zPointsAndSegments = track.getPointsAndSegments();
        int color = track.getColor();
        int width = getDefaultLineWidth();

        // first, remove the endpoint circles of all the points
        ArrayList<TrackPoint> pointList = zPointsAndSegments.getPoints();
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
        ArrayList<Segment> segments = zPointsAndSegments.getSegments();
        Polyline graphSegment;
        TrackPoint segmentStartPoint, segmentEndPoint;

        int nSegments = segments.size();
        for (int iSegment = 0; iSegment < nSegments; iSegment++) {
            Segment segment = segments.get(iSegment);

            if (!segment.isGraphed()) {
                // Segments shorter than 0.001, as measured by Segment.length, get no polyline.
                if (segment.length() < 0.001f)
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

        Marker marker = mMap.addMarker(markerOptions);
        return marker;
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

        track.setName(name.trim());
        setUnsavedChanges(true);
        track.setModified();
    }

    public void clickOpen(View v) {
        // If the storage permission is not granted yet, this returns. Nothing in this method opens
        // the file later.
        if (!Util.checkFileStoragePermission(this, 1)) {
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
                    getInputFilename(101);
                }
            };
            showSaveDiscardDialog(doIt);
            return;
        }

        getInputFilename(101);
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
        // Same flow as clickOpen, but the permission check passes 2 instead of 1.
        if (!Util.checkFileStoragePermission(this, 2)) {
            return;
        }

        doOpenAndAdd();
    }

    /**
     * Neither recording nor unsaved changes are checked here, because adding a file keeps the data
     * that is already loaded.
     */
    public void doOpenAndAdd() {
        final int ACTION = 102;
        getInputFilename(ACTION);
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
                        RadioButton yesAutoRadioButton = (RadioButton) alert.findViewById(R.id.merge_yes);
                        RadioButton noRadioButton = (RadioButton) alert.findViewById(R.id.merge_no);
                        // This flag is true only when the merge_no button exists and is checked,
                        // and it is passed on as mergeWaypointsIfFound.
                        boolean requestConfirmation = ((noRadioButton != null) && noRadioButton.isChecked());

                        // Unlike a plain open, the loaded data is kept (closeFirst is false) and
                        // the map is fitted once parsing finishes.
                        boolean closeFirst = false;
                        boolean shouldFitMapWhenParsingFinishes = true;
                        boolean mergeWaypointsIfFound = requestConfirmation;
                        openAndReadGPXfile(file, closeFirst, shouldFitMapWhenParsingFinishes, mergeWaypointsIfFound);

                    }
                });
        builder.show();
    }

}
