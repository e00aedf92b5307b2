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
        // Posted: when this tab replaces a File tab, the outgoing tab's views are still in the
        // container while this one resumes, and the activity's lookups would find them.
        final MapsActivity activity = getMapsActivity();
        getView().post(new Runnable() {
            public void run() {
                activity.updateCurrentGPXfilename();
                activity.updateUI();
            }
        });
        redrawMap();
    }
}
