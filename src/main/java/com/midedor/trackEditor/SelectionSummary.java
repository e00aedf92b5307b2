/*
 * Takes a one-time snapshot of what is selected, walking the given track list and waypoint list
 * once each in the constructor while holding each list's monitor. Each counter is incremented at
 * the same moment its item is added to the matching list, so every count equals its list's size.
 * After construction the accessors only read this state, and the returned lists are the internal
 * ones.
 */
package com.midedor.trackEditor;

import java.util.LinkedList;
import java.util.List;

public class SelectionSummary {
	private int mNumTracksSelected;
	private int mNumTracksPartiallySelected;
	private int mNumSegmentsSelected;
	private int mNumSegmentsSelectedInPartialTracks;
	private int mNumWaypointsSelected;
	private List<Track> mSelectedTracks;
	private List<Segment> mSelectedSegments;
	private List<Waypoint> mSelectedWaypoints;
	private List<Track> mPartiallySelectedTracks;
	
	public SelectionSummary(List<Track> tracks, List<Waypoint> waypoints) {
		mNumTracksSelected = 0;
		mNumTracksPartiallySelected = 0;
		mNumSegmentsSelected = 0;
		mNumSegmentsSelectedInPartialTracks = 0;
		mNumWaypointsSelected = 0;
		mSelectedTracks = new LinkedList<Track>();
		mSelectedSegments = new LinkedList<Segment>();
		mSelectedWaypoints = new LinkedList<Waypoint>();
		mPartiallySelectedTracks = new LinkedList<Track>();
		
		boolean trackIsPartiallySelected;
		
		// Iteration happens inside the list's monitor, so code that also synchronizes on this list
		// cannot change it mid-walk.
		synchronized(tracks) {
			for (Track track : tracks) {
				// Find selected tracks
				if (track.isSelected()) {
					mNumTracksSelected++;
					mSelectedTracks.add(track);
				}
				
				// Find selected segments
				trackIsPartiallySelected = false;
				// Selected and partially selected are tested independently, so one track can raise
				// both counters, and segments are scanned for every track whatever its own flags.
				if (track.isPartiallySelected()) {
					mNumTracksPartiallySelected++;
					mPartiallySelectedTracks.add(track);
					trackIsPartiallySelected = true;
				}
				for (Segment segment : track.getSegments()) {
					if (segment.isSelected()) {
						mNumSegmentsSelected++;
						// Counts only segments whose track is flagged partial: a partial track
						// with 2 selected segments plus an unflagged track with 1 gives 3 selected
						// and 2 in partial tracks.
						if (trackIsPartiallySelected) mNumSegmentsSelectedInPartialTracks++;
						mSelectedSegments.add(segment);
					}
				}
			}
		}
		
		// Find selected waypoints
		synchronized(waypoints) {
			for (Waypoint waypoint : waypoints) {
				if (waypoint.isSelected()) {
					mNumWaypointsSelected++;
					mSelectedWaypoints.add(waypoint);
				}
			}
		}
	}
	
	public Track selectedTrack() {
		// Zero or several selected tracks both yield null.
		if (mNumTracksSelected == 1) return mSelectedTracks.get(0);
		
		return null;
	}

	public Track partiallySelectedTrack() {
		if (mNumTracksPartiallySelected == 1) return mPartiallySelectedTracks.get(0);
		
		return null;
	}

	public Waypoint selectedWaypoint() {
		if (mNumWaypointsSelected == 1) return mSelectedWaypoints.get(0);
		
		return null;
	}

	public int numSegmentsSelected() {
		return mNumSegmentsSelected;
	}

	public int numSegmentsSelectedInPartialTracks() {
		return mNumSegmentsSelectedInPartialTracks;
	}

	public int numTracksPartiallySelected() {
		return mNumTracksPartiallySelected;
	}

	public int numTracksSelected() {
		return mNumTracksSelected;
	}

	public int numWaypointsSelected() {
		return mNumWaypointsSelected;
	}

	public List<Track> partiallySelectedTracks() {
		return mPartiallySelectedTracks;
	}

	public List<Segment> selectedSegments() {
		return mSelectedSegments;
	}

	public List<Track> selectedTracks() {
		return mSelectedTracks;
	}

	public List<Waypoint> selectedWaypoints() {
		return mSelectedWaypoints;
	}

}
