/*
 * Robolectric tests drive the tracks tab, the segments tab, the track context menu, track
 * recording and tab switching through views, map clicks and dialogs, then compare the on-screen
 * rows with the tracks' and segments' state. Each test launches the activity on a GPX file holding
 * the tracks "North" and "East", and calls settle() after each action before asserting. The
 * private helpers read row widgets by position, find a track by name and build a context menu the
 * way the window would. They also read the text of WebView dialogs.
 */
package com.midedor.trackEditor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TracksSegmentsJobsTest extends AppTest {
    /**
     * Short alias for the track-list tab, used by several assertions and helpers.
     */
    private static final MapsActivity.TABS TRACKS = MapsActivity.TABS.TAB_TRACKLIST;

    @Test
    public void tracksTabListsByNameMarksPartialSelectionAndSelectsOnTap() throws Exception {
        MapsActivity a = launch(writeFile("tracks.gpx", TWO_TRACKS_GPX));
        Track north = track(a, "North"), east = track(a, "East");
        // Clicking the line of North's second segment selects only that segment, so North counts
        // as partly selected and its row gets the partial background colour.
        a.onPolylineClick(north.getSegments().get(1).getGraphLine());
        settle();
        ListView list = openTracksTab(a);
        // Rows are ordered by name, so East sits at position 0 and North at 1.
        assertEquals("East", name(list, 0).getText().toString());
        assertEquals("North", name(list, 1).getText().toString());
        assertEquals(color(a, R.color.checkboxTrackNormal), background(list, 0));
        assertEquals(color(a, R.color.checkboxTrackPartiallySelected), background(list, 1));

        // Tapping a row selects the whole track and ticks its checkbox; the selected segment then
        // gets an end-point marker on the map.
        list.performItemClick(row(list, 0), 0, 0);
        settle();
        assertTrue(east.isSelected());
        assertTrue(checked(list, 0));
        assertNotNull(east.getSegments().get(0).getEndPoint().getGraphPoint());

        // Clicking a line of a track that is already selected deselects it, and the row's checkbox
        // follows.
        a.onPolylineClick(east.getSegments().get(0).getGraphLine());
        settle();
        assertFalse(east.isSelected());
        assertFalse(checked(list, 0));

        // The all and none buttons change every track and every checkbox at once.
        a.findViewById(R.id.all_tracks).performClick();
        settle();
        assertTrue(north.isSelected() && east.isSelected() && checked(list, 0) && checked(list, 1));
        a.findViewById(R.id.no_tracks).performClick();
        settle();
        assertFalse(north.isSelected() || east.isSelected() || checked(list, 0) || checked(list, 1));
    }

    @Test
    public void hiddenTracksLeaveTheMapAndStayInTheList() throws Exception {
        MapsActivity a = launch(writeFile("hide.gpx", TWO_TRACKS_GPX));
        Track east = track(a, "East");
        ListView list = openTracksTab(a);
        // Row 0 (East) is selected first, because hide acts on the selected tracks.
        list.performItemClick(row(list, 0), 0, 0);
        settle();
        a.findViewById(R.id.hide).performClick();
        settle();
        assertTrue(east.isHidden());
        assertFalse(east.getSegments().get(0).getGraphLine().isVisible());
        assertTrue(track(a, "North").getSegments().get(0).getGraphLine().isVisible());
        assertEquals(2, list.getCount());
        // A hidden track keeps its row, but its name is drawn struck through.
        assertTrue((name(list, 0).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        a.findViewById(R.id.show).performClick();
        settle();
        assertFalse(east.isHidden());
        assertTrue(east.getSegments().get(0).getGraphLine().isVisible());
        assertEquals(0, name(list, 0).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void reverseButtonPutsThePointsInTheOppositeOrder() throws Exception {
        MapsActivity a = launch(writeFile("reverse.gpx", TWO_TRACKS_GPX));
        Track north = track(a, "North");
        ListView list = openTracksTab(a);
        // Reverse stays disabled until a track is selected.
        assertFalse(a.findViewById(R.id.reverse).isEnabled());
        list.performItemClick(row(list, 1), 1, 1);
        settle();
        assertTrue(a.findViewById(R.id.reverse).isEnabled());
        a.findViewById(R.id.reverse).performClick();
        settle();
        // After reversal North's ends swap, so its first point now has latitude 47.02 and its last
        // 47.0.
        assertEquals(47.02, north.getFirstPoint().getLatitude(), 1e-9);
        assertEquals(47.0, north.getLastPoint().getLatitude(), 1e-9);
        assertEquals(a.getString(R.string.info_track_reversed, "North"), ShadowToast.getTextOfLatestToast());
        // Reversing clears the selection, marks the data as unsaved, keeps both segments and
        // redraws a line for each.
        assertFalse(north.isSelected());
        assertTrue(a.getDataManager().isUnsavedChanges());
        assertEquals(2, north.getSegments().size());
        for (Segment segment : north.getSegments()) {
            assertNotNull(segment.getGraphLine());
        }
    }

    @Test
    public void contextMenuOffersTheFittingItemsAndEachDoesItsJob() throws Exception {
        MapsActivity a = launch(writeFile("menu.gpx", TWO_TRACKS_GPX));
        Track east = track(a, "East"), north = track(a, "North");
        ListView list = openTracksTab(a);
        Menu menu = contextMenu(a, 0);
        // A track that is not recording offers reverse, reduce, average and delete, and shows hide
        // while it is visible.
        assertEquals("[fit, color, name, info, reverse, reduce, average, delete, hide]", items(a, menu));

        choose(a, menu, R.id.menu_track_fit);
        // Fitting East moves the camera so its target is latitude 47.0, longitude 8.015.
        LatLng target = map(a).getCameraPosition().target;
        assertEquals(47.0, target.latitude, 1e-6);
        assertEquals(8.015, target.longitude, 1e-6);
        // Each item that opens a dialog is checked only by a view that exists in that dialog's
        // layout.
        choose(a, contextMenu(a, 0), R.id.menu_track_color);
        assertNotNull(dialog().findViewById(R.id.current_color));
        choose(a, contextMenu(a, 0), R.id.menu_track_info);
        assertTrue(webText(dialog()).contains("East"));
        choose(a, contextMenu(a, 0), R.id.menu_track_reduce);
        assertNotNull(dialog().findViewById(R.id.reduce_tolerance));
        choose(a, contextMenu(a, 0), R.id.menu_track_average);
        assertNotNull(dialog().findViewById(R.id.num_neighbor_points));

        choose(a, contextMenu(a, 1), R.id.menu_track_reverse);
        assertEquals(47.02, north.getFirstPoint().getLatitude(), 1e-9);

        choose(a, contextMenu(a, 0), R.id.menu_track_hide);
        assertTrue(east.isHidden());
        assertFalse(east.getSegments().get(0).getGraphLine().isVisible());
        menu = contextMenu(a, 0);
        // Once a track is hidden, its menu offers show in place of hide.
        assertNull(menu.findItem(R.id.menu_track_hide));
        choose(a, menu, R.id.menu_track_show);
        assertTrue(east.getSegments().get(0).getGraphLine().isVisible());

        choose(a, contextMenu(a, 0), R.id.menu_track_name);
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.dlg_trackname)).setText("West");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("West", east.getName());

        // Deleting North needs the confirm button; afterwards a single row remains, holding the
        // renamed track.
        choose(a, contextMenu(a, 1), R.id.menu_track_delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, a.getDataManager().getTrackList().size());
        assertEquals(1, list.getCount());
        assertEquals("West", name(list, 0).getText().toString());
    }

    @Test
    public void contextMenuOfTheRecordingTrackPausesResumesAndStops() throws Exception {
        // Location permissions are granted and the location service is bound so that the record
        // button can start recording.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bindLocationService();
        MapsActivity a = launch(writeFile("rec.gpx", TWO_TRACKS_GPX));
        ListView list = openTracksTab(a);
        a.findViewById(R.id.record_track).performClick();
        settle();
        AlertDialog start = dialog();
        ((EditText) start.findViewById(R.id.text_record_track_name)).setText("Walk");
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Track walk = track(a, "Walk");
        assertTrue(walk.isRecording());
        // The recording track adds a third row, and its name is set in italics.
        assertEquals(3, list.getCount());
        assertEquals(Typeface.ITALIC, name(list, 2).getTypeface().getStyle());
        Menu menu = contextMenu(a, 2);
        // While recording, the menu drops reverse, reduce, average and delete and offers pause and
        // stop instead.
        assertEquals("[fit, color, name, info, pause, stop, hide]", items(a, menu));

        // Hiding is refused during recording: the track stays visible and an error dialog explains
        // why.
        choose(a, menu, R.id.menu_track_hide);
        assertFalse(walk.isHidden());
        assertEquals(a.getString(R.string.error_cant_do_while_recording), shadowOf(dialog()).getMessage().toString());
        choose(a, contextMenu(a, 2), R.id.menu_track_pause);
        assertTrue(walk.isRecordingPaused());
        menu = contextMenu(a, 2);
        // Pausing swaps the pause item for resume.
        assertEquals("[fit, color, name, info, resume, stop, hide]", items(a, menu));
        choose(a, menu, R.id.menu_track_resume);
        assertFalse(walk.isRecordingPaused());
        // Stopping takes effect only after the confirm dialog, and it ends recording for both the
        // data manager and the track.
        choose(a, contextMenu(a, 2), R.id.menu_track_stop);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(a.getDataManager().isRecording());
        assertFalse(walk.isRecording());
    }

    @Test
    public void segmentsTabSelectsSegmentsByButtonListAndMap() throws Exception {
        MapsActivity a = launch(writeFile("segments.gpx", TWO_TRACKS_GPX));
        Track north = track(a, "North");
        List<Segment> segments = north.getSegments();
        // Selecting a segment on the map makes its track the one the segments tab opens on.
        a.onPolylineClick(segments.get(1).getGraphLine());
        settle();
        a.findViewById(R.id.tab_segmentlist).performClick();
        settle();
        assertEquals(MapsActivity.TABS.TAB_SEGMENTS, a.getCurrentTab());
        assertSame(north, a.getTrackForSegmentsTab());
        ListView list = a.findViewById(R.id.segmentList);
        // Only North's second segment is selected, so the rows read false, true.
        assertEquals("[false, true]", checks(list, segments));
        click(a, "All");
        assertEquals("[true, true]", checks(list, segments));
        click(a, "None");
        assertEquals("[false, false]", checks(list, segments));
        // First and Last add to the current selection, so after None then First, Last leaves both
        // segments selected.
        click(a, "First");
        assertEquals("[true, false]", checks(list, segments));
        click(a, "Last");
        assertEquals("[true, true]", checks(list, segments));
        click(a, "Invert");
        assertEquals("[false, false]", checks(list, segments));
        // Tapping a segment row toggles that segment and draws its end-point marker.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        settle();
        assertEquals("[false, true]", checks(list, segments));
        assertNotNull(segments.get(1).getEndPoint().getGraphPoint());
        // A map click on segment 0 selects it too, and the list follows.
        a.onPolylineClick(segments.get(0).getGraphLine());
        settle();
        assertEquals("[true, true]", checks(list, segments));

        a.onPolylineClick(segments.get(1).getGraphLine());
        settle();
        click(a, "Info");
        AlertDialog info = dialog();
        assertEquals(a.getString(R.string.dlg_info_segment), shadowOf(info).getTitle().toString());
        assertTrue(webText(info).contains("about://segment?num=0"));
        WebView web = info.findViewById(R.id.browser);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about://segment?num=0");
        settle();
        assertFalse(info.isShowing());
        assertTrue(segments.get(0).isSelected());
        assertEquals(MapsActivity.TABS.TAB_EDIT, a.getCurrentTab());
    }

    @Test
    public void tabsSwitchAndComeBackAfterRecreation() throws Exception {
        MapsActivity a = launch(writeFile("tabs.gpx", TWO_TRACKS_GPX));
        click(a, "File");
        // A second click on the tab that is already open must leave it open.
        click(a, "File");
        assertTab(a, MapsActivity.TABS.TAB_FILE, UiFileFragment.class);
        assertEquals("tabs.gpx", ((TextView) a.findViewById(R.id.current_filename)).getText().toString());
        click(a, "Edit");
        assertTab(a, MapsActivity.TABS.TAB_EDIT, UiEditFragment.class);
        click(a, "Settings");
        assertTab(a, MapsActivity.TABS.TAB_SETTINGS, SettingsFragment.class);
        // The settings tab gives the map a layout weight of 0, while the segments tab gives it
        // 0.5.
        assertEquals(0, ((LinearLayout.LayoutParams) a.findViewById(R.id.map).getLayoutParams()).weight, 0);
        click(a, "Segments");
        assertTab(a, MapsActivity.TABS.TAB_SEGMENTS, UiSegmentlistFragment.class);
        assertEquals(0.5, ((LinearLayout.LayoutParams) a.findViewById(R.id.map).getLayoutParams()).weight, 0);
        click(a, "Tracks");
        assertTab(a, TRACKS, UiTracklistFragment.class);

        // Recreation keeps the open tab, the track rows and the drawn lines, and the buttons still
        // work on the new activity.
        a = recreate();
        assertTab(a, TRACKS, UiTracklistFragment.class);
        ListView list = a.findViewById(R.id.trackList);
        assertEquals(2, list.getCount());
        assertNotNull(track(a, "North").getSegments().get(0).getGraphLine());
        a.findViewById(R.id.all_tracks).performClick();
        settle();
        assertTrue(checked(list, 0) && checked(list, 1));

        click(a, "Segments");
        // The segments tab also survives recreation along with the track it shows, so its buttons
        // still act on that track's segments.
        a = recreate();
        assertTab(a, MapsActivity.TABS.TAB_SEGMENTS, UiSegmentlistFragment.class);
        click(a, "None");
        click(a, "First");
        assertEquals("[true, false]", checks(a.findViewById(R.id.segmentList), a.getTrackForSegmentsTab().getSegments()));
    }

    /**
     * Checks both the tab the activity reports and the fragment class actually placed in
     * container_ui.
     */
    private static void assertTab(MapsActivity a, MapsActivity.TABS tab, Class<?> fragmentClass) {
        assertEquals(tab, a.getCurrentTab());
        assertEquals(fragmentClass, a.getFragmentManager().findFragmentById(R.id.container_ui).getClass());
    }

    private static ListView openTracksTab(MapsActivity a) {
        a.findViewById(R.id.tab_tracklist).performClick();
        settle();
        assertEquals(TRACKS, a.getCurrentTab());
        return a.findViewById(R.id.trackList);
    }

    /**
     * Returns the first track with this exact name, or null if none matches.
     */
    private static Track track(MapsActivity a, String name) {
        for (Track track : a.getDataManager().getTrackList()) {
            if (name.equals(track.getName())) {
                return track;
            }
        }
        return null;
    }

    private static boolean checked(ListView list, int position) {
        return ((CheckBox) row(list, position).findViewById(R.id.list_track_is_selected)).isChecked();
    }

    /**
     * The selection checkbox's background must be a ColorDrawable; its colour encodes whether the
     * track is fully, partly or not selected.
     */
    private static int background(ListView list, int position) {
        return ((ColorDrawable) row(list, position).findViewById(R.id.list_track_is_selected).getBackground()).getColor();
    }

    private static int color(MapsActivity a, int id) {
        return a.getResources().getColor(id);
    }

    // The rows' check marks, which must match the segments' selection.
    private static String checks(ListView list, List<Segment> segments) {
        List<Boolean> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            boolean checked = ((Checkable) row(list, i).findViewById(android.R.id.text1)).isChecked();
            assertEquals(segments.get(i).isSelected(), checked);
            rows.add(checked);
        }
        return rows.toString();
    }

    // The menu of a long press on the row, as the window builds it.
    private static Menu contextMenu(MapsActivity a, int position) {
        ListView list = a.findViewById(R.id.trackList);
        // The fragment fills the builder, with the row as the target view and the position used as
        // both position and id.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.getFragmentManager().findFragmentById(R.id.container_ui).onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(row(list, position), position, position));
        return menu;
    }

    private static String items(MapsActivity a, Menu menu) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Dropping the first 11 characters strips the resource-name prefix, so
            // "menu_track_fit" becomes "fit".
            names.add(a.getResources().getResourceEntryName(menu.getItem(i).getItemId()).substring(11));
        }
        return names.toString();
    }

    private static void choose(MapsActivity a, Menu menu, int id) {
        // The item is passed as if chosen from a context-menu window.
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(id));
        settle();
    }

    private static String webText(AlertDialog dialog) {
        WebView web = dialog.findViewById(R.id.browser);
        // The dialog loads its HTML Base64-encoded, so the data is decoded before searching it for
        // text.
        String data = shadowOf(web).getLastLoadData().data;
        return new String(Base64.decode(data, Base64.DEFAULT));
    }
}
