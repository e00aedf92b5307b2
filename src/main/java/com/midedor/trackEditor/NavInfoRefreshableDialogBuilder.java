/*
 * Builds a self-refreshing navigation dialog that renders an HTML summary into a WebView. The
 * summary covers the selected waypoint, track segment or clicked coordinates, the current GPS fix,
 * recording progress, the closest waypoint and track within the configured proximity limits, and
 * the map scale. The constructor stores the target and the map scale and registers the target with
 * DataManager as the navigation target; onCloseDialog clears it again. Each refresh rebuilds the
 * HTML through getNavigationInfo. Two static fields carry the previous closest waypoint and track
 * from one refresh to the next so that a newly closest item is shown in red.
 */
package com.midedor.trackEditor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

public class NavInfoRefreshableDialogBuilder extends RefreshableDialogBuilder
{
	/**
	 * Holds what the dialog was opened for; the getters below tolerate it being null and then
	 * report no waypoint, segment or location.
	 */
	protected WhereClicked mTarget;
	/**
	 * Set only at construction and when the dialog reappears after being hidden, not on every
	 * refresh, so the scale line shows the map as it was at those moments.
	 */
	protected MapScale mMapScale;
	
	/**
	 * Static, so every instance shares it; getNavigationInfo compares against it by reference to
	 * decide whether the closest item is new.
	 */
	protected static Waypoint sPreviousClosestWaypoint;
	protected static Track sPreviousClosestTrack;
	
	
	public NavInfoRefreshableDialogBuilder(Activity activity, WhereClicked target)
	{
		super(activity);
		
		setTarget(target);
		setMapScale(getCurrentMapScale());
		
		// Publishes the target to the data manager for as long as the dialog lives; onCloseDialog
		// resets it to null.
		getDataManager().setNavigationTarget(target);
	}

	public MapScale getCurrentMapScale()
	{
		return getMapsActivity().makeMapScale();
	}
	
	/**
	 * Each constructor fills exactly one kind of target, leaving the other fields null or false,
	 * so at most one of the three getters returns a non-null value.
	 */
	static public class WhereClicked
	{
		protected Waypoint mWaypointClickedOn;
		protected Segment mSegmentClickedOn;
		
		boolean mHaveCoordinates = false;
		double mLatitude;
		double mLongitude;
		
		public Segment getSegment()
		{
			return mSegmentClickedOn;
		}

		public Waypoint getWaypoint()
		{
			return mWaypointClickedOn;
		}

		/**
		 * Builds a new Point on each call, but only for the coordinate constructor; the segment
		 * and waypoint constructors leave mHaveCoordinates false, so they get null.
		 */
		public Point getLocation()
		{
			if (mHaveCoordinates)
				return new Point(mLatitude, mLongitude);
			else
				return null;
		}

		public WhereClicked(Segment segment)
		{
			mSegmentClickedOn = segment;
		}

		public WhereClicked(Waypoint waypoint)
		{
			mWaypointClickedOn = waypoint;
		}

		public WhereClicked(double dLatitude, double dLongitude)
		{
			mHaveCoordinates = true;
			mLatitude = dLatitude;
			mLongitude = dLongitude;
		}
	}
	
	/**
	 * Null-safe delegation to the target, shared in form with getSegment and getLocation.
	 */
	public Waypoint getWaypoint()
	{
		if (getTarget() == null)
			return null;
		else
			return getTarget().getWaypoint();
	}

	public Segment getSegment()
	{
		if (getTarget() == null)
			return null;
		else
			return getTarget().getSegment();
	}
	
	public Point getLocation()
	{
		if (getTarget() == null)
			return null;
		else
			return getTarget().getLocation();
	}
	
	@Override
	public AlertDialog show()
	{
		// Clearing the remembered items means the first refresh after showing highlights whatever
		// is closest at that moment.
		sPreviousClosestWaypoint = null;
		sPreviousClosestTrack = null;
		
		// The buttons are looked up only after super.show() has built the dialog's content.
		final AlertDialog alertDialog = super.show();
		
		View v = alertDialog.findViewById(R.id.button_navinfo_settings);
		// Both buttons are optional in the layout; a missing one is simply left without a
		// listener.
		if (v != null)
		{
			v.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						showNavinfoSettingsDialog();
					}
				});
		}
		
		v = alertDialog.findViewById(R.id.button_navinfo_fullscreen);
		if (v != null)
		{
			v.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The listener captures the final alertDialog so the fullscreen button can
						// hide this very dialog.
						hideNavinfo(alertDialog);
					}
				});
		}
		
		return alertDialog;
	}
	
	@Override
	public void onCloseDialog()
	{
		super.onCloseDialog();
		// The data manager is null-checked before the navigation target is cleared.
		DataManager dm = getDataManager();
		if (dm != null)
			dm.setNavigationTarget(null);
	}

	@Override
	public void refresh(AlertDialog alertDialog)
	{
		super.refresh(alertDialog);
		
		displayNavInfo(alertDialog);
	}

	public void displayNavInfo(AlertDialog alertDialog)
	{
		// Does nothing if the layout has no navinfo_content view or if that view is not a WebView.
		View dataView = alertDialog.findViewById(R.id.navinfo_content);
		if (dataView == null)
			return;
		
		if (dataView instanceof WebView)
		{
			String data = getNavigationInfo();
			// Encodes the HTML as base64 and passes "base64" as the encoding, so loadData does not
			// treat characters such as '#' or '%' in the text as URL syntax.
			byte[] dataBytes = data.getBytes();
			
			String encodedData = Base64.encodeToString(dataBytes, Base64.NO_PADDING);
			
			((WebView)dataView).loadData(encodedData, "text/html", "base64");
		}
	}
	
	public GpsManager getGpsManager()
	{
		return getMapsActivity().getGpsManager();
	}
	
	public DataManager getDataManager()
	{
		return getMapsActivity().getDataManager();
	}
	
	/**
	 * Builds HTML in blocks separated by <HR>: the selected target, the current fix, recording
	 * progress (only while recording), nearby items (only with a fix) and finally the map scale.
	 */
	public String getNavigationInfo()
	{
		Context context = getContext();
		
		String labelUnavailable = context.getString(R.string.navinfo_unavailable);

		Location currentLocation = null;
		// Without a GPS manager or a last fix, currentLocation stays null and every fix-dependent
		// value falls back to the unavailable label.
		if (getGpsManager() != null)
			currentLocation = getGpsManager().getLastLocation();
	    boolean haveLastLocation = (currentLocation != null);
	    
        Waypoint selectedWaypoint = getWaypoint();
        Segment selectedSegment = getSegment();
        Point location = getLocation();
        
        StringBuilder result = new StringBuilder();

        if (selectedWaypoint != null)
        {
        	result.append(context.getString(R.string.navinfo_label_selected_waypoint));
        	result.append(": ");
        	// identifyWaypoint shows the waypoint name, or a no-name label, followed by its
        	// distance and bearing from the current fix.
        	result.append(identifyWaypoint(context, selectedWaypoint, currentLocation));
        	result.append("<BR>");
        }
        
        if (selectedSegment != null)
        {
        	result.append(context.getString(R.string.navinfo_label_selected_track));
        	result.append(": ");
        	// The segment is described by its track's name and the distance to the segment's
        	// midpoint.
        	result.append(identifyTrackSegment(context, selectedSegment.getTrack(), selectedSegment, currentLocation));
        	result.append("<BR>");
        }

        if (location != null)
        {
        	result.append(context.getString(R.string.navinfo_label_clicked_coordinates));
        	result.append("<BR>");
        	// The clicked coordinates are cast to float, which prints fewer digits than the double
        	// values of the current fix further down.
        	result.append((float) location.getLatitude());
        	result.append(", ");
        	result.append((float) location.getLongitude());
        	result.append(": ");
        	result.append(MathUtils.distanceAndBearing(context, currentLocation, location));
        	result.append("<BR>");
        }

        // The separator is written only if at least one target block above was output.
        if (selectedWaypoint != null ||
        	selectedSegment != null ||
        	location != null)
        	result.append("<HR>");
        
        if (haveLastLocation)
        {	
	        result.append(context.getString(R.string.navinfo_label_location));
	        result.append(": ");
	        result.append(currentLocation.getLatitude());
	        result.append(", ");
	        result.append(currentLocation.getLongitude());
	        result.append("<BR>");
	        
	        result.append(context.getString(R.string.navinfo_label_accuracy));
	        result.append(": ");
	        result.append((currentLocation != null && currentLocation.hasAccuracy() ?
	        	MathUtils.formatDistance(context, currentLocation.getAccuracy(), true) : labelUnavailable));
	        result.append("<BR>");
	
	        result.append(context.getString(R.string.navinfo_label_elevation));
	        result.append(": ");
	        result.append((haveLastLocation && currentLocation.hasAltitude() ?
	        	MathUtils.formatElevation(context, (float)currentLocation.getAltitude(), true) : labelUnavailable));
	        result.append("<BR>");
        }
        else
        {
	        result.append(context.getString(R.string.navinfo_label_location));
	        result.append(": ");
	        result.append(labelUnavailable);
	        result.append("<BR>");
        }
        
		// The recording block needs both the recording flag and a recording track; if either is
		// missing, the whole block is left out.
		boolean recording = getDataManager().isRecording();
		Track recordingTrack = getDataManager().getRecordingTrack();
        if (recording && recordingTrack != null)
        {
        	result.append("<HR>");
        	
        	result.append(context.getString(R.string.navinfo_label_recording_distance));
        	result.append(": ");
        	result.append(MathUtils.formatDistance(context, recordingTrack.totalLength(), true));
        	result.append("<BR>");
        	
        	// A null duration is shown as the unavailable label rather than being left out.
        	String elapsedTime = recordingTrack.getDurationInfo();
        	
        	result.append(context.getString(R.string.navinfo_label_recording_duration));
        	result.append(": ");
        	result.append((elapsedTime == null ? labelUnavailable : elapsedTime));
        	result.append("<BR>");
        }

        // Nearby items are searched only when there is a fix, because both searches are measured
        // from it.
        if (haveLastLocation)
        {
			int waypointNearbyLimit = Util.getWaypointProximityLimit(context);
			// The limit comes from the settings that showNavinfoSettingsDialog saves; a null
			// result is printed as the unavailable label.
			Waypoint closestWaypoint =
				getDataManager().findClosestWaypoint(currentLocation, waypointNearbyLimit);
			
			boolean isNewWaypointSelection = false;
			// Compares by reference. For example, refresh 1 finds A with nothing remembered, so A
			// is red. Refresh 2 finds A again, so A is plain. Refresh 3 finds B, so B is red. If a
			// refresh finds nothing, null is remembered, and A turns red again when it reappears.
			if (closestWaypoint != null && (sPreviousClosestWaypoint == null ||
				closestWaypoint != sPreviousClosestWaypoint))
				isNewWaypointSelection = true;
			
			String closestWaypointName = (closestWaypoint == null ?
				labelUnavailable : closestWaypoint.getName());
			
			if (closestWaypoint != null && isNewWaypointSelection)
				closestWaypointName = "<FONT COLOR='RED'>" + closestWaypointName + "</FONT>";
			
			String closestWaypointLabel =
				context.getString(R.string.navinfo_label_closest_waypoint) +
				": " +
				(closestWaypoint == null ?
					labelUnavailable :
					closestWaypointName + " : " + MathUtils.distanceAndBearing(context, currentLocation, closestWaypoint));
			
			// Updated only after the comparison so that the next refresh compares against this
			// result.
			sPreviousClosestWaypoint = closestWaypoint;
			
			int trackNearbyLimit = Util.getTrackProximityLimit(context);
			DataManager.ClosestTrackPoint closestTrackPoint =
				getDataManager().findClosestTrackPoint(currentLocation, trackNearbyLimit);
			// The track comes from the closest-point result, so both are null when no track lies
			// within the limit.
			Track closestTrack = (closestTrackPoint == null ?
				null : closestTrackPoint.track);
			
			boolean isNewTrackSelection = false;
			if (closestTrack != null && (sPreviousClosestTrack == null ||
				closestTrack != sPreviousClosestTrack))
				isNewTrackSelection = true;
			
			String closestTrackName = (closestTrack == null ?
				labelUnavailable : closestTrack.getName());
			
			if (closestTrack != null && isNewTrackSelection)
				closestTrackName = "<FONT COLOR='RED'>" + closestTrackName + "</FONT>";
			
			String closestTrackLabel =
				context.getString(R.string.navinfo_label_closest_track) +
				": " +
				(closestTrackPoint == null ?
					labelUnavailable :
					closestTrackName +
						" : " +
						MathUtils.distanceAndBearing(
						context,
						currentLocation,
						closestTrackPoint.point));
			
			String distanceInfo = "";
			if (closestTrackPoint != null)
			{
				// The distance to the start is the distance along the track to the closest point,
				// and the distance to the end is the track length minus that. For example, a 5000
				// m track with its closest point 1200 m along gives 1200 m to the start and 3800 m
				// to the end.
				float closestTrackLength = closestTrack.totalLength();
				float distanceToClosestPoint = closestTrackPoint.distanceAlongTrack;
				
				Point reference = closestTrackPoint.point;
				// The bearings are taken from the closest track point, not from the current fix,
				// and point straight at the track's first and last points. The distances, by
				// contrast, are measured along the track.
				float bearingToTrackStart = reference.bearingTo(closestTrack.getFirstPoint());
				float bearingToTrackEnd = reference.bearingTo(closestTrack.getLastPoint());
				
				String distanceToStart =
					context.getString(R.string.navinfo_label_distance_to_track_start) +
					" (" + 
					Util.describeBearing(bearingToTrackStart, true, context) +
					"): " +
					MathUtils.formatDistance(
						context,
						distanceToClosestPoint,
						true);
				String distanceToEnd =
					context.getString(R.string.navinfo_label_distance_to_track_end) +
					" (" +
					Util.describeBearing(bearingToTrackEnd, true, context) +
					"): " +
					MathUtils.formatDistance(
						context,
						closestTrackLength - distanceToClosestPoint,
						true);

				distanceInfo =
						distanceToStart + "<BR>" +
						distanceToEnd + "<BR>";
			}
			
			// Remembered after the labels are built, matching the waypoint handling above.
			sPreviousClosestTrack = closestTrack;
	
	        result.append("<HR>");
			result.append(closestWaypointLabel).append("<BR>");
			result.append(closestTrackLabel).append("<BR>");
			
			// distanceInfo stays empty when no track point was found, so this guard and the empty
			// default agree.
			if (closestTrackPoint != null)
				result.append(distanceInfo);
        }
        
        result.append("<HR>");
        // The scale line is always written last, even without a fix.
        result.append(makeScaleDescription(getActivity(), getMapScale()));
        
        return result.toString();
	}
	
	/**
	 * Formats the height, then the width, of the stored MapScale as distances; the two HTML
	 * character references come before them and mark which value is which.
	 */
	public String makeScaleDescription(Context context, MapScale mapScale)
	{
		StringBuilder result = new StringBuilder();
		
		result.append(context.getString(R.string.navinfo_label_scale));
		result.append(" &#x2195 ");
		result.append(MathUtils.formatDistance(context, mapScale.getHeight(), true));
		result.append(" &#x2194 ");
		result.append(MathUtils.formatDistance(context, mapScale.getWidth(), true));
		
		return result.toString();
	}


	public String identifyWaypoint(
		Context context,
		Waypoint waypoint,
		Location currentLocation)
	{
		String waypointName = waypoint.getName();
		// Null and empty names are both replaced by the no-name label.
		if (waypointName == null || waypointName.length() == 0)
			waypointName = context.getString(R.string.identify_waypoint_no_name);
		
		String labelUnavailable = context.getString(R.string.navinfo_unavailable);
		
		StringBuilder messageBuilder = new StringBuilder();
		
		messageBuilder.append(waypointName);
		messageBuilder.append(" : ");
		messageBuilder.append(currentLocation == null ?
			labelUnavailable :
			MathUtils.distanceAndBearing(context, currentLocation, waypoint));
		
		return messageBuilder.toString();
	}
	
	public String identifyTrackSegment(Context context, Track track, Segment segment, Location currentLocation)
	{
		// A segment with no track yields an empty string, so the caller still prints the label and
		// ": " with nothing after them.
		if (track == null)
			return "";

		String trackName = track.getName();
		if (trackName == null || trackName.length() == 0)
			trackName = context.getString(R.string.identify_track_no_name);

		String labelUnavailable = context.getString(R.string.navinfo_unavailable);
		
		StringBuilder messageBuilder = new StringBuilder();

		// Distance is measured to the middle of the segment
		Point startPoint = segment.getStartPoint();
		Point endPoint = segment.getEndPoint();
		// The midpoint is the plain average of the two latitudes and of the two longitudes. For
		// example, (10, 20) and (10.2, 20.4) give (10.1, 20.2).
		double pointLat = (startPoint.getLatitude() + endPoint.getLatitude()) / 2;
		double pointLon = (startPoint.getLongitude() + endPoint.getLongitude()) / 2;
		Point segmentMiddle = new Point(pointLat, pointLon);
		
		messageBuilder.append(trackName);
		messageBuilder.append(" : ");
		messageBuilder.append(currentLocation == null ?
			labelUnavailable :
			MathUtils.distanceAndBearing(context, currentLocation, segmentMiddle));
		
		return messageBuilder.toString();
	}

	@Override
	public void setHoldRefreshButtonToRefresh(AlertDialog alertDialog)
	{
		// In this state the title uses the navinfoTitleHold colour and the bottom button row is
		// shown; setHoldRefreshButtonToHold below does the opposite.
		super.setHoldRefreshButtonToRefresh(alertDialog);
		
		alertDialog.setTitle(getDialogTitle(true));
		
		View view = alertDialog.findViewById(R.id.navinfo_bottom_button_row);
		if (view != null)
			view.setVisibility(View.VISIBLE);
	}

	@Override
	public void setHoldRefreshButtonToHold(AlertDialog alertDialog, Timer timer)
	{
		super.setHoldRefreshButtonToHold(alertDialog, timer);
		alertDialog.setTitle(getDialogTitle(false));

		View view = alertDialog.findViewById(R.id.navinfo_bottom_button_row);
		if (view != null)
			view.setVisibility(View.GONE);
	}

	/**
	 * Colours the whole title string with a single span covering index 0 to its length.
	 */
	public SpannableString getDialogTitle(boolean isOnHold)
	{
		SpannableString result = new SpannableString(getContext().getString(
			R.string.title_navinfo_dlg));

		ForegroundColorSpan colorSpan = null;
		if (isOnHold)
			colorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.navinfoTitleHold));
		else
			colorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.navinfoTitleRefresh));

		result.setSpan(colorSpan, 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return result;
	}

	/**
	 * Opens a modal editor for the refresh time, the hide time, the two proximity limits and the
	 * display-current-location flag, with fields pre-filled from the stored settings.
	 */
	public void showNavinfoSettingsDialog()
	{
		AlertDialog.Builder settingsDialogBuilder = new AlertDialog.Builder(getActivity());
		
		settingsDialogBuilder.setTitle(R.string.title_navinfo_settings_dlg);
		settingsDialogBuilder.setView(R.layout.dialog_navinfo_settings);
		
		// With cancelable off, back and outside touches do not close the dialog; only Cancel or a
		// successful OK does.
		settingsDialogBuilder.setCancelable(false);
		
		settingsDialogBuilder.setNegativeButton(android.R.string.cancel, null);
		settingsDialogBuilder.setPositiveButton(android.R.string.ok, null);

		final AlertDialog dialog = settingsDialogBuilder.create();

		// The OK listener is installed on the button itself once the dialog is shown. This
		// replaces the default behaviour that closes the dialog on click, so invalid input keeps
		// it open, and dismiss() is called explicitly only when every field has passed.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				 Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				 
				 if (btn == null)
					 return;
				 
				btn.setOnClickListener(new View.OnClickListener()
					{
						
						public void onClick(View v)
						{
							// Fields are checked and saved one at a time. For example, with
							// refresh time "5" and hide time "0", the refresh time is already
							// stored when the hide-time error appears, and the fields after it
							// stay untouched.
							View refreshTime = dialog.findViewById(R.id.navinfosettings_refreshTime);
							if (refreshTime != null && refreshTime instanceof EditText)
							{
								String valueText = ((EditText)refreshTime).getText().toString();
								try
								{
									// The number is parsed only to validate it; the original text
									// is what gets stored. Empty or non-numeric text throws, and
									// the exception is caught below.
									int refreshSeconds = Integer.parseInt(valueText);
									if (refreshSeconds <= 0)
									{
										Util.displayError(dialog.getContext(), R.string.error_navinfo_refresh_time);
										return;
									}
								}
								catch (Exception e)
								{
									Util.displayError(dialog.getContext(), R.string.error_navinfo_refresh_time);
									return;
								}
								
								Util.setNavinfoRefreshTime(getContext(), valueText);
							}
							
							View hideTime = dialog.findViewById(R.id.navinfosettings_hideTime);
							if (hideTime != null && hideTime instanceof EditText)
							{
								String valueText = ((EditText)hideTime).getText().toString();
								try
								{
									int hideSeconds = Integer.parseInt(valueText);
									if (hideSeconds <= 0)
									{
										Util.displayError(dialog.getContext(), R.string.error_navinfo_hide_time);
										return;
									}
								}
								catch (Exception e)
								{
									Util.displayError(dialog.getContext(), R.string.error_navinfo_hide_time);
									return;
								}
								
								Util.setNavinfoHideTime(getContext(), valueText);
							}

							// Both proximity limits share the same error message.
							View waypointNear = dialog.findViewById(R.id.navinfosettings_waypointProximity);
							if (waypointNear != null && waypointNear instanceof EditText)
							{
								String valueText = ((EditText)waypointNear).getText().toString();
								try
								{
									int waypointDistance = Integer.parseInt(valueText);
									if (waypointDistance <= 0)
									{
										Util.displayError(dialog.getContext(), R.string.error_navinfo_distance);
										return;
									}
								}
								catch (Exception e)
								{
									Util.displayError(dialog.getContext(), R.string.error_navinfo_distance);
									return;
								}
								
								Util.setWaypointProximityLimit(getContext(), valueText);
							}

							View trackNear = dialog.findViewById(R.id.navinfosettings_trackProximity);
							if (trackNear != null && trackNear instanceof EditText)
							{
								String valueText = ((EditText)trackNear).getText().toString();
								try
								{
									int trackDistance = Integer.parseInt(valueText);
									if (trackDistance <= 0)
									{
										Util.displayError(dialog.getContext(), R.string.error_navinfo_distance);
										return;
									}
								}
								catch (Exception e)
								{
									Util.displayError(dialog.getContext(), R.string.error_navinfo_distance);
									return;
								}
								
								Util.setTrackProximityLimit(getContext(), valueText);
							}

							View displayCurrentLocation = dialog.findViewById(R.id.navinfosettings_displayCurrentLocation);
							if (displayCurrentLocation != null && displayCurrentLocation instanceof CheckBox)
							{
								boolean isChecked = ((CheckBox)displayCurrentLocation).isChecked();
								
								Util.setDisplayCurrentLocationFullScreen(getContext(), isChecked);
								
								// Tells the maps activity about the change only after the new flag
								// has been saved.
								getMapsActivity().navInfoDisplayLocationSettingChanged();
							}
							
							dialog.dismiss();
						}
					});
			}
		});
		
		// The fields are filled after show(), once the dialog's views exist.
		dialog.show();
		
		View displayCurrentLocation = dialog.findViewById(R.id.navinfosettings_displayCurrentLocation);
		if (displayCurrentLocation != null && displayCurrentLocation instanceof CheckBox)
			((CheckBox)displayCurrentLocation).setChecked(Util.shouldDisplayLocationOnMap(getContext(), true));
		
		View refreshTime = dialog.findViewById(R.id.navinfosettings_refreshTime);
		if (refreshTime != null && refreshTime instanceof EditText)
			((EditText)refreshTime).setText(Integer.toString(Util.getNavInfoRefreshTime(getContext())));
		
		View hideTime = dialog.findViewById(R.id.navinfosettings_hideTime);
		if (hideTime != null && hideTime instanceof EditText)
			((EditText)hideTime).setText(Integer.toString(Util.getNavInfoHideTime(getContext())));
		
		View waypointNear = dialog.findViewById(R.id.navinfosettings_waypointProximity);
		if (waypointNear != null && waypointNear instanceof EditText)
			((EditText)waypointNear).setText(Integer.toString(Util.getWaypointProximityLimit(getContext())));

		View trackNear = dialog.findViewById(R.id.navinfosettings_trackProximity);
		if (trackNear != null && trackNear instanceof EditText)
			((EditText)trackNear).setText(Integer.toString(Util.getTrackProximityLimit(getContext())));
	}
	
	/**
	 * hide() rather than dismiss() keeps the dialog and its state, so the timer can show the same
	 * instance again. For example, a hide time of 10 gives a delay of 10000 ms.
	 */
	public void hideNavinfo(AlertDialog alertDialog)
	{
		alertDialog.hide();
		
		int hideDurationMs = Util.getNavInfoHideTime(getContext()) * 1000;
		Timer t = new Timer();
		TimerTask reenableTask = new HideNavinfoTimerTask(alertDialog);
		
		t.schedule(reenableTask, hideDurationMs);
	}
	
	/**
	 * An inner class so it can reach getActivity(). Timer runs it on a background thread, which is
	 * why it only posts work to the UI thread.
	 */
	public class HideNavinfoTimerTask extends TimerTask
	{
		protected AlertDialog mDialog;
		
		public HideNavinfoTimerTask(AlertDialog dialog)
		{
			mDialog = dialog;
		}
		
		@Override
		public void run()
		{
			getActivity().runOnUiThread(new ShowDialogRunnable(mDialog));
		}
	}

	public class ShowDialogRunnable implements Runnable
	{
		AlertDialog mDialog;
		
		public ShowDialogRunnable(AlertDialog dialog)
		{
			mDialog = dialog;
		}
		
		@Override
		public void run()
		{
			// The map scale is captured again because the map may have changed while the dialog
			// was hidden.
			setMapScale(getCurrentMapScale());
			
			mDialog.show();
		}
	}

	public MapScale getMapScale()
	{
		return mMapScale;
	}

	public WhereClicked getTarget()
	{
		return mTarget;
	}

	/**
	 * Called by the constructor and by ShowDialogRunnable; no other code shown here changes the
	 * scale.
	 */
	public void setMapScale(MapScale mapScale)
	{
		mMapScale = mapScale;
	}

	public void setTarget(WhereClicked target)
	{
		mTarget = target;
	}
}
