/*
 * Robolectric tests that drive MapsActivity through GPS-based work: recording a track from
 * simulated fixes, the full-screen map tab, and the navigation info dialog. Setup binds the
 * location service and enables the GPS provider on the shadow LocationManager. Each test then
 * feeds fixes through fix(), which simulates one Location and calls settle(). Small helpers click
 * views, press buttons of the dialog returned by dialog(), and decode the HTML shown in the nav
 * info WebView. Dialog steps are written in the order the UI opens the dialogs.
 */
package com.midedor.trackEditor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GpsJobsTest extends AppTest {
    // Track Diag starts at 47.0,8.0 heading about 60 degrees; the fix 70 m due east of its start is 35 m
    // from the track itself, and the waypoint Hut is about 35 m from the fix.
    static final String NAV_GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
            + "<wpt lat=\"47.0003\" lon=\"8.0009\"><name>Hut</name></wpt>"
            + "<trk><name>Diag</name><trkseg><trkpt lat=\"47.0\" lon=\"8.0\"/><trkpt lat=\"47.0045\" lon=\"8.0114\"/>"
            + "</trkseg></trk></gpx>";
    /**
     * Fine location permission; the tests grant it on the shadow application and pass it to
     * onRequestPermissionsResult.
     */
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private EditorApplication app;
    private LocationManager lm;

    @Before
    public void bindTheService() throws Exception {
        // The bound application exposes getGpsManager(), which the recording test checks before
        // and after the permission grant.
        app = bindLocationService();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before any fix is simulated on the same manager that fix()
        // uses.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Builds one GPS Location with 4 m accuracy, whose wall time and elapsed realtime both come
     * from the same seconds value. Fix times therefore differ by exactly the given seconds: calls
     * with 10 and 11 yield fixes 1 s apart, which the recording test relies on.
     */
    private void fix(double lat, double lon, long seconds) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(4);
        // Wall time in milliseconds from a fixed base, so seconds 20 gives base plus 20000 ms.
        l.setTime(1_700_000_000_000L + seconds * 1000);
        // Elapsed realtime in nanoseconds: seconds 20 gives 20_000_000_000 ns.
        l.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        shadowOf(lm).simulateLocation(l);
        settle();
    }

    /**
     * Takes a DialogInterface button constant, such as BUTTON_POSITIVE, and clicks that button on
     * the current dialog.
     */
    private static void press(int which) {
        dialog().getButton(which).performClick();
        settle();
    }

    private static void click(View v) {
        v.performClick();
        settle();
    }

    /**
     * Reads the text of a view in the current dialog by id; the view must be a TextView or the
     * cast fails.
     */
    private static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static String navInfo(MapsActivity a) {
        WebView w = a.getNavInfoDialog().findViewById(R.id.navinfo_content);
        // The nav info content is loaded as base64 data, so it is decoded to plain HTML text that
        // assertions can search.
        return new String(Base64.decode(shadowOf(w).getLastLoadData().data, Base64.DEFAULT));
    }

    // The recording track's row in the Tracks list, by its context menu.
    private static void trackMenu(MapsActivity a, Track track, String item) {
        ListView list = a.findViewById(R.id.trackList);
        // A fixed 400 by 800 measure and layout makes the ListView create its row views; before
        // layout getChildCount is zero and no row could be long-clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row item is a Map whose values include its Track; the row holding the given
            // track is long-clicked. The same index is used for the item and the child view, so it
            // assumes the list is scrolled to the top.
            if (((Map<?, ?>) list.getItemAtPosition(i)).containsValue(track)) {
                list.getChildAt(i).performLongClick();
            }
        }
        settle();
        // The long click shows the context menu as an AlertDialog whose list items are MenuItems;
        // the one whose title equals item is clicked.
        AlertDialog menu = dialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (item.contentEquals(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle())) {
                menu.getListView().performItemClick(null, i, 0);
            }
        }
        settle();
    }

    @Test
    public void recordingAsksForLocationThenRecordsAcceptedFixes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file already holds a track named "Recorded track1", so the name proposed for the new
        // recording is "Recorded track2".
        File file = writeFile("rec.gpx", NAV_GPX.replace("Diag", "Recorded track1"));
        MapsActivity a = launch(file);
        click(a, "Tracks");
        ImageButton record = a.findViewById(R.id.record_track);
        // Fine location is not yet granted, so the record button only requests it with code 11; no
        // GPS manager exists and nothing records.
        click(record);
        assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(app.getGpsManager());
        assertFalse(a.getDataManager().isRecording());

        shadowOf(app).grantPermissions(FINE);
        // The grant is delivered by calling the result callback directly, with the same request
        // code 11.
        a.onRequestPermissionsResult(11, new String[] {FINE}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertNotNull(app.getGpsManager());
        assertEquals("Recorded track2", ((EditText) dialog().findViewById(R.id.text_record_track_name)).getText().toString());
        ((CheckBox) dialog().findViewById(R.id.checkbox_show_location)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        Track rec = a.getDataManager().getRecordingTrack();
        assertEquals("Recorded track2", rec.getName());
        // The loaded track plus the new recording.
        assertEquals(2, a.getDataManager().getTrackList().size());
        assertEquals(a.getString(R.string.desc_stop_recording), record.getContentDescription());

        fix(46.5, 7.5, 0);
        // With the recording track at one point, a selected waypoint is deleted as usual.
        click(a, "Edit");
        a.onMarkerClick(a.getWaypoints().get(0).getGraphObject());
        click(a, "Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, a.getWaypoints().size());
        click(a, "Tracks");
        fix(46.50001, 7.5, 10); // 1 m away: dropped
        fix(46.501, 7.5, 11); // 1 s later: dropped
        // 0.001 degrees of latitude is about 111 m, and this fix is 20 s after the first, so it
        // becomes the second point.
        fix(46.501, 7.5, 20);
        assertEquals(2, rec.getNumPoints());
        assertNotNull(rec.getSegments().get(0).getGraphLine());
        assertEquals(a.getString(R.string.recording_starting), ShadowToast.getTextOfLatestToast());
        // The camera was centred on the first fix at 46.5.
        assertEquals(46.5, map(a).getCameraPosition().target.latitude, 1e-9);

        // While paused, the fix at 30 s is not added; after resuming, the fix at 40 s becomes the
        // third point.
        trackMenu(a, rec, "Pause recording");
        fix(46.502, 7.5, 30);
        assertEquals(2, rec.getNumPoints());
        trackMenu(a, rec, "Resume recording");
        fix(46.503, 7.5, 40);
        assertEquals(3, rec.getNumPoints());

        // The file is written in the background, so the test polls for up to 20 s, settling every
        // 200 ms, until the recording's name appears in it; the assertion after the loop fails if
        // it never does.
        long until = System.currentTimeMillis() + 20000;
        while (!new String(Files.readAllBytes(file.toPath())).contains("Recorded track2")
                && System.currentTimeMillis() < until) {
            Thread.sleep(200);
            settle();
        }
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Recorded track2"));

        click(a, "Full screen");
        press(DialogInterface.BUTTON_POSITIVE);
        // A map click in full screen sets a navigation target and opens nav info, which shows the
        // recording distance line while recording.
        a.onMapClick(new LatLng(46.4, 7.5));
        settle();
        assertTrue(navInfo(a), navInfo(a).contains(a.getString(R.string.navinfo_label_recording_distance) + ": "));
        click(a.getNavInfoDialog().findViewById(R.id.close_dialog));
        // Leaving full screen asks for confirmation, which is accepted.
        a.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);

        // While recording, Back, New and Open each show their own stop-recording message;
        // answering no leaves both tracks in place.
        a.onBackPressed();
        assertEquals(a.getString(R.string.dlg_msg_stop_recording_before_exit), text(R.id.dlg_message));
        press(DialogInterface.BUTTON_NEGATIVE);
        click(a, "File");
        click(a, "New");
        assertEquals(a.getString(R.string.dlg_msg_stop_recording_before_new), text(R.id.dlg_message));
        press(DialogInterface.BUTTON_NEGATIVE);
        click(a, "Open");
        assertEquals(a.getString(R.string.dlg_msg_stop_recording_before_open), text(R.id.dlg_message));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, a.getDataManager().getTrackList().size());

        click(a, "Tracks");
        // Pressing record again opens the stop dialog. Unchecking show location before confirming
        // stops the recording, keeps its 3 points and resets the button's description.
        click((View) a.findViewById(R.id.record_track));
        ((CheckBox) dialog().findViewById(R.id.checkbox_show_location)).setChecked(false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.getDataManager().isRecording());
        assertFalse(rec.isRecording());
        assertEquals(3, rec.getNumPoints());
        assertEquals(a.getString(R.string.desc_record), ((View) a.findViewById(R.id.record_track)).getContentDescription());
        assertEquals(a.getString(R.string.recording_stopped), ShadowToast.getTextOfLatestToast());
        assertFalse(Util.shouldDisplayLocationOnMap(a, false));
    }

    @Test
    public void fullScreenReturnsToTheTabItWasEnteredFrom() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        MapsActivity a = launch(writeFile("full.gpx", TWO_TRACKS_GPX));
        fix(46.5, 7.5, 0);
        click(a, "Tracks");
        click(a, "Full screen");
        ((CheckBox) dialog().findViewById(R.id.dont_display_this_again)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MapsActivity.TABS.TAB_FULL_SCREEN_MAP, a.getCurrentTab());
        assertEquals(46.5, map(a).getCameraPosition().target.latitude, 1e-9);
        a.onBackPressed();
        // Confirming Back leaves full screen for the tab it was entered from, here Tracks.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MapsActivity.TABS.TAB_TRACKLIST, a.getCurrentTab());

        click(a, "Edit");
        click(a, "Full screen");
        assertEquals(MapsActivity.TABS.TAB_FULL_SCREEN_MAP, a.getCurrentTab());
        // A long click on the full-screen map opens a dialog whose positive button returns to the
        // Edit tab it came from.
        a.onMapLongClick(new LatLng(47.0, 8.0));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MapsActivity.TABS.TAB_EDIT, a.getCurrentTab());
    }

    @Test
    public void navInfoTellsTheWayToTheTargetAndTheNearestWaypointAndTrack() throws Exception {
        shadowOf(app).grantPermissions(FINE);
        MapsActivity a = launch(writeFile("nav.gpx", NAV_GPX));
        // 8.000922 lies about 70 m east of Diag's start, the point the NAV_GPX comment measures
        // from.
        fix(47.0, 8.000922, 0);
        click(a, "Full screen");
        press(DialogInterface.BUTTON_POSITIVE);
        // The target is 0.01 degrees of latitude north of the fix, about 1.11 km, as the first
        // assertion expects.
        a.onMapClick(new LatLng(47.01, 8.000922));
        settle();
        AlertDialog nav = (AlertDialog) a.getNavInfoDialog();
        String info = navInfo(a);
        assertTrue(info, info.contains("47.01, 8.000922: 1.11 km"));
        assertTrue(info, info.contains("<FONT COLOR='RED'>Hut</FONT> : "));
        assertTrue(info, info.contains("<FONT COLOR='RED'>Diag</FONT> : 35 m"));

        Button hold = nav.findViewById(R.id.button_hold);
        // Hold stops the content from refreshing, and the button then offers Refresh.
        click(hold);
        assertEquals(a.getString(R.string.navinfo_button_refresh), hold.getText().toString());
        click(nav.findViewById(R.id.button_navinfo_settings));
        AlertDialog settings = dialog();
        ((EditText) settings.findViewById(R.id.navinfosettings_refreshTime)).setText("0");
        click(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(a.getString(R.string.error_navinfo_refresh_time), text(android.R.id.message));
        assertEquals(5, Util.getNavInfoRefreshTime(a));
        ((EditText) settings.findViewById(R.id.navinfosettings_refreshTime)).setText("1");
        ((EditText) settings.findViewById(R.id.navinfosettings_hideTime)).setText("1.5");
        click(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(a.getString(R.string.error_navinfo_hide_time), text(android.R.id.message));
        ((EditText) settings.findViewById(R.id.navinfosettings_hideTime)).setText("1");
        click(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(settings.isShowing());
        assertEquals(1, Util.getNavInfoRefreshTime(a));

        // The full-screen button hides nav info; with a hide time of 1, it shows again once 1.3 s
        // have passed and the looper settles.
        click(nav.findViewById(R.id.button_navinfo_fullscreen));
        assertFalse(nav.isShowing());
        Thread.sleep(1300);
        settle();
        assertTrue(nav.isShowing());

        // After Refresh is pressed again, the RED nearest-item lines are gone; a new fix 10 s
        // later appears in the content within 1.3 s at the 1 s refresh time.
        click(hold);
        assertEquals(a.getString(R.string.navinfo_button_hold), hold.getText().toString());
        assertFalse(navInfo(a), navInfo(a).contains("RED"));
        fix(47.0001, 8.000922, 10);
        Thread.sleep(1300);
        settle();
        assertTrue(navInfo(a), navInfo(a).contains("47.0001, 8.000922"));

        click(nav.findViewById(R.id.close_dialog));
        assertFalse(nav.isShowing());
        // Closing nav info clears the navigation target.
        assertNull(a.getDataManager().getNavigationTarget());
        Segment diag = a.getDataManager().getTrackList().get(0).getSegments().get(0);
        // A click on a track line opens nav info for the selected track, and a click on a marker
        // opens it for the selected waypoint.
        a.onPolylineClick(diag.getGraphLine());
        settle();
        assertTrue(navInfo(a), navInfo(a).contains(a.getString(R.string.navinfo_label_selected_track) + ": Diag : "));
        click(a.getNavInfoDialog().findViewById(R.id.close_dialog));
        a.onMarkerClick(a.getWaypoints().get(0).getGraphObject());
        settle();
        assertTrue(navInfo(a), navInfo(a).contains(a.getString(R.string.navinfo_label_selected_waypoint) + ": Hut : "));
        click(a.getNavInfoDialog().findViewById(R.id.close_dialog));
    }
}
