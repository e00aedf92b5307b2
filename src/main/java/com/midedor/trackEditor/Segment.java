package com.midedor.trackEditor;

public class Segment {
	
	protected TrackPoint mStartPoint;
	protected TrackPoint mEndPoint;
	protected Track mTrack;
	protected boolean mSelected;
	protected com.google.android.gms.maps.model.Polyline mGraphLine;
	
	public Segment(Track track, TrackPoint startPoint, TrackPoint endPoint) {
		mTrack = track;
		mStartPoint = startPoint;
		mEndPoint = endPoint;
		mSelected = false;
		mGraphLine = null;
	}
	
	public boolean toggleSelected() {
		boolean selected = !mSelected;
		setSelected(selected);
		return selected;
	}
	
	public boolean isGraphed() {
		return getGraphLine() != null;
	}

	public boolean isFirstSegment() {
		return (this == getTrack().getFirstSegment());
	}
	
	public boolean isLastSegment() {
		return (this == getTrack().getLastSegment());
	}
	
	public boolean isTrackTerminus() {
		return (isFirstSegment() || isLastSegment());
	}
	
	public int positionInTrack() {
		return getTrack().getSegmentIndex(this);
	}
	
	// Check if this segment belongs to the same track as a given segment
	public boolean inSameTrack(Segment segment) {
		Track thisTrack = getTrack();
		Track givenTrack;
		
		if (thisTrack == null) return false;
		
		givenTrack = segment.getTrack();
		if (givenTrack == null) return false;
		
		return (getTrack() == segment.getTrack());
	}
	
	// Check if this segment belongs to a different track than a given segment
	public boolean inDifferentTracks(Segment segment) {
		Track thisTrack = getTrack();
		Track givenTrack;
		
		if (thisTrack == null) return false;
		
		givenTrack = segment.getTrack();
		if (givenTrack == null) return false;
		
		return (getTrack() != segment.getTrack());
	}
	
	// Distance from start to end
	public float length() {
		return getStartPoint().distanceTo(getEndPoint());
	}
	
	// Bearing from start to end
	public float bearing() {
		return getStartPoint().bearingTo(getEndPoint());
	}
	
	// Reverse bearing
	public float reverseBearing() {
		return getEndPoint().bearingTo(getStartPoint());
	}
	
	// Check whether the end point of this segment is closer to the given point than the start point
	public boolean endIsCloserTo(Point point) {
		
		float distanceFromStart = distanceFromStart(point);
		float distanceFromEnd = distanceFromEnd(point);
		
		return distanceFromEnd < distanceFromStart;
	}
	
	public float distanceFromStart(Point point) {
		return getStartPoint().distanceTo(point);
	}
	
	public float distanceFromEnd(Point point) {
		return getEndPoint().distanceTo(point);
	}
	
	// Check whether this segment is adjacent to another segment on the same track
	public boolean adjacentTo(Segment segment) {
		if (!inSameTrack(segment)) return false;
		
		int thisPosition = this.positionInTrack();
		int thatPosition = segment.positionInTrack();
		
		if (thisPosition == -1) return false;
		if (thatPosition == -1) return false;
		
		return (thatPosition == (thisPosition - 1) || (thatPosition == (thisPosition + 1)));
	}
	
	// Find a common point between two segments.
	// If the segments are connected, one of the common points of the segments will be returned.
	// If the segments are not connected, null is returned
	public TrackPoint findCommonPointWith(Segment segment) {
		TrackPoint thisStart = getStartPoint();
		TrackPoint thisEnd = getEndPoint();
		TrackPoint thatStart = segment.getStartPoint();
		TrackPoint thatEnd = segment.getEndPoint();
		
		if (thisStart.equals(thatStart)) return thisStart;
		if (thisStart.equals(thatEnd)) return thisStart;
		if (thisEnd.equals(thatStart)) return thisEnd;
		if (thisEnd.equals(thatEnd)) return thisEnd;
		
		return null;
	}

	// Check whether the given segment crosses this one. The segments must be in different tracks
	// and must not share an end point.
	public boolean crosses(Segment segment) {
		if (!inDifferentTracks(segment)) return false;
		// Compute the bearing angle between the starting point of this segment and each of the end points of the given segment
		
		TrackPoint thisStart = getStartPoint();
		TrackPoint thisEnd = getEndPoint();
		TrackPoint thatStart = segment.getStartPoint();
		TrackPoint thatEnd = segment.getEndPoint();
		
		if (thisStart.equals(thatStart)) return false;
		if (thisStart.equals(thatEnd)) return false;
		if (thisEnd.equals(thatStart)) return false;
		if (thisEnd.equals(thatEnd)) return false;
		
		if (!verifyCrossAngles(thisStart, bearing(), thatStart, thatEnd)) return false;
		if (!verifyCrossAngles(thisEnd, reverseBearing(), thatStart, thatEnd)) return false;
		
		return true;
	}
	
	private boolean verifyCrossAngles(TrackPoint referencePoint, float bearing, TrackPoint pointA, TrackPoint pointB) {
		float bearingA = referencePoint.bearingTo(pointA);
		float bearingB = referencePoint.bearingTo(pointB);
		
		float relativeBearingA = MathUtils.normalizeBearingSigned(bearingA - bearing);
		float relativeBearingB = MathUtils.normalizeBearingSigned(bearingB - bearing);
		
		if ((Math.signum(relativeBearingA) * Math.signum(relativeBearingB)) != -1.0) {
			return false;
		}
		
		if ((Math.abs(relativeBearingA) + Math.abs(relativeBearingB)) >= MathUtils.STRAIGHT_ANGLE) {
			return false;
		}
		
		return true;
	}

	
	// This calculates the point of intersection of the two lines defined by the segments being tested.
	public TrackPoint intersectionWith(Segment segment) {
		
		float thisLength = this.length();
		float thisBearing = this.bearing();
		float thatBearing = segment.bearing();
		float bearingDifference = MathUtils.normalizeBearingSigned(thatBearing - thisBearing);
		float absBearingDifference = Math.abs(bearingDifference);
		
		// The intersection point and the given segment's start point are two vertices of a triangle.
		// We know the length of side opposite the intersection point.
		// We also know the two angles around the given segment's start point.
		// Therefore we can calculate the length of side opposite the given segment's start point,
		// then we can calculate the distance of the intersection point from this segment's first point
		
		float distanceThisStartToThatStart = this.getStartPoint().distanceTo(segment.getStartPoint());
		float thisStartThatBearing = getStartPoint().bearingTo(segment.getStartPoint());
		float relativeAngle = Math.abs(MathUtils.normalizeBearingSigned(thisStartThatBearing - thatBearing));
		double numerator = distanceThisStartToThatStart * Math.sin(Math.toRadians(relativeAngle));
		double denominator = Math.sin(Math.toRadians(absBearingDifference));
		float distanceThisStartToIntersection = (float) (numerator / denominator);
		float proportion = distanceThisStartToIntersection / thisLength;
		return getPointAtGivenProportion(proportion);
	}
	
	// Get the TrackPoint that would occur at a given proportion of the way between the segment's start point and
	// end point in both latitude and longitude
	public TrackPoint getPointAtGivenProportion(float proportion) {
		float lat;
		float lng;
		
		lat = (float) (getStartPoint().getLatitude() + (proportion * (getEndPoint().getLatitude() - getStartPoint().getLatitude())));
		lng = (float) (getStartPoint().getLongitude() + (proportion * (getEndPoint().getLongitude() - getStartPoint().getLongitude())));
		
		return new TrackPoint(lat, lng);
	}

	boolean verifyTpossible(Segment segment) {
		return findTjunction(segment) != null;
	}

	public TrackPoint findTjunction(Segment segment) {
		float segmentLength = segment.length();
		TrackPoint referencePoint;
		float bearing;
		
		if (isFirstSegment()) {
			referencePoint = getStartPoint();
			bearing = reverseBearing();
		} else {
			referencePoint = getEndPoint();
			bearing = bearing();
		}
		
		float orthogonalBearing = MathUtils.normalizeBearingUnsigned(segment.bearing() + MathUtils.RIGHT_ANGLE);
		float bearingDiff = Math.abs(MathUtils.normalizeBearingSigned(orthogonalBearing - bearing));
		if (MathUtils.isObtuseAngle(bearingDiff)) {
			orthogonalBearing = MathUtils.normalizeBearingUnsigned(orthogonalBearing + MathUtils.STRAIGHT_ANGLE);
		}
		
		TrackPoint otherSegmentStart = segment.getStartPoint();
		float referencePointToOtherSegmentStartBearing = referencePoint.bearingTo(otherSegmentStart);
		float referencePointToOtherSegmentStartDistance = referencePoint.distanceTo(otherSegmentStart);
		float referencePointToOtherSegmentEndBearing = referencePoint.bearingTo(segment.getEndPoint());
		
		float bearingRelativeToOrthogonal = MathUtils.normalizeBearingSigned(referencePointToOtherSegmentStartBearing - orthogonalBearing);
		float product = Math.signum(bearingRelativeToOrthogonal) * Math.signum(MathUtils.normalizeBearingSigned(referencePointToOtherSegmentEndBearing - orthogonalBearing));
		if (product != -1.0) return null;
		
		// We know the angle between these two vectors, and we know that they are orthogonal.
		// The length of the hypotenuse is the referencePointStart to otherSegmentStart distance.
		float distBetweenReferencePointAndTPoint = referencePointToOtherSegmentStartDistance * (float) Math.sin(Math.toRadians(Math.abs(bearingRelativeToOrthogonal)));
		if ((distBetweenReferencePointAndTPoint <= 0) || (distBetweenReferencePointAndTPoint >= segmentLength)) return null;
		
		float proportion = distBetweenReferencePointAndTPoint / segmentLength;
		return segment.getPointAtGivenProportion(proportion);
	}

	public TrackPoint getEndPoint() {
		return mEndPoint;
	}
	
	public com.google.android.gms.maps.model.Polyline getGraphLine() {
		return mGraphLine;
	}
	
	public TrackPoint getStartPoint() {
		return mStartPoint;
	}
	
	public Track getTrack() {
		return mTrack;
	}
	
	public boolean isSelected() {
		return mSelected;
	}

	public void setGraphLine(com.google.android.gms.maps.model.Polyline graphLine) {
		mGraphLine = graphLine;
	}
	
	public void setSelected(boolean isSelected) {
		mSelected = isSelected;
	}
	
	public void setTrack(Track track) {
		mTrack = track;
	}
}
