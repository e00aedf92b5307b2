package com.midedor.trackEditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class represents the Running average tab; on resume it displays the tracks that its checkboxes select.
 */
public class UiRunningAverageFragment extends UiFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutFile = R.layout.fragment_running_average;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read here, once a re-created tab's boxes hold their restored state
        View view = getView();
        getMapsActivity().runningAverageDetermineTracksToDisplay(view.findViewById(R.id.display_original),
                view.findViewById(R.id.display_averaged));
        redrawMap();
    }
}
