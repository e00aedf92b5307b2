/*
 * Shows the preference screen from R.xml.preferences under an extra header layout and forwards
 * preference changes to the hosting MapsActivity. onStart fills numeric summaries and refreshes
 * the map; onResume attaches a positive-integer validator to six numeric preferences and registers
 * the fragment for shared-preference changes, which onStop removes. onSharedPreferenceChanged maps
 * each changed key to an activity action: resetting GPS update parameters, switching location
 * display, changing the map type, or moving and creating the root folder. Every activity call goes
 * through a cast of getActivity() to MapsActivity, so the fragment must be hosted by one.
 */
package com.midedor.trackEditor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// The superclass view holds the preference list; it is wrapped rather than returned
		// directly.
		View listView = super.onCreateView (inflater, container, savedInstanceState);

		// Inflated with attachToRoot false because it is added to the vertical layout below
		// instead of to container.
		View contentView = inflater.inflate(R.layout.fragment_settings_outer, container, false);
		LinearLayout mainView = new LinearLayout(getActivity());
		mainView.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mainView.setLayoutParams(params);
		// Header is added first so it sits above the preference list.
		mainView.addView(contentView);
	    mainView.addView(listView);

	    return mainView;
    }
	

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start so the summaries, map and unsaved-changes indicator reflect the
		// current settings.
		showTextValues();
		redrawMap();
		getMapsActivity().updateUnsavedChangesIndicator();
	}
	
	public void showTextValues() {
		PreferenceScreen prefScreen = getPreferenceScreen();
		Activity activity = getActivity();
		Resources res = activity.getResources();
	    Preference pref;
	    
		pref = prefScreen.findPreference(res.getString(R.string.pref_key_gps_min_distance));
		if (pref != null) {
			// The summary shows the value as Util reads it, as an integer, not the raw stored
			// text.
			String s = Integer.toString(Util.retrieveGpsMinimumDistance(activity));
			pref.setSummary(s);
		}
		
		pref = prefScreen.findPreference(res.getString(R.string.pref_key_gps_min_interval));
		if (pref != null) {
			String s = Integer.toString(Util.retrieveGpsMinimumIntervalInSeconds(activity));
			pref.setSummary(s);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		PreferenceScreen prefScreen = getPreferenceScreen();

		Preference pref;
	    
		pref = prefScreen.findPreference(getActivity().getString(R.string.pref_key_gps_min_distance));
		if (pref != null) {
			// Each preference gets its own validator; a rejected entry is not stored and the old
			// value stays.
			pref.setOnPreferenceChangeListener(new ValidatePositiveInteger());
		}
		
		pref = prefScreen.findPreference(getActivity().getString(R.string.pref_key_gps_min_interval));
		if (pref != null) {
			pref.setOnPreferenceChangeListener(new ValidatePositiveInteger());
		}

		pref = prefScreen.findPreference(getActivity().getString(R.string.pref_key_navinfo_refresh_time));
		if (pref != null) {
			pref.setOnPreferenceChangeListener(new ValidatePositiveInteger());
		}

		pref = prefScreen.findPreference(getActivity().getString(R.string.pref_key_hide_navinfo_time));
		if (pref != null) {
			pref.setOnPreferenceChangeListener(new ValidatePositiveInteger());
		}

		pref = prefScreen.findPreference(getActivity().getString(R.string.pref_key_proximity_limit_track));
		if (pref != null) {
			pref.setOnPreferenceChangeListener(new ValidatePositiveInteger());
		}

		pref = prefScreen.findPreference(getActivity().getString(R.string.pref_key_proximity_limit_waypoint));
		if (pref != null) {
			pref.setOnPreferenceChangeListener(new ValidatePositiveInteger());
		}
		
		// From here until onStop, every shared-preference change reaches
		// onSharedPreferenceChanged.
		prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
	}


	@Override
	public void onStop() {
		super.onStop();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}


	protected void redrawMap() {
		getMapsActivity().redrawMap();
	}
	
	protected MapsActivity getMapsActivity() {
		return (MapsActivity) getActivity();
	}
	

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
		MapsActivity mapsActivity = getMapsActivity();
		String prefShowLocation = mapsActivity.getString(R.string.pref_key_show_location);
		String prefShowLocationFullScreen = getString(R.string.pref_key_show_location_full_screen);
		String prefBaseMap = mapsActivity.getString(R.string.pref_key_base_map);
		String prefGpsMinDistance = mapsActivity.getString(R.string.pref_key_gps_min_distance);
		String prefGpsMinInterval = mapsActivity.getString(R.string.pref_key_gps_min_interval);
		String prefRootFolder = getString(R.string.pref_key_root_folder);

        if (key.equals(prefGpsMinDistance) || key.equals(prefGpsMinInterval)) {
        	Util.retrieveGpsMinimumDistance(mapsActivity);
        	Util.retrieveGpsMinimumIntervalInSeconds(mapsActivity);
            
            // Reset the location manager in case the minimum distance or minimum time change
            GpsManager gpsManager = mapsActivity.getGpsManager();
            // Without a GpsManager there is nothing to reset; otherwise update parameters are set
            // before the listeners are updated.
            if (gpsManager != null) {
                gpsManager.setLocationUpdateParameters(mapsActivity);
    			gpsManager.updateLocationListeners(mapsActivity);            	
            }
        }
        
        // Display my location
        if (key.equals(prefShowLocation)) {
        	// The flag separates the normal location setting (false) from the full-screen one
        	// (true); the GPS keys above are checked separately, so the chain handles at most one
        	// of these keys.
        	mapsActivity.displayLocationSettingChanged(false);
        } else if (key.equals(prefShowLocationFullScreen)) {
        	mapsActivity.displayLocationSettingChanged(true);
        } else if (key.equals(prefBaseMap)) {
        	mapsActivity.changeGoogleMapType();
        } else if (key.equals(prefRootFolder)) {
        	// The new root becomes the file dialog's path and the folder is created if absent.
        	String fileDialogRootFolder = Util.getRootDirectoryName(mapsActivity);
            Util.setFileDialogPath(mapsActivity, fileDialogRootFolder);
        	Util.createFolderIfDoesntExist(fileDialogRootFolder);
        }

    }
	
	/**
	 * Accepts only a non-empty String that parses to an int of at least 1, so "0", "-3", "abc" or
	 * an out-of-range number are refused and an error is shown. On success the summary shows the
	 * parsed value, so "007" displays as 7.
	 */
	public class ValidatePositiveInteger implements Preference.OnPreferenceChangeListener {

	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	    	boolean result = false;
	    	String s;
	    	int i;
	    	try {
	    		if ((newValue != null) && (newValue instanceof java.lang.String)) {
	    			s = (String) newValue;
		    		if (s.length() > 0) {
				    	i = Integer.parseInt(s);
				    	if (i >= 1) {
					        preference.setSummary(Integer.toString(i));
					        result = true;
				    	}
			    	}
	    		}
	    	} catch (Exception ex) {
	    		// Not an integer - keep the result = false
	    	}
	    	
	    	// Returning false makes the preference framework discard the new value.
	    	if (!result) {
	    		// The setting is invalid - display an error
	    		getMapsActivity().displayError(R.string.error_must_be_positive_integer);
	    	}

	        return result;
	    }
	}


}
