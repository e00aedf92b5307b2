/*
 * Shows the activity's tracks as a list of rows and keeps that list in step with track changes.
 * Each row is a map holding the Track object, its name (used for ordering), selection flags and
 * length. initFragment rebuilds these maps from a copy of the activity's track list, installs a
 * SimpleAdapter whose view binder draws the row from the Track, and redraws the map. Tapping a row
 * toggles its selection, and a long press opens a per-track action menu. The backing list, the
 * adapter and the context-menu track are static fields, so the static helpers can patch rows by
 * Track reference and notify the adapter without a fragment instance.
 */
package com.midedor.trackEditor;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the Track List tab.
 */
public class UiTracklistFragment extends UiFragment {

    /**
     * Integer codes stored under MAPKEY_IS_PARTIALLY_SELECTED; the view binder treats 1 as partial
     * and any other value as normal when choosing the checkbox background.
     */
    private static final int IS_PARTIALLY_SELECTED = 1;
    private static final int IS_NOT_PARTIALLY_SELECTED = 0;
    private static final String MAPKEY_IS_PARTIALLY_SELECTED = "isPartiallySelected";

    /**
     * Static, so every fragment instance and the static helpers share one list; initListView
     * replaces it with a new list each time it runs, and it is null before the first run.
     */
    private static List<Map<String, Object>> sTrackListData;
    /**
     * The adapter over sTrackListData; calling notifyDataSetChanged on it makes the ListView
     * rebind its rows after the maps change.
     */
    private static BaseAdapter sAdapter;
    /**
     * Set when a context menu opens and read when an item is picked, since onContextItemSelected
     * receives only the MenuItem.
     */
    private static Track sContextMenuTrack;

    /**
     * Row map keys. Only the track object, selected and partial keys are bound to views; the name
     * key feeds getSortPosition and the length key is stored but not bound here.
     */
    private static final String MAPKEY_IS_SELECTED = "isSelected";
    private static final String MAPKEY_TRACK_NAME = "trackName";
    private static final String MAPKEY_TRACK_LENGTH = "length";
    private static final String MAPKEY_TRACK_OBJECT = "track";

    /* (non-Javadoc)
     * @see com.midedor.trackEditor.UiFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutFile = R.layout.fragment_tracklist;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so changes made to tracks while the tab was away show up.
        initFragment();
        getMapsActivity().updateRecordButton();
    }

    /**
     * Inits the tab with the activity's current track list.
     */
    public void initFragment() {
        initListView();
        redrawMap();
    }

    /**
     * Inits the track list view from the track list
     */
    protected void initListView() {

        final MapsActivity activity = getMapsActivity();

        // the list is built from a copy of the activity's track list
        final ListView listView = (ListView) getActivity().findViewById(R.id.trackList);
        // Each call creates fresh maps, so values edited in the old maps are replaced by what the
        // Track objects report now.
        final List<Map<String, Object>> dataList = createBackingData(activity.getCopyOfTrackList());
        setTrackListData(dataList);

        // Both flag keys target the same checkbox id. The Boolean selected flag falls to
        // SimpleAdapter's default binding, which checks the box, while the binder below catches
        // the Integer partial flag and only sets the background. The Track object goes to the name
        // view.
        final SimpleAdapter adapter =
            new SimpleAdapter(getActivity(), dataList,
                            R.layout.listitem_tracklist,
                            new String[] {MAPKEY_TRACK_OBJECT, MAPKEY_IS_SELECTED, MAPKEY_IS_PARTIALLY_SELECTED},
                            new int[] {R.id.list_trackName, R.id.list_track_is_selected, R.id.list_track_is_selected});

        // Stored statically before use, so the static helpers notify this same adapter.
        setAdapter(adapter);
        listView.setAdapter(adapter);
        listView.invalidateViews(); // invalidate the list before doing anything else
        // A long press on a row then reaches onCreateContextMenu.
        registerForContextMenu(listView);

        // the background colors are cached here
        final Resources resources = getResources();
        // Colours are read once here and captured by the binder instead of being looked up for
        // each bound row.
        final int textBackgroundColorTrackNormal = resources.getColor(R.color.trackNameBackgroundNormal);
        final int textBackgroundColorTrackDisplayOnly = resources.getColor(R.color.trackNameBackgroundDisplayOnly);
        final int checkboxBackgroundColorTrackNormal = resources.getColor(R.color.checkboxTrackNormal);
        final int checkboxBackgroundColorTrackPartiallySelected = resources.getColor(R.color.checkboxTrackPartiallySelected);

        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {

                    // With value 1 the checkbox gets the partial background, with 0 the normal
                    // one; returning true stops default binding for this key.
                    if ((view.getId() == R.id.list_track_is_selected) && (data instanceof Integer)) {
                        Integer isPartialSelected = (Integer) data;
                        int color = (isPartialSelected == IS_PARTIALLY_SELECTED)
                                ? checkboxBackgroundColorTrackPartiallySelected
                                : checkboxBackgroundColorTrackNormal;
                        view.setBackgroundColor(color);
                        return true;
                    } else if ((view.getId() == R.id.list_trackName) && (view instanceof TextView)) {
                        // The name view is filled from the Track itself: italic while recording,
                        // struck through when hidden, and given a different background when
                        // display-only. The strike flag is cleared as well as set because the list
                        // reuses row views.
                        TextView trackNameView = (TextView) view;

                        if (data instanceof Track) {
                            Track track = (Track) data;
                            final String trackName = track.getName();
                            trackNameView.setText(trackName);
                            int style = track.isRecording() ? Typeface.ITALIC : Typeface.NORMAL;
                            trackNameView.setTypeface(Typeface.defaultFromStyle(style));
                            if (track.isHidden()) {
                                trackNameView.setPaintFlags(trackNameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            } else {
                                trackNameView.setPaintFlags(trackNameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            }
                            final int textBackground = track.isDisplayOnly() ? textBackgroundColorTrackDisplayOnly : textBackgroundColorTrackNormal;
                            trackNameView.setBackgroundColor(textBackground);

                            // set descriptive information
                            String trackNameDescriptionText = getString(R.string.desc_track_name) + " ";
                            // A null or empty name gets a placeholder word. For example, a
                            // recording, display-only track named Walk yields the label, " Walk",
                            // then ", " plus the recording text and ", " plus the display-only
                            // text.
                            if ((trackName == null) || (trackName.length() == 0)) {
                                trackNameDescriptionText += getString(R.string.desc_track_blank_name);
                            } else {
                                trackNameDescriptionText += trackName;
                            }
                            if (track.isRecording()) {
                                trackNameDescriptionText += ", " + getString(R.string.desc_track_recording);
                            }
                            if (track.isDisplayOnly()) {
                                trackNameDescriptionText += ", " + getString(R.string.desc_track_display_only);
                            }
                            trackNameView.setContentDescription(trackNameDescriptionText);
                        }

                        // True even when data is not a Track, so the default text binding never
                        // writes the object's string form into the name view.
                        return true;
                    }

                    // Any other view and value pair, such as the Boolean selected flag on the
                    // checkbox, is left to SimpleAdapter's default binding.
                    return false;
                }
            });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                /* (non-Javadoc)
                 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
                 */
                @SuppressWarnings("unchecked")
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // The item is the row's map. The tap flips the Track's own flag, mirrors it
                    // into the view and the map, notifies the adapter, then redraws the map. For
                    // example, an unselected track becomes selected and its map entry becomes
                    // true.
                    Object object = listView.getItemAtPosition(position);
                    if (object instanceof Map<?, ?>) {
                        Map<String, Object> map = (Map<String, Object>) object;
                        object = map.get(MAPKEY_TRACK_OBJECT);
                        if (object instanceof Track) {
                            Track track = (Track) object;
                            // toggled isSelected
                            boolean isSelected = !track.isSelected();
                            track.setSelected(isSelected);
                            CheckBox trackIsSelected = (CheckBox) view.findViewById(R.id.list_track_is_selected);
                            trackIsSelected.setSelected(isSelected);
                            map.put(MAPKEY_IS_SELECTED, isSelected);
                            Adapter adapter = parent.getAdapter();
                            if (adapter instanceof BaseAdapter) {
                                ((BaseAdapter) adapter).notifyDataSetChanged();
                            }
                            redrawMap();
                        }
                    }
                }
            });

        // set track selection when tab is opened
        Track track = activity.getTrackForTracksTab();
        // getPositionForTrack gives -1 when the activity's current track has no row, and then the
        // list is not scrolled.
        int position = getPositionForTrack(track);
        if (position >= 0) {
            listView.setSelection(position);
        }
    }

    /**
     * Creates the data structure, which should contain the copy of the actual track list, sorted by track name.
     */
    protected List<Map<String, Object>> createBackingData(List<Track> originalTrackList) {

        // Each track is inserted at the index getSortPosition computes from its name and the rows
        // already placed, instead of being sorted after the loop.
        List<Map<String, Object>> trackList = new ArrayList<Map<String, Object>>();
        for (Track track : originalTrackList) {
            Map<String, Object> map = new HashMap<String, Object>();
            final String trackName = track.getName();
            final Boolean isSelected = track.isSelected();
            // Stored as an Integer code rather than a Boolean so the binder can tell it apart from
            // the selected flag, which is bound to the same checkbox.
            final Integer isPartially = track.isPartiallySelected() ? IS_PARTIALLY_SELECTED : IS_NOT_PARTIALLY_SELECTED;
            final Float distanceInMeters = track.totalLength();
            map.put(MAPKEY_TRACK_NAME, trackName);
            map.put(MAPKEY_IS_SELECTED, isSelected);
            map.put(MAPKEY_IS_PARTIALLY_SELECTED, isPartially);
            map.put(MAPKEY_TRACK_OBJECT, track);
            map.put(MAPKEY_TRACK_LENGTH, distanceInMeters);
            int sortPosition = getSortPosition(trackList, trackName, MAPKEY_TRACK_NAME);
            trackList.add(sortPosition, map);
        }
        return trackList;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.tracklist_menu, menu);

        // The menu is registered only on the track ListView, so v and menuInfo are cast to the
        // list and its adapter menu info.
        ListView listView = (ListView) v;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        Track contextMenuTrack = null;
        // Cleared first so a row without a Track leaves no stale track, and onContextItemSelected
        // then does nothing.
        setContextMenuTrack(null);
        Object object = listView.getItemAtPosition(position);
        if (object instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) object;
            object = map.get(MAPKEY_TRACK_OBJECT);
            if (object instanceof Track) {
                contextMenuTrack = (Track) object;
                setContextMenuTrack(contextMenuTrack);
            }
        }

        // The inflated menu holds every action and the ones that do not apply are removed. A
        // recording track loses the editing actions and keeps only pause or resume, whichever fits
        // its paused state. Any other track loses all recording controls.
        if ((contextMenuTrack != null) && contextMenuTrack.isRecording()) {
            // this track is being recorded - hide the inappropriate menu items
            menu.removeItem(R.id.menu_track_delete);
            menu.removeItem(R.id.menu_track_reduce);
            menu.removeItem(R.id.menu_track_average);
            menu.removeItem(R.id.menu_track_reverse);

            if (contextMenuTrack.isRecordingPaused()) {
                menu.removeItem(R.id.menu_track_pause);
            } else {
                menu.removeItem(R.id.menu_track_resume);
            }
        } else {
            // this track is not being recorded - hide the inappropriate menu items
            menu.removeItem(R.id.menu_track_stop);
            menu.removeItem(R.id.menu_track_pause);
            menu.removeItem(R.id.menu_track_resume);
        }

        // Only one of hide and show stays, the one that is the opposite of the track's current
        // hidden state.
        if (contextMenuTrack.isHidden()) {
            menu.removeItem(R.id.menu_track_hide);
        } else {
            menu.removeItem(R.id.menu_track_show);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Comes from the static field set by onCreateContextMenu; when it is unset, the selection
        // is consumed with no action.
        Track track = getContextMenuTrack();
        if (track == null) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.menu_track_fit:
                getMapsActivity().fit1Track(track);
                return true;

            case R.id.menu_track_color:
                // The colour dialog takes a list, so the single track is wrapped in one.
                List<Track> selection = new ArrayList<Track>();
                selection.add(track);
                getMapsActivity().showTrackColorDialog(selection);
                return true;

            case R.id.menu_track_name:
                getMapsActivity().showTrackNameDialog(track);
                return true;

            case R.id.menu_track_info:
                getMapsActivity().showTrackInfoDialog(track);
                return true;

            case R.id.menu_track_reverse:
                getMapsActivity().reverseTrack(track);
                return true;

            case R.id.menu_track_reduce:
                getMapsActivity().reduceTrack(track);
                return true;

            case R.id.menu_track_average:
                getMapsActivity().average1Track(track);
                return true;

            case R.id.menu_track_delete:
                getMapsActivity().delete1Track(track);
                return true;

            case R.id.menu_track_pause:
                // Pause and resume act on the Track directly rather than through the activity.
                track.setRecordingPaused(true);
                // we will assume success
                return true;

            case R.id.menu_track_resume:
                track.setRecordingPaused(false);
                // we will assume success
                return true;

            case R.id.menu_track_stop:
                // Stopping goes through the activity's confirmation step, and this track is not
                // passed to it.
                getMapsActivity().confirmStopRecording();
                return true;

            case R.id.menu_track_hide:
                getMapsActivity().doSetTrackHidden(track, true);
                return true;

            case R.id.menu_track_show:
                getMapsActivity().doSetTrackHidden(track, false);
                return true;

            default:
                // Other ids go to the superclass, so menu items this fragment does not own are not
                // consumed here.
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Writes the flag into every row and notifies the adapter, then initFragment rebuilds the rows
     * from the activity's Track objects through createBackingData.
     */
    public void selectAllTracks(boolean select) {
        List<Map<String, Object>> dataList = getTrackListData();
        for (Map<String, Object> map : dataList) {
            map.put(MAPKEY_IS_SELECTED, select);
        }
        getAdapter().notifyDataSetChanged();
        initFragment();
    }

    // Static methods to keep the displayed list in step with changes to the list of tracks.
    public static void refreshTrackInList(ListView listView, Track track) {
        // A null ListView means there is no list to update, so the call returns without touching
        // the shared data.
        if (listView == null) {
            return;
        }
        // This method does not care what properties of a track have changed.
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Only the stored sort name changes; the row keeps its place, and the displayed name is read
     * from the Track when the row is bound.
     */
    public static void changeTrackName(ListView listView, Track track, String trackName) {
        if (listView == null) {
            return;
        }

        // store the new name in the backing data of the track
        List<Map<String, Object>> dataList = getTrackListData();
        for (Map<String, Object> map : dataList) {
            Object object = map.get(MAPKEY_TRACK_OBJECT);
            if (object == track) {
                map.put(MAPKEY_TRACK_NAME, trackName);
                break;
            }
        }
        getAdapter().notifyDataSetChanged();
    }

    public static void deleteTrackFromList(ListView listView, Track track) {
        if (listView == null) {
            return;
        }
        // remove the backing data of the track
        List<Map<String, Object>> dataList = getTrackListData();
        for (Map<String, Object> map : dataList) {
            Object object = map.get(MAPKEY_TRACK_OBJECT);
            if (object == track) {
                // The break right after the removal keeps the for-each iterator from advancing
                // over a list that has just changed.
                dataList.remove(map);
                break;
            }
        }
        getAdapter().notifyDataSetChanged();
    }

    /**
     * A new track starts unselected, not partial and with zero length, and is placed at the index
     * getSortPosition gives for its name.
     */
    public static void addTrackToList(ListView listView, Track track) {
        if (listView == null) {
            return;
        }
        List<Map<String, Object>> dataList = getTrackListData();
        Map<String, Object> map = new HashMap<String, Object>();
        final String trackName = track.getName();
        // set non-visible track name
        map.put(MAPKEY_TRACK_NAME, trackName);
        // set track selection
        map.put(MAPKEY_IS_SELECTED, false);
        // set partial track selection
        // a just-created track cannot be partially selected
        map.put(MAPKEY_IS_PARTIALLY_SELECTED, IS_NOT_PARTIALLY_SELECTED);
        // set the actual list object
        map.put(MAPKEY_TRACK_OBJECT, track);
        // set the track length
        map.put(MAPKEY_TRACK_LENGTH, 0);
        // insert the data at its proper place (sort by track name)
        int sortPosition = getSortPosition(dataList, trackName, MAPKEY_TRACK_NAME);
        dataList.add(sortPosition, map);
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Deselecting only updates the row. Selecting also makes the track the Tracks tab's current
     * track and rebuilds the whole list.
     */
    public void selectTrackInList(ListView listView, Track track, boolean isSelected) {
        if (listView == null) {
            return;
        }

        // store the selection in the backing data of the track
        List<Map<String, Object>> dataList = getTrackListData();
        for (Map<String, Object> map : dataList) {
            Object object = map.get(MAPKEY_TRACK_OBJECT);
            if (object == track) {
                map.put(MAPKEY_IS_SELECTED, isSelected);
                break;
            }
        }
        getAdapter().notifyDataSetChanged();

        // make the actively selected track the current track for the Tracks tab
        if (isSelected) {
            getMapsActivity().setTrackForTracksTab(track);
            initFragment();
        }
    }

    /**
     * Returns the index of the row whose map holds this exact Track object. With rows A, B and C
     * and track C, n counts 0 and 1 and then 2 is returned; a track found in no row gives -1.
     */
    public int getPositionForTrack(Track track) {
        int n = 0;
        List<Map<String, Object>> dataList = getTrackListData();
        for (Map<String, Object> map : dataList) {
            Object object = map.get(MAPKEY_TRACK_OBJECT);
            if (object == track) {
                return n;
            }
            n++;
        }
        // the track is not in the list
        return -1;
    }

    public static BaseAdapter getAdapter() {
        return sAdapter;
    }

    public static Track getContextMenuTrack() {
        return sContextMenuTrack;
    }

    public static List<Map<String, Object>> getTrackListData() {
        return sTrackListData;
    }

    public static void setAdapter(BaseAdapter baseAdapter) {
        sAdapter = baseAdapter;
    }

    public static void setTrackListData(List<Map<String, Object>> trackListData) {
        sTrackListData = trackListData;
    }

    /**
     * An instance method that writes the static field, so the menu opened last in any instance
     * decides which track the next item acts on.
     */
    public void setContextMenuTrack(Track contextMenuTrack) {
        sContextMenuTrack = contextMenuTrack;
    }
}
