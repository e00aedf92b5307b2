/*
 * Inflates the Edit tab's layout and, on each resume, has the activity refresh the tab's
 * multi-select, granularity and waypoint-display controls and then the rest of the UI, before the
 * map is redrawn.
 */
package com.midedor.trackEditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class represents the Edit tab.
 */
public class UiEditFragment extends UiFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutFile = R.layout.fragment_edit;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        MapsActivity activity = getMapsActivity();
        activity.updateSelectMulti();
        activity.updateSelectGranularity();
        activity.updateDisplayWaypointsCheckbox();
        activity.updateUI();
        redrawMap();
    }
}
