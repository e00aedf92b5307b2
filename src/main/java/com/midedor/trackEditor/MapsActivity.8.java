/*
 * Implements the map activity's handlers for the reduce, multi-track average and running-average
 * workflows, and for starting and stopping GPS recording. Each workflow stores its working tracks
 * through setters (track to reduce, tracks to average, averaged track, track for running average),
 * switches to a result tab, and lets the user redraw or keep the old or new track. Keeping a
 * result deletes the losing track(s), restores or sets selection, clears the stored references and
 * returns to the track list. Recording state lives in DataManager; the dialogs here create or stop
 * the recording track and keep the record button, list view and wake lock in step with it.
 */
package com.midedor.trackEditor;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MapsActivity extends FragmentActivity
		implements OnMapReadyCallback, GoogleMap.OnPolylineClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GpxFileManager.TrackProcessor,
		GpxFileManager.WaypointProcessor, GpxFileManager.ReadGpxFileCompletionHandler,
		GpxFileManager.WriteGpxFileCompletionHandler, DbManager.DbExportResultHandler,
		ActivityCompat.OnRequestPermissionsResultCallback
{

	/**
	 * Picks the title and message of the stop-recording dialog, so the user is told what will
	 * happen next (exit, new file, open file) besides the recording stopping.
	 */
	private enum ReasonsToStopRecording {
		STOP_RECORDING_EXPLICIT, STOP_RECORDING_BEFORE_EXIT, STOP_RECORDING_BEFORE_NEW, STOP_RECORDING_BEFORE_OPEN,
	};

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
		} else if ((numSelected < 2) || (numSelected > 5)) {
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
			public void onClick(DialogInterface dialog, int ival) {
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

	protected class RunningAverageThread extends Thread {

		public RunningAverageThread() {
		}

		@Override
		public void run() {
			// Runs the averaging off the UI thread and then hands the rest back to the UI thread,
			// since view work must happen there.
			doRunningAverage2();
			MapsActivity.this.runOnUiThread(new RunningAverageResultsRunnable());
		}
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
		if (!Util.checkAndRequestLocationPermission(this, 11)) {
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
	public void changeRecordButton(boolean label) {
		ImageButton button = (ImageButton) findViewById(R.id.record_track);
		if (button == null) {
			return;
		}

		button.setImageResource(label ? R.drawable.record : R.drawable.stop);
		button.setContentDescription(getString(label ? R.string.desc_record : R.string.desc_stop_recording));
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
}
