package com.midedor.trackEditor;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * Base class of the tabs shown below the map; a subclass sets mLayoutFile before onCreateView.
 */
public class UiFragment extends Fragment {

    protected int mLayoutFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(mLayoutFile, container, false);
    }

    protected MapsActivity getMapsActivity() {
        return (MapsActivity) getActivity();
    }

    protected void redrawMap() {
        getMapsActivity().redrawMap();
    }

    /**
     * Returns where name goes in list, kept sorted by the String under key (null counts as "").
     */
    protected static int getSortPosition(List<Map<String, Object>> list, String name, String key) {
        String newName = (name == null) ? "" : name;
        for (int n = 0; n < list.size(); n++) {
            Object other = list.get(n).get(key);
            if (newName.compareToIgnoreCase((other == null) ? "" : other.toString()) < 0) {
                return n;
            }
        }
        return list.size();
    }
}
