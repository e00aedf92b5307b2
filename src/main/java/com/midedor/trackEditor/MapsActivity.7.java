/*
 * Builds the HTML-style text, using <BR>, <FONT> and <B> tags, that describes tracks, segments and
 * waypoints, and handles the buttons of the segment and track tabs. Most handlers follow one
 * pattern: check the SelectionSummary, change selection or visibility flags on Track, Segment or
 * Waypoint objects, refresh the list fragment if it is showing, then call redrawMap. Reads and
 * writes of a track's segments are synchronized on the Track, and additions to or removals from
 * the track list are synchronized on the list itself. Track reduction runs as a chain: reduceTrack
 * stores the target, displayReduceDialog collects the settings, doReduce starts a ReduceThread,
 * and doReduce2 does the work off the UI thread before the result is posted back.
 */
package com.midedor.trackEditor;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own map listener, GPX track and waypoint processor, GPX read and write
 * completion handler, database export result handler and permission-result callback, so all of
 * these callbacks share this object's state.
 */
public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback,
        GoogleMap.OnPolylineClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapClickListener,
        GpxFileManager.TrackProcessor,
        GpxFileManager.WaypointProcessor,
        GpxFileManager.ReadGpxFileCompletionHandler,
        GpxFileManager.WriteGpxFileCompletionHandler,
        DbManager.DbExportResultHandler,
        ActivityCompat.OnRequestPermissionsResultCallback
{

    /**
     * Chooses which tracks fitObjects frames; clickFitTracks passes FIT_TRACKS_SELECTED together
     * with FIT_WAYPOINTS_NONE.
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
            // doReduce2 reads the track and tolerance that the dialog's OK handler stored before
            // this thread was started, so those setters must run before start().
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
        if (!includeTrackName && (length < 1f) ) {
            info += "<FONT COLOR=\"RED\">";
        }

        info += MathUtils.formatDistance(this, length, false);

        info += "<BR>";

        if (!includeTrackName && (length < 1f) ) {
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
            info += "<A HREF=\"about://segment?num=" + segmentNumber + "\">Show</A><BR>";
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
        // summary below is built.
        if (includeSegments) {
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
     * Assumes at most one track selected.
     *
     * Assumes that makeTrackInfo and makeSegmentInfo all have the same
     * definition as to which segment is numbered n.
     */
    public void selectAndShowSegment(int segmentNumber) {

        // Does nothing unless exactly one track is selected.
        SelectionSummary selection = getSelectionSummary();
        if (selection.numTracksSelected() != 1) {
            return;
        }
        Track selectedTrack = selection.selectedTrack();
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

}
