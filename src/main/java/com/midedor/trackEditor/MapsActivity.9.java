/*
 * Drives the main map screen of a GPX track editor. updateUI builds a SelectionSummary from the
 * track and waypoint lists and sets every editing control's enabled state from its counts, so it
 * must run again after any change to the selection, recording or file state. Results from file
 * pickers and permission prompts are routed to the matching open, save, export or location action.
 * Incoming locations are appended to the recording track and drawn, and an app update can be
 * checked, downloaded and confirmed. Work from other threads reaches views through runOnUiThread,
 * and the progress dialog is guarded by the mPDlock monitor.
 */
package com.midedor.trackEditor;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, 
GoogleMap.OnPolylineClickListener, GoogleMap.OnMarkerClickListener, 
GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, 
GpxFileManager.TrackProcessor, GpxFileManager.WaypointProcessor,
GpxFileManager.ReadGpxFileCompletionHandler,
GpxFileManager.WriteGpxFileCompletionHandler, DbManager.DbExportResultHandler,
ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Map instance; onLocation only asks for a location to be shown when this is non-null, so
	 * fixes that arrive before the map exists are not passed to ensureMapDisplaysLocation.
	 */
	private GoogleMap mMap;
	
	/**
	 * Identifies the visible tab; updateUI uses it to gate the track list tab, and onLocation uses
	 * TAB_REDUCE, TAB_AVERAGE and TAB_FULL_SCREEN_MAP to choose how the recording track is drawn
	 * and whether the location is shown.
	 */
	public enum TABS {
		TAB_NONE, TAB_FILE, TAB_EDIT, TAB_TRACKLIST, TAB_SEGMENTS, TAB_REDUCE, TAB_AVERAGE, TAB_SETTINGS, TAB_FULL_SCREEN_MAP;
	};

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
				currentTab == TABS.TAB_SETTINGS ||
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
			fitTracks.setEnabled(tracksFullyOrPartiallySelected == true);
		}
		
		if (hide != null) {
			hide.setEnabled(onlyTracksSelected == true);
		}		
		
		if (show != null) {
			show.setEnabled(onlyTracksSelected == true);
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
			changeTrackColor.setEnabled(onlyTracksSelected == true);
		}

		if (trackColor != null) {
			trackColor.setEnabled(onlyTracksSelected == true);
		}

		if (tracklistTrackName != null) {
			tracklistTrackName.setEnabled(singleTrackSelected == true);
		}
		
		if (trackInfo != null) {
			trackInfo.setEnabled(singleTrackSelected == true);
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
		if (selectedTrackCount > 0 && selectedTrackCount <= 5) {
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
			info.setEnabled(singleTrackSelected == true ||
				singleSegmentSelected == true ||
				singleWaypointSelected == true);
		}

		if (segmentInfo != null) {
			boolean isInCurrentTrack = false;
			// Segment info is enabled only when the one selected segment belongs, by identity, to
			// the track that the Segments tab is showing.
			if (singleSegmentSelected) {
				isInCurrentTrack = (selectionSummary.selectedSegments().get(0).getTrack()
						== getTrackForSegmentsTab());
				segmentInfo.setEnabled(isInCurrentTrack == true);
			} else {
				segmentInfo.setEnabled(false);
			}
		}

		if (renameButton != null) {
			renameButton.setEnabled(onlySingleTrackSelected == true || onlySingleWaypointSelected == true);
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

		// The track label takes the selected track's colour, or opaque black (ARGB 0xff000000)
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
				trackLabel.setTextColor(0xff000000);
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
	 * 	 *           can be attached to Intent "extras").
	 *************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FileLocator retval = null;
		switch (requestCode) {
			// Codes 101 to 103 share one pattern on RESULT_OK. The legacy dialog returns a path in
			// the RESULT_PATH extra; otherwise the Intent's data URI is wrapped in an
			// SAFFileLocator, and an exception while doing so abandons the result silently. The
			// codes lead to openGotFilename, openAndAddGotFilename and saveAsGotFilename with
			// false, in that order.
			case 101:
				if (resultCode == Activity.RESULT_OK) {
					if (Util.useLegacyFileDialog(MapsActivity.this)) {
						String path = data.getStringExtra("RESULT_PATH");
						retval = new LegacyFileLocator(path);
					} else {
						try {
							if (data != null) {
								Uri uri = data.getData();
								retval = new SAFFileLocator(uri, this);
							}
						} catch (Exception e) {
							return;
						}
					}
					openGotFilename(retval);
				}
				break;
			case 102:
				if (resultCode == Activity.RESULT_OK) {
					if (Util.useLegacyFileDialog(MapsActivity.this)) {
						String path = data.getStringExtra("RESULT_PATH");
						retval = new LegacyFileLocator(path);
					} else {
						try {
							if (data != null) {
								Uri uri = data.getData();
								retval = new SAFFileLocator(uri, this);
							}
						} catch (Exception e) {
							return;
						}
					}
					openAndAddGotFilename(retval);
				}
				break;
			case 103:
				if (resultCode == Activity.RESULT_OK) {
					if (Util.useLegacyFileDialog(MapsActivity.this)) {
						String path = data.getStringExtra("RESULT_PATH");
						retval = new LegacyFileLocator(path);
					} else {
						try {
							if (data != null) {
								Uri uri = data.getData();
								retval = new SAFFileLocator(uri, this);
							}
						} catch (Exception e) {
							return;
						}
					}
					saveAsGotFilename(retval, false);
				}
				break;
			// The export result is always read as a plain RESULT_PATH string, whatever the dialog
			// setting, and passed to exportGotFilename.
			case 104:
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
	
	/**
	 * Dismisses and clears the shared dialog under mPDlock so it cannot interleave with code that
	 * sets sProgressDialog under the same lock; the null check makes repeated stops harmless.
	 */
	public class StopProgressDialog implements Runnable {
		@Override
		public void run() {
			synchronized (mPDlock) {
				if (sProgressDialog != null) {
					sProgressDialog.dismiss();
					sProgressDialog = null;
				}
			}
		}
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

	/**
	 * Keeps the AppInfo so that a completed download leads straight to the install confirmation;
	 * cancel, progress and error callbacks do nothing, and cancelling is never offered.
	 */
	public class AppDownloadHandler extends DownloadToFileHandler {

		protected AppUpdate.AppInfo mAppInfo;

		public AppDownloadHandler(AppUpdate.AppInfo appInfo, File folder, String filename) {
			super(folder, filename);
			mAppInfo = appInfo;
		}

		@Override
		public void downloadCompleted() {
			// The AppInfo held by this handler, not a fresh lookup, is passed on for installation.
			ConfirmInstallUpdate(getAppUpdateInfo());
		}

		@Override
		public void cancelDownload() { };

		@Override
		public void downloadProgress(long soFarInBytes, long totalInBytes) { };

		@Override
		public void downloadError(String errorMsg) {};

		@Override
		public boolean canCancelDownload() {
			return false;
		}

		public AppUpdate.AppInfo getAppUpdateInfo() {
			return mAppInfo;
		}
	}

	// Asks the user to confirm installing the downloaded update.
	public void ConfirmInstallUpdate(final AppUpdate.AppInfo appInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dlg_msg_apkProvenance);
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
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doOpen();
				}
				return;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doOpenAndAdd();
				}
				return;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doSave();
				}
				return;
			}
			case 4: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doSaveAs();
				}
				return;
			}
			case 10: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// After a grant the location setup runs its checks again rather than assuming
					// every requirement is now met.
					checkRequestInitLocation();
				}
				return;
			}
			case 11: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startGPS(true);
				}
				return;
			}
			case 12: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Codes 12 and 14 both reach displayLocationSettingChanged and differ only in
					// the flag, false here and true for 14.
					displayLocationSettingChanged(false);
				}
				return;
			}
			case 14: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					displayLocationSettingChanged(true);
				}
				return;
			}
			case 15: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startGPS(false);
					// GPS is started before full-screen mode is entered.
					enterFullscreenMode();
				}
				return;
			}
			case 16: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					navInfoDisplayLocationSettingChanged();
				}
				return;
			}
        }
    }
}
