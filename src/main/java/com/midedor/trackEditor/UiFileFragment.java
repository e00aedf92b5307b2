package com.midedor.trackEditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class represents the File tab.
 */
public class UiFileFragment extends UiFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutFile = R.layout.fragment_file;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMapsActivity().updateCurrentGPXfilename();
        getMapsActivity().updateUI();
        redrawMap();
    }
}
