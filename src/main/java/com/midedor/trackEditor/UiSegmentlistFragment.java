/*
 * Lists the segments of the track chosen for the Segments tab, one checkable row each, and keeps
 * each row's check mark in step with its Segment's selection. initListView runs on each resume and
 * rebuilds the row maps and the adapter into static fields. The static selectAllSegments and
 * updateAllSegments, and selectSegmentInList, then change those maps and notify the adapter, so
 * they need initListView to have run first; until then both fields are null. A row click toggles
 * the Segment itself and redraws the map.
 */
package com.midedor.trackEditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the Segments tab: the segments of one track, each with its selection.
 */
public class UiSegmentlistFragment extends UiFragment {

    private static final String MAPKEY_IS_SELECTED = "isSelected";
    private static final String MAPKEY_SEGMENT_NAME = "segmentName";
    private static final String MAPKEY_SEGMENT_OBJECT = "segment";

    /**
     * Static, so that the static helpers reach the rows built by the latest initListView; each map
     * holds a row label, its selection flag and the Segment object itself.
     */
    private static List<Map<String, Object>> sSegmentListData;
    private static BaseAdapter sAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutFile = R.layout.fragment_segmentlist;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        initFragment();
    }

    /**
     * Inits the tab with the segments of the track of the Segments tab.
     */
    public void initFragment() {
        initListView();
        redrawMap();
    }

    /**
     * Inits the segment list view and scrolls to the segment of the Segments tab.
     */
    protected void initListView() {
        final MapsActivity activity = getMapsActivity();
        final ListView listView = (ListView) getActivity().findViewById(R.id.segmentList);

        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        int n = 1;
        for (Segment segment : activity.getTrackForSegmentsTab().getCopyOfSegmentsList()) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Labels count from 1, so the third segment reads "3: " followed by its length as
            // MathUtils formats it.
            map.put(MAPKEY_SEGMENT_NAME, n++ + ": " + MathUtils.formatDistance(activity, segment.length(), true));
            map.put(MAPKEY_IS_SELECTED, segment.isSelected());
            map.put(MAPKEY_SEGMENT_OBJECT, segment);
            dataList.add(map);
        }
        sSegmentListData = dataList;

        // a CheckedTextView row shows the name and, through the same view, the selection
        sAdapter = new SimpleAdapter(activity, dataList, android.R.layout.simple_list_item_multiple_choice,
                new String[] {MAPKEY_SEGMENT_NAME, MAPKEY_IS_SELECTED},
                new int[] {android.R.id.text1, android.R.id.text1});
        listView.setAdapter(sAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @SuppressWarnings("unchecked")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, Object> map = (Map<String, Object>) listView.getItemAtPosition(position);
                    Segment segment = (Segment) map.get(MAPKEY_SEGMENT_OBJECT);
                    // The value that toggleSelected returns becomes the row's flag, so the row and
                    // the segment agree without a second read.
                    map.put(MAPKEY_IS_SELECTED, segment.toggleSelected());
                    sAdapter.notifyDataSetChanged();
                    redrawMap();
                }
            });

        // A negative number means there is no segment to scroll to, and the list is left where
        // setAdapter put it.
        int segmentNumber = activity.getSegmentNumberForSegmentsTab();
        if (segmentNumber >= 0) {
            listView.setSelection(segmentNumber);
        }
    }

    /**
     * Sets only the row flags, not the Segments; updateAllSegments copies the other way, from each
     * Segment's isSelected into its row.
     */
    public static void selectAllSegments(boolean select) {
        for (Map<String, Object> map : sSegmentListData) {
            map.put(MAPKEY_IS_SELECTED, select);
        }
        sAdapter.notifyDataSetChanged();
    }

    public static void updateAllSegments() {
        for (Map<String, Object> map : sSegmentListData) {
            map.put(MAPKEY_IS_SELECTED, ((Segment) map.get(MAPKEY_SEGMENT_OBJECT)).isSelected());
        }
        sAdapter.notifyDataSetChanged();
    }

    /**
     * Matches by identity (==), so only the very Segment object stored in a row is found; the
     * first match is updated and the loop stops, and a null listView leaves every row unchanged.
     */
    public void selectSegmentInList(ListView listView, Segment segment, Track track, boolean isSelected) {
        if (listView == null) {
            return;
        }
        for (Map<String, Object> map : sSegmentListData) {
            if (map.get(MAPKEY_SEGMENT_OBJECT) == segment) {
                map.put(MAPKEY_IS_SELECTED, isSelected);
                sAdapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
