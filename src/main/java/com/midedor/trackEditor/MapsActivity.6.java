/*
 * Implements the editing and info-dialog actions of a map activity that edits GPS tracks: joining
 * tracks, segments and waypoints, building T junctions and crossings, pruning points between two
 * segments, and showing HTML info popups. Each action reads the current selection from
 * getSelectionSummary() and assumes it holds the counts that action needs. Finished edits then
 * call setUnsavedChanges(true), mark changed tracks modified and redraw the map. A track join can
 * span a dialog, so its two segments and chosen name are kept through setters and read back by
 * joinTracks. The open info dialog is kept the same way, so a segment link clicked in its WebView
 * can close it.
 */
package com.midedor.trackEditor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.List;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback,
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
	 * Catches links in the info HTML whose URL starts with the segment prefix, closes the info
	 * dialog and selects the segment named by the number after the prefix.
	 */
	private class MyWebViewClient extends WebViewClient {
		static final String SEGMENT_URL_PREFIX = "about://segment?num=";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(SEGMENT_URL_PREFIX)) {
				String num_string = url.substring(SEGMENT_URL_PREFIX.length());
				// If the text after the prefix isn't an integer, the parse fails silently and
				// segment 0 is shown.
				int num = 0;
				try {
					num = Integer.parseInt(num_string);
				}
				catch (Exception ex) {
				}
				Dialog dialog = getInfoDialog();
				if (dialog != null) {
					dialog.dismiss();
				}
				selectAndShowSegment(num);
			}
			// Returning false lets the WebView go on with its default handling of the URL, for
			// segment links as well as other links.
			return false;
		}
	}

	/**
	 * Holds everything needed to redraw the track info in the other mode. resetTrackInfoDialog
	 * installs a new listener with the flag inverted, so each click flips between the track
	 * summary and the all-segments view.
	 */
	private class TrackSegmentsButtonListener implements View.OnClickListener {
		protected Track      mTrack;
		protected boolean    mShowSegments;
		protected WebView    mWebView;
		protected Button     mButton;

		public TrackSegmentsButtonListener(Track track, boolean show_segments, WebView web_view, Button button) {
			mTrack = track;
			mShowSegments = show_segments;
			mWebView = web_view;
			mButton = button;
		}

		@Override
		public void onClick(View v) {
			resetTrackInfoDialog(mTrack, mShowSegments, mWebView, mButton);
		}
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
			Segment unused_segment_temp;
			unused_segment_temp = seg1;
			seg1 = seg2;
			seg2 = unused_segment_temp;
		}
		else {
			Track unused_track_temp;
			unused_track_temp = track1;
			track1 = track2;
			track2 = unused_track_temp;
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
			connection_point = seg1.isFirstSegment() ? seg1.getStartPoint() : seg1.getEndPoint();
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
		int count = Math.abs(pos2 - pos1);
		return count;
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
		boolean end2 = seg2.isTrackTerminus();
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
		boolean possible = seg.verifyTpossible(seg_split);
		return possible;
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
		// Both split operations involve the same new point, add to both tracks.
		track1.splitSegment(seg1, cross);
		track2.splitSegment(seg2, cross);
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
		else {
			return;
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
			webView.setWebViewClient(new MyWebViewClient());  // handles the links that show a segment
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
				webView.setWebViewClient(new MyWebViewClient());  // handles the links that show a segment
				String title = makeSegmentInfo(segment, true);
				// The HTML is Base64-encoded and passed to loadData with the base64 encoding. It
				// is built with hyperlinked true, so it can hold segment links handled by
				// MyWebViewClient.
				String encoded = Base64.encodeToString(title.getBytes(), Base64.NO_PADDING);
				webView.loadData(encoded, "text/html", "base64");
			}

			AlertDialog alertDialog = alertDialogBuilder.show();
			setInfoDialog(alertDialog);
		}
		return;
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

		View v1 = dialogView.findViewById(R.id.info_header);
		if (v1 instanceof TextView) {
			TextView info_header = (TextView) v1;
		}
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
			webView.setWebViewClient(new MyWebViewClient());  // handles the links that show a segment
			String title;

			if (is_track) {
				Track selTrack = selection_summary.selectedTrack();
				resetTrackInfoDialog(selTrack, false, webView, button1);
			}
			else if (is_segment) {
				Segment segment = selection_summary.selectedSegments().get(0);
				// Segment info here is built with hyperlinked false, unlike in clickSegmentInfo.
				title = makeSegmentInfo(segment, false);
				String encoded = Base64.encodeToString(title.getBytes(), Base64.NO_PADDING);
				webView.loadData(encoded, "text/html", "base64");
			}
			else if (is_waypoint) {
				Waypoint waypoint = selection_summary.selectedWaypoint();
				title = makeWaypointInfo(waypoint);
				String encoded = Base64.encodeToString(title.getBytes(), Base64.NO_PADDING);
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

		return makeSegmentInfo(segment, index_of_segment, segments, hyperlinked);
	}
}
