package com.midedor.trackEditor;

import android.location.Location;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DataManager {

	private static DataManager   sDataManager = null;
	
	protected List<Track>    mCopiedTracks     = null;
	protected List<Waypoint> mCopiedWaypoints  = null;
	protected List<Track>    mTracks;
	protected List<Waypoint> mWaypoints;
	protected Map<String, Segment> mMapMap;
	
	// benchmarks are used for undo
	protected List<Track>    mBenchmarkTracks    = null;
	protected List<Waypoint> mBenchmarkWaypoints = null;
	protected boolean        mBenchmarkExists = false;
		
	// data status values
	enum DataStatus {NO_ACTIVITY, EDITING, FILE_IO, SAVING, RESTORING}
	protected DataStatus    mDataStatus  = DataStatus.NO_ACTIVITY;
	
	protected int        mSegmentNumberForSegmentsTab;
	private boolean      mDisplayWaypoints = true;
	
	// default is multi-select
	protected boolean    mSelectMulti      = true;
	
	// default is by segment, not track
	protected boolean    mSelectByTrack = false;
	
	protected boolean mUnsavedChanges    = false;
	protected boolean mAutoSaveIsScheduled = false;
	protected boolean mAskUserToSave     = false;
	
	protected Track mTrackForSegmentsTab;
	protected Track mTrackForTracksTab;
	private Track mRecordingTrack = null;
	
    private Set<Track> mTracksToDisplay;
    
    private Track mTrackForRunningAverage;
    private boolean mDoElevationAverage;
    private int mNumNeighborPointsToAverage;
    private List<Track> mTracksToAverage;
    private Track mAveragedTrack;
    private int  mReductionTolerance;
    private Track mTrackToBeReduced;
    private Track mReducedTrack;
    private boolean mTrackWasSelected;
    
	public MapsActivity.TABS mTabBeforeFullScreen = MapsActivity.TABS.TAB_NONE;
	public NavInfoRefreshableDialogBuilder.WhereClicked mNavigationTarget;
	
	private boolean mFitTracks = false;
    
	public DataManager()
	{
		initMapData();
	}

	public static DataManager getDataManager()
	{
		if (sDataManager == null)
			sDataManager = new DataManager();
		return sDataManager;
	}

	public void initMapData()
	{
		mTracks    = new LinkedList<Track>();
		mWaypoints = new LinkedList<Waypoint>();
		mMapMap    = new HashMap<String, Segment>();
		
        setAskUserToSave(true);
	}

	public void initMapMap()
	{
		mMapMap  = new HashMap<String, Segment>();
	}

	public List<Track> getCopyOfTrackList()
	{
		List<Track> trackList;
		synchronized(mTracks)
		{
			trackList = new LinkedList<Track>(mTracks);
		}
		return trackList;
	}

	/*
	 * Get a copy of the waypoint list
	 */
	public List<Waypoint> getCopyOfWaypointList()
	{
		List<Waypoint> waypointList;

		synchronized(mWaypoints)
		{
			waypointList = new LinkedList<Waypoint>(mWaypoints);
		}
		return waypointList;
	}

	public int getNumTracks()
	{
		int numTracks;
		synchronized(mTracks)
		{
			numTracks = mTracks.size();
		}
		return numTracks;
	}

	public List<Waypoint> getWaypoints()
	{
		synchronized(mWaypoints)
		{
			return mWaypoints;
		}
	}

	/*
	 * If tracks are selected, then grab those.
	 * 
	 * Make a copy of each track and track point.
	 * This method is designed to be called while the tracks are currently selected,
	 *     so the tracks do  not need to be re-selected.
	 */
	public void copyTracksToClipboard()
	{
		// the tracks to copy are those that are selected

		List<Track> tracks = new LinkedList<Track>();

		// make copies & restore working objects 
		for (Track t : getCopyOfTrackList())
		{
			if (!t.isSelected())
				continue;

			Track trackCopy = new Track(t);
			trackCopy.setSelected(false);
			tracks.add(trackCopy);
		}

		mCopiedTracks = tracks;
	}

	/*
	 * Make a copy of each selected waypoint.
	 * This method is designed to be called while the waypoints are currently selected,
	 *     so the waypoints do  not need to be re-selected.
	 */
	public void copyWaypointsToClipboard()
	{
		List<Waypoint> wps = new LinkedList<Waypoint>();

		// make copies & restore working objects 
		for (Waypoint w : getWaypoints())
		{
			if (!w.isSelected())
				continue;

			Waypoint waypointCopy = new Waypoint(w);
			waypointCopy.setSelected(false);
			wps.add(waypointCopy);
		}

		mCopiedWaypoints = wps;
	}


	/////////////////
	// Data status //
	/////////////////

	public void initDataStatus()
	{
		mDataStatus = DataStatus.NO_ACTIVITY;
	}

	public boolean benchmarkSavingInProgress()
	{
		return (getDataStatus() == DataStatus.SAVING);
	}

	public boolean undoInProgress()
	{
		return (getDataStatus() == DataStatus.RESTORING);
	}

	public boolean fileIOinProgress()
	{
		return (getDataStatus() == DataStatus.FILE_IO);
	}

	public boolean changeDataStatus(DataStatus newStatus)
	{
		boolean changeOK;

		synchronized(this)
		{
			changeOK = testChangeDataStatus(newStatus);
			if (changeOK)
				mDataStatus = newStatus;
		}

		return changeOK;
	}

	/*
	 * Any change is allowed while there is no activity; otherwise only a change TO no activity is allowed.
	 */
	public boolean testChangeDataStatus(DataStatus newStatus)
	{
		synchronized(this)
		{
			if (mDataStatus == DataStatus.NO_ACTIVITY)
				return true;

			if (newStatus == DataStatus.NO_ACTIVITY)
				return true;

			return false;
		}
	}


	////////////////////
	// Benchmarking   //
	////////////////////

	public void clearBenchmark()
	{
		mBenchmarkTracks    = null;
		mBenchmarkWaypoints = null;
		setBenchmarkExists(false);
	}

	/*
	 * Save copies of the current waypoints and tracks as the benchmark.
	 */
	public void setBenchmark() throws Exception
	{
		mBenchmarkWaypoints = new LinkedList<Waypoint>();
		for (Waypoint w : getWaypoints())
		{
			Waypoint newWp = new Waypoint(w);
			mBenchmarkWaypoints.add(newWp);
		}

		mBenchmarkTracks = new LinkedList<Track>();
		for (Track t : getCopyOfTrackList())
		{
			Track newTrk = new Track(t);
			mBenchmarkTracks.add(newTrk);
		}
		setBenchmarkExists(true);
	}

	public void restoreBenchmark() throws Exception
	{
		// Each list is filled before it replaces the current one, so a copy taken meanwhile is whole
		List<Waypoint> waypoints = new LinkedList<Waypoint>();
		for (Waypoint wp : mBenchmarkWaypoints)
		{
			Waypoint newWp = new Waypoint(wp);
			waypoints.add(newWp);
		}
		mWaypoints = waypoints;

		List<Track> tracks = new LinkedList<Track>();
		for (Track t : mBenchmarkTracks)
		{
			Track newTrk = new Track(t);
			tracks.add(newTrk);
		}
		mTracks = tracks;
	}


	////////////////////
	// Track splitter //
	////////////////////

	public String generateUniqueTrackName(String oldBaseName)
	{
		/*
		 *  examine oldBaseName
		 *  (1) If no digits on the end, append a number starting with 1
		 *  (2) If digits on the end, start with that number
		 *  and increment the number until the name is unused
		 */

		String baseName = stripOffNumericSuffixFrom(oldBaseName);
		int    start    = getStartNumber(oldBaseName, baseName);

		// make sure auto-generated name does not match an existing
		//     track name

		String trackNameToTest;
		boolean uniqueName = false;
		List<Track> tracks = getCopyOfTrackList();
		for (int i = start; !uniqueName; ++i)
		{
			trackNameToTest = baseName + i;
			if (!trackNameInUse(tracks, trackNameToTest))
			{
				return trackNameToTest;
			}
		}

		// unreachable code - for the compiler
		return "";
	}

	public boolean trackNameInUse(List<Track> trackList, String nameToFind)
	{
		for (Track track : trackList)
		{
			if (track.getName().equals(nameToFind))
				return true;
		}
		return false;
	}

	public String stripOffNumericSuffixFrom(String origString)
	{
		int start = -1;
		int len   = origString.length();
		int i;

        for (i=len-1; i>=0; --i)
        {
        	if (Character.getType(origString.charAt(i)) != Character.DECIMAL_DIGIT_NUMBER)
        	{
        		start = i+1;
        		break;
        	}
        }

		if (start < 0)
			return "";
        
		return origString.substring(0, start);
	}

	public int getStartNumber(String origString, String prefix)
	{
		int origLen = origString.length();
		int preLen  = prefix.length();
		int startNumber = 0;

		// if numeric's don't end the string
		if (origLen == preLen)
			return 1;  // start numbering with 1

		String numeric = origString.substring(preLen);
		try
		{
			startNumber = Integer.parseInt(numeric);	
		}
		catch (Exception e)
		{
			startNumber = 1;
		}

		return startNumber;
	}


	////////////////////
	// GPS locations  //
	////////////////////

	/*
	 * Looks for the closest waypoint to GPS location 'gpsLocation' within 'radius'.
	 */
	public Waypoint findClosestWaypoint(Location gpsLocation, int radius)
	{
		float    shortestDist = radius;
		Waypoint closestWp    = null;
		float    currentDist;

		if (gpsLocation == null)
			return null;

		for (Waypoint wp : getWaypoints())
		{
			currentDist = wp.distanceTo(gpsLocation);
			if (currentDist <= shortestDist)
			{
				closestWp    = wp;
				shortestDist = currentDist;
			}
		}

		return closestWp;
	}

	/*
	 * Searches for the closest trackpoint formed by a line between track points to GPS location 'gpsLocation'.  Specifically,
	 * it computes the perpendicular distance between the GPS location and the line formed by the two trackpoints..
	 * 
	 * Returns a ClosestTrackPoint with the information, or null if nothing is within 'radius'.
	 */
	public ClosestTrackPoint findClosestTrackPoint(Location gpsLocation, int radius)
	{	
		if (gpsLocation == null)
			return null;
		
		Track trackOfLeastDist = null;
		Point closestPoint     = null;
		float closestDist      = radius;
		float distAlongTrack   = 0;

		// search all tracks for closest trackpoint
		for (Track trk : getCopyOfTrackList())
		{
			if (trk.isRecording())
				continue;
			if (trk.isHidden())
				continue;

			float summedSegmentDist = 0; // over all segments of this track
			float distGpsToTrkPt; // scalar 
			float distBetweenPoints; // scalar
			float distGpsToProjPt; // scalar
			TrackPoint lastPoint = null;
			Point projPt;


			// search this track's points
			for (TrackPoint currPoint : trk.getPoints())
			{
				if (lastPoint == null)
					distBetweenPoints = 0;
				else
					distBetweenPoints = currPoint.distanceTo(lastPoint);

				// does current track point have shortest distance?
				distGpsToTrkPt = currPoint.distanceTo(gpsLocation);			
                
				if (distGpsToTrkPt <= closestDist)
				{
					trackOfLeastDist = trk;
					closestPoint = currPoint;  // assume for now
					closestDist  = distGpsToTrkPt;
					distAlongTrack = summedSegmentDist + distBetweenPoints;
				}

				// do we have line segment?
				if (lastPoint != null)
				{
					// A perpendicular onto the segment exists only if the angles
					// at the segment ends are neither right nor obtuse.

					float bearingLastToCurr = lastPoint.bearingTo(currPoint);
					float bearingCurrToLast = currPoint.bearingTo(lastPoint);

					double angleA = lastPoint.bearingTo(gpsLocation);
					double angleB = currPoint.bearingTo(gpsLocation);
					double angleNeededOfA = MathUtils.getAngle(bearingLastToCurr, angleA);
					double angleNeededOfB = MathUtils.getAngle(bearingCurrToLast, angleB);
					if (!MathUtils.isRightAngle(angleNeededOfA) && !MathUtils.isRightAngle(angleNeededOfB) && !MathUtils.isObtuseAngle(angleNeededOfA) && !MathUtils.isObtuseAngle(angleNeededOfB))
					{
						// perp point lies between two track points;
						// offset is measured from the current point back toward the last point
						float offset = (float) Math.cos(MathUtils.toRadians(angleNeededOfB)) * distGpsToTrkPt;
						float distAlongSegment = summedSegmentDist + (distBetweenPoints - offset);

						// distance from gpsLocation to perpendicular point
						distGpsToProjPt = (float) Math.abs(Math.sin(MathUtils.toRadians(angleNeededOfB)) * distGpsToTrkPt);
						
						if (distGpsToProjPt < closestDist)
						{
							// compute closest point
							float percentAlongLine = offset / distBetweenPoints;
							float latOffset = (float) (lastPoint.mLatitude - currPoint.mLatitude) * percentAlongLine;
							float lngOffset = percentAlongLine * (float) (lastPoint.mLongitude - currPoint.mLongitude);
							projPt = new Point(currPoint.mLatitude + latOffset, currPoint.mLongitude + lngOffset);

							closestDist    = distGpsToProjPt;
							closestPoint   = projPt;
							trackOfLeastDist = trk;
							distAlongTrack = distAlongSegment;  // from the beginning of the track
						}
					}

					summedSegmentDist += distBetweenPoints;
				} 
				lastPoint = currPoint;
			}
		}

		return (trackOfLeastDist == null || closestPoint == null) ? null : new ClosestTrackPoint(trackOfLeastDist, closestPoint, distAlongTrack);
	}

	  public class ClosestTrackPoint
	  {
		  Track track;
		  Point point;
		  float distanceAlongTrack;
		  
		  public ClosestTrackPoint(Track track, Point point, float distance)
		  {
			  this.track  = track;
			  this.point  = point;
			  this.distanceAlongTrack = distance;
		  }
	  }
	
	/*
	 * Writes the current file if there are unsaved changes and a current file path exists.
	 */
	public class AutoSaveTask extends TimerTask implements GpxFileManager.WriteGpxFileCompletionHandler
	{
		protected GpxFileManager mFileManager;
		protected MapsActivity  mActivity;

		public AutoSaveTask(MapsActivity activity, GpxFileManager fm)
		{
			mActivity = activity; 
			mFileManager = fm;
		}
		
		@Override
		public void run()
		{
			if (!isUnsavedChanges())
			{
				setAutoSaveIsScheduled(false);
				return;
			}

			if (!mFileManager.isCurrentFilepath())
			{
				setAutoSaveIsScheduled(false);
				return;
			}
			
			// Cleared before the copies are taken, so an edit made during the write stays unsaved
			setUnsavedChanges(false);
			mFileManager.writeGPXfile(mActivity, mFileManager.getCurrentFile(), true, true, getCopyOfTrackList(), getCopyOfWaypointList(), this);
		}

		@Override
		public void fileWriteSuccess()
		{
			if (Util.shouldAnnounceAutoSave(mActivity))
				Util.displayToast(mActivity, mActivity.getString(R.string.info_write_gpx_file), false);
			
			setAutoSaveIsScheduled(false);
			mActivity.updateUnsavedChangesIndicator();
		}
		
		@Override
		public void fileWriteFailure(String message)
		{
			setUnsavedChanges(true);
			Util.displayToast(mActivity, message);
			setAutoSaveIsScheduled(false);
		}
	}	    

	public synchronized void scheduleAutoSave(MapsActivity activity, GpxFileManager fileManager)
	{
		if (isAutoSaveScheduled())
		{
			return;
		}
		
		if (!isUnsavedChanges())
		{
			return;
		}

		if (!fileManager.isCurrentFilepath() || !fileManager.isWriteableFile())
		{
			return;
		}
		
		new Timer().schedule(new AutoSaveTask(activity, fileManager), getTimerInterval());
		setAutoSaveIsScheduled(true);
	}

	public long getTimerInterval()
	{
		long intervalMilli = TIMER_INTERVAL;
		if (isRecording())
			intervalMilli = TIMER_INTERVAL_RECORDING;
		
		return intervalMilli;
	}


	public static final long TIMER_INTERVAL = 5000L;
	public static final long TIMER_INTERVAL_RECORDING = 15000L;


	public void clearBenchmarks()
	{
		mBenchmarkTracks = null;
		mBenchmarkWaypoints = null;
		mBenchmarkExists = false;
	}

	public boolean clipboardExists()
	{
		if (mCopiedTracks != null && mCopiedWaypoints != null)
			return true;

		return false; 
	}

	public Track getAveragedTrack()
	{
		return mAveragedTrack;
	}

	/*
	 * This is the data that is copied from the clipboard.  If this data is passed by 
	 *    co reference (pointer) to other objects, changes to the copied data will affect the original.
	 */
	public List<Track> getClipboardTracks()
	{
		return mCopiedTracks;
	}

	/*
	 * This is the data that is copied from the clipboard.  If this data is passed by 
	 *    co reference (pointer) to other objects, changes to the copied data will affect the original.
	 */
	public List<Waypoint> getClipboardWaypoints()
	{
		return mCopiedWaypoints;
	}

	public DataStatus getDataStatus() {
		return mDataStatus;
	}

	public boolean getDoElevationAverage() {
		return mDoElevationAverage;
	}
	
	public boolean getFitTracks()
	{
		return mFitTracks;
	}
	
	public Map<String, Segment> getMapMap() {
		return mMapMap;
	}
	
	public NavInfoRefreshableDialogBuilder.WhereClicked getNavigationTarget() {
		return mNavigationTarget;
	}

	public int getNumNeighborPointsToAverage()
	{
		return mNumNeighborPointsToAverage;
	}

	public Track getRecordingTrack() {
		return mRecordingTrack;
	}

	public Track getReducedTrack()
	{
		return mReducedTrack;
	}

	public int getReductionTolerance()
	{
		return mReductionTolerance;
	}

	public int getSegmentNumberForSegmentsTab() {
		return mSegmentNumberForSegmentsTab;
	}

	public MapsActivity.TABS getTabBeforeFullScreen() {
		return mTabBeforeFullScreen;
	}

	public Track getTrackForRunningAverage() {
		return mTrackForRunningAverage;
	}

	public Track getTrackForSegmentsTab() {
		return mTrackForSegmentsTab;
	}

	public Track getTrackForTracksTab() {
		return mTrackForTracksTab;
	}

	public List<Track> getTrackList() {
		return mTracks;
	}

	public Track getTrackToBeReduced()
	{
		return mTrackToBeReduced;
	}

	public List<Track> getTracksToAverage() {
		return mTracksToAverage;
	}

	public Set<Track> getTracksToDisplay() {
		return mTracksToDisplay;
	}

	protected boolean isAutoSaveScheduled() {
		return mAutoSaveIsScheduled;
	}

	public boolean isBenchmark() {
		return mBenchmarkExists;
	}

	public boolean isDisplayWaypoints() {
		return mDisplayWaypoints;
	}

	/*
	 * Check if a recording track exists.
	 */
	public boolean isRecording() {
		return (mRecordingTrack != null);
	}
	
	public boolean isSelectBySegment() {
		return !mSelectByTrack;
	}

	public boolean isSelectByTrack() {
		return mSelectByTrack;
	}
	

	public boolean isSelectMulti() {
		return mSelectMulti;
	}

	public boolean isUnsavedChanges()
	{
		return mUnsavedChanges;
	}
	
	public void setAskUserToSave(boolean askUserToSave) {
		mAskUserToSave = askUserToSave;
	}
	
	public void setAutoSaveIsScheduled(
			boolean autoSaveIsScheduled) {
		mAutoSaveIsScheduled = autoSaveIsScheduled;
	}

	public void setAveragedTrack(Track track)
	{
		mAveragedTrack = track;
	}

	public void setBenchmarkExists(boolean benchmark_exists) {
		mBenchmarkExists = benchmark_exists;
	}

	public void setDisplayWaypoints(boolean flag) {
		mDisplayWaypoints = flag;
	}

	public void setDoElevationAverage(boolean doElevationAverage) {
		mDoElevationAverage = doElevationAverage;
	}

	public void setFitTracks(boolean flag)
	{
		mFitTracks = flag;
	}
	
	public void setNavigationTarget(NavInfoRefreshableDialogBuilder.WhereClicked target)
	{
		mNavigationTarget = target;
	}

	public void setNumNeighborPointsToAverage(int numNeighborPointsToAverage) {
		mNumNeighborPointsToAverage = numNeighborPointsToAverage;
	}

	public void setRecordingTrack(Track recordingTrack) {
		mRecordingTrack = recordingTrack;
	}

	public void setReducedTrack(Track reducedTrack)
	{
		mReducedTrack = reducedTrack;
	}

	public void setReductionTolerance(int reductionTolerance)
	{
		mReductionTolerance = reductionTolerance;
	}

	public void setSegmentNumberForSegmentsTab(int segmentNumber) {
		mSegmentNumberForSegmentsTab = segmentNumber;
	}

	/*
	 * Select tracks (one or many) by segments.
	 */
	public void setSelectBySegment()
	{
		mSelectByTrack = false;
	}

	/*
	 * Select tracks (one or many) as a whole.
	 */
	public void setSelectByTrack()
	{
		mSelectByTrack = true;
	}

	public void setSelectMulti(boolean multi_select)
	{
		mSelectMulti = multi_select;
	}

	public void setTabBeforeFullScreen(MapsActivity.TABS tab) {
		mTabBeforeFullScreen = tab;
	}
	
	public void setTrackForRunningAverage(Track track) {
		mTrackForRunningAverage = track;
	}
	
	public void setTrackForSegmentsTab(Track track) {
		mTrackForSegmentsTab = track;
	}
	
	public void setTrackForTracksTab(Track track) {
		mTrackForTracksTab = track;
	}
	
	public void setTrackToBeReduced(Track track)
	{
		mTrackToBeReduced = track;
	}

	public void setTrackWasSelected(boolean flag)
	{
		mTrackWasSelected = flag;
	}

	public void setTracksToAverage(List<Track> trackList) {
		mTracksToAverage = trackList;
	}
	
	public void setTracksToDisplay(Set<Track> trackList) {
		mTracksToDisplay = trackList;
	}
	
	public void setUnsavedChanges(boolean dirty)
	{
		mUnsavedChanges = dirty;
	}

	public boolean shouldAskUserToSave() {
		return mAskUserToSave;
	}

	public void stopRecording() {
		mRecordingTrack = null;
	}
	
	public boolean wasTrackSelected()
	{
		return mTrackWasSelected;
	}

}
