/*
 * Drives the File tab's jobs end to end through a launched MapsActivity: open, open and add, save,
 * save as, new, export, auto-save and the exit prompt on Back. Each test writes its GPX into a
 * fresh temp folder, launches the activity on it, taps buttons by their visible text and answers
 * the file picker by request code (101 open, 102 open and add, 103 save as, 104 export). It then
 * checks the loaded tracks and waypoints, the dialogs, the toasts and the files on disk. The
 * helpers build on AppTest's launch, click, dialog and settle.
 */
package com.midedor.trackEditor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lamerman.FileDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileJobsTest extends AppTest {
    /**
     * Holds a waypoint with elevation and an escaped description, a track carrying the app's
     * te:style extension (Red, hidden) with timed points and a fractional elevation, and a track
     * with neither, so a save and reload covers each of these fields.
     */
    static final String RICH_GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\""
            + " xmlns:te=\"urn:com.midedor.trackEditor:gpx\">"
            + "<wpt lat=\"46.5\" lon=\"7.5\"><ele>900</ele><name>Lake</name><desc>Shore &amp; beach</desc></wpt>"
            + "<trk><name>Ridge</name><extensions><te:style color=\"Red\" hidden=\"true\"/></extensions><trkseg>"
            + "<trkpt lat=\"46.5\" lon=\"7.5\"><ele>900</ele><time>2020-05-01T10:00:00Z</time></trkpt>"
            + "<trkpt lat=\"46.51\" lon=\"7.51\"><ele>950.5</ele><time>2020-05-01T10:10:00Z</time></trkpt>"
            + "</trkseg></trk><trk><name>Valley</name><trkseg><trkpt lat=\"46.49\" lon=\"7.49\"/>"
            + "<trkpt lat=\"46.48\" lon=\"7.5\"/><trkpt lat=\"46.47\" lon=\"7.52\"/></trkseg></trk></gpx>";

    @Before
    public void grantStorage() {
        // Granted to the application before each test, so that the write-storage permission counts
        // as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static String message() {
        // String.valueOf turns a dialog without a message into the text "null" rather than
        // throwing, so a failed assertion still prints a value.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static void press(int which) {
        // which is one of the AlertDialog.BUTTON_ constants, and the press always goes to the
        // latest dialog.
        dialog().getButton(which).performClick();
        settle();
    }

    private static Intent answerPicker(MapsActivity a, int requestCode, Intent result) {
        // Takes the next pending start-for-result and checks its request code before delivering
        // RESULT_OK with result, so a job that started a different picker fails here; the started
        // intent is returned so the caller can check which picker it was.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        settle();
        return started.intent;
    }

    /**
     * The in-app FileDialog answers with its path in the RESULT_PATH extra; the Android-style
     * picker answers with a Uri in the data instead, as later in the first test.
     */
    private static Intent path(File file) {
        return new Intent().putExtra("RESULT_PATH", file.getPath());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 150 times with a 100 ms sleep and a settle each time, then asserts once
        // more, so a timeout fails with the condition still false.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // A user's edit: a waypoint made by a long press on the Edit tab.
    private static void addWaypoint(MapsActivity a) {
        // The long press opens the waypoint dialog; naming the waypoint Camp and confirming it
        // adds it, which the later checks count on as an unsaved change.
        a.onMapLongClick(new LatLng(46.6, 7.6));
        ((EditText) dialog().findViewById(R.id.waypoint_name)).setText("Camp");
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static String describe(MapsActivity a) {
        StringBuilder sb = new StringBuilder();
        for (Track t : a.getDataManager().getTrackList()) {
            // One line per track with its name, colour and hidden flag, then each point's
            // latitude, longitude, elevation and timestamp; waypoints follow with position, name
            // and description, so comparing two such strings checks that a save and reload kept
            // all of them.
            sb.append(t.getName()).append(' ').append(t.getColor()).append(' ').append(t.isHidden()).append(':');
            for (TrackPoint p : t.getCopyOfPointsList()) {
                sb.append(p.getLatitude()).append(',').append(p.getLongitude()).append(',')
                        .append(p.getElevation()).append(',').append(p.getTimestamp()).append(';');
            }
            sb.append('\n');
        }
        for (Waypoint w : a.getWaypoints()) {
            sb.append(w.getLatitude()).append(',').append(w.getLongitude()).append(' ')
                    .append(w.getName()).append('/').append(w.getDescription()).append('\n');
        }
        return sb.toString();
    }

    private static String text(MapsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void openAsksAboutUnsavedChangesThenReplacesTheData() throws Exception {
        MapsActivity activity = launch(writeFile("first.gpx", TWO_TRACKS_GPX));
        File second = writeFile("second.gpx", RICH_GPX);
        addWaypoint(activity);
        click(activity, "File");
        click(activity, "Open");
        // The added waypoint makes the data unsaved, so Open asks first; pressing the negative
        // button leads on to the picker.
        assertEquals(activity.getString(R.string.dlg_msg_unsaved_changes), message());
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent picker = answerPicker(activity, 101, path(second));
        assertEquals(FileDialog.class.getName(), picker.getComponent().getClassName());
        // Opening a file returns the view to the Edit tab.
        assertEquals(MapsActivity.TABS.TAB_EDIT, activity.getCurrentTab());
        assertEquals("[Ridge, Valley]", activity.getDataManager().getTrackList().stream().map(Track::getName).toList().toString());
        assertEquals("Lake", activity.getWaypoints().get(0).getName());
        assertEquals(1, activity.getWaypoints().size());
        // The camera ends inside the new tracks' bounds, latitude 46.47 to 46.51 and longitude
        // 7.49 to 7.52.
        LatLng target = map(activity).getCameraPosition().target;
        assertTrue(target.latitude > 46.47 && target.latitude < 46.51 && target.longitude > 7.49 && target.longitude < 7.52);
        // A freshly opened file carries no unsaved changes and becomes the current file, shown on
        // the File tab with Save enabled.
        assertFalse(activity.isUnsavedChanges());
        click(activity, "File");
        assertEquals("second.gpx", text(activity, R.id.current_filename));
        assertTrue(activity.findViewById(R.id.save).isEnabled());

        // The Android-style picker answers with a file Uri.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(
                activity.getString(R.string.pref_key_file_dialog_style),
                activity.getString(R.string.pref_value_file_dialog_android)).commit();
        // With the Android style set, the same request code 101 now starts ACTION_OPEN_DOCUMENT,
        // which is answered with a file Uri.
        click(activity, "Open");
        picker = answerPicker(activity, 101, new Intent().setData(Uri.fromFile(writeFile("third.gpx", TWO_TRACKS_GPX))));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(2, activity.getDataManager().getTrackList().size());
        assertEquals("Hut", activity.getWaypoints().get(0).getName());
    }

    @Test
    public void openAndAddKeepsTheDataAndMarksItUnsaved() throws Exception {
        MapsActivity activity = launch(writeFile("base.gpx", TWO_TRACKS_GPX));
        click(activity, "File");
        click(activity, "Open and add");
        answerPicker(activity, 102, path(writeFile("added.gpx", RICH_GPX)));
        // Adding first asks for merge options; with the defaults confirmed, RICH_GPX's two tracks
        // join the two already loaded (4) and its Lake waypoint joins Hut (2).
        assertEquals(activity.getString(R.string.dlg_title_merge_options), shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, activity.getDataManager().getTrackList().size());
        assertEquals(2, activity.getWaypoints().size());
        assertTrue(activity.isUnsavedChanges());

        // Merging leaves out the waypoints already there.
        click(activity, "File");
        click(activity, "Open and add");
        answerPicker(activity, 102, path(writeFile("again.gpx", TWO_TRACKS_GPX)));
        // merge_no is clicked before confirming; the two tracks are still added, giving 6, while
        // the waypoint count stays at 2.
        dialog().findViewById(R.id.merge_no).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(6, activity.getDataManager().getTrackList().size());
        assertEquals(2, activity.getWaypoints().size());
    }

    @Test
    public void saveBacksUpAndWritesWhatReadsBackTheSame() throws Exception {
        File file = writeFile("rich.gpx", RICH_GPX);
        MapsActivity activity = launch(file);
        File backup = new File(Util.getBackupsDirectory(activity), "rich.gpx");
        // The backup is deleted first, so whatever is found there afterwards comes from this Save.
        backup.delete();
        String before = describe(activity);
        click(activity, "File");
        click(activity, "Save");
        // Saving a writable current file starts no picker; the toast marks the end of the
        // background write.
        waitFor(() -> activity.getString(R.string.info_write_gpx_file).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The backup holds the file exactly as it was before the save, while the saved file
        // carries the app's own creator, and reloading it must describe the same tracks and
        // waypoints.
        assertEquals(RICH_GPX, new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("creator=\"com.midedor.trackEditor\""));
        assertEquals(before, describe(launch(file)));
    }

    @Test
    public void saveAsWritesANewFileThatBecomesCurrent() throws Exception {
        MapsActivity activity = launch(writeFile("orig.gpx", RICH_GPX));
        String before = describe(activity);
        // Deleted first, so waitFor can only see this run's write.
        File copy = new File(System.getProperty("java.io.tmpdir"), "copy.gpx");
        copy.delete();
        click(activity, "File");
        click(activity, "Save as");
        answerPicker(activity, 103, path(copy));
        waitFor(copy::exists);
        assertEquals("copy.gpx", text(activity, R.id.current_filename));
        assertEquals(activity.getString(R.string.info_write_gpx_file), ShadowToast.getTextOfLatestToast());

        // A name in a folder that doesn't exist fails and leaves the current file as it was.
        click(activity, "Save as");
        // A target in a folder that isn't there ends in a message naming it; copy.gpx stays
        // current and reloads with the data that came from orig.gpx.
        answerPicker(activity, 103, path(new File(copy.getParentFile(), "nofolder/x.gpx")));
        assertTrue(message().contains("nofolder"));
        assertEquals("copy.gpx", text(activity, R.id.current_filename));
        assertEquals(before, describe(launch(copy)));
    }

    @Test
    public void aBackupOpensReadOnlyAndCannotBeSavedIntoTheBackupsFolder() throws Exception {
        // launch(null) starts with no file only to find the backups directory, which is then
        // created and seeded with old.gpx.
        File backups = Util.getBackupsDirectory(launch(null));
        backups.mkdirs();
        File backup = new File(backups, "old.gpx");
        Files.write(backup.toPath(), TWO_TRACKS_GPX.getBytes("UTF-8"));
        MapsActivity activity = launch(backup);
        // Opening a file inside the backups folder warns that it is a backup, and confirming
        // starts the Save-as picker (103).
        assertEquals(activity.getString(R.string.dlg_msg_file_is_a_backup), message());
        press(AlertDialog.BUTTON_POSITIVE);
        File target = new File(backups, "new.gpx");
        target.delete();
        // A target inside the backups folder is refused with a message mentioning backup, and no
        // file is written.
        answerPicker(activity, 103, path(target));
        waitFor(() -> message().contains("backup"));
        assertFalse(target.exists());

        click(activity, "File");
        click(activity, "Save");
        // Save with a read-only current file goes to the Save-as picker instead of writing, so the
        // backup's bytes stay as they were.
        assertEquals(103, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(TWO_TRACKS_GPX, new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
    }

    @Test
    public void aFileThatIsNotGpxOrCutShortLeavesTheDataAsItWas() throws Exception {
        MapsActivity activity = launch(writeFile("good.gpx", TWO_TRACKS_GPX));
        click(activity, "File");
        click(activity, "Open and add");
        // The non-GPX file and the one cut to its first 300 characters both end in the parse-error
        // dialog; its message, built with an empty argument and trimmed, is compared as a prefix,
        // so the detail after it is ignored.
        answerPicker(activity, 102, path(writeFile("notes.txt", "<html><body>hello</body></html>")));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(message(), message().startsWith(activity.getString(R.string.dlg_msg_parse_error, "").trim()));
        click(activity, "File");
        click(activity, "Open and add");
        answerPicker(activity, 102, path(writeFile("cut.gpx", TWO_TRACKS_GPX.substring(0, 300))));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(message(), message().startsWith(activity.getString(R.string.dlg_msg_parse_error, "").trim()));
        // After both failures the first file's two tracks and one waypoint remain, and nothing is
        // marked unsaved.
        assertEquals(2, activity.getDataManager().getTrackList().size());
        assertEquals(1, activity.getWaypoints().size());
        assertFalse(activity.isUnsavedChanges());
    }

    @Test
    public void newAsksAboutUnsavedChangesThenClearsEverything() throws Exception {
        MapsActivity activity = launch(writeFile("keep.gpx", TWO_TRACKS_GPX));
        addWaypoint(activity);
        click(activity, "File");
        click(activity, "New");
        // The neutral button closes the prompt and keeps the data; the negative one below clears
        // tracks and waypoints, leaves no current file and disables Save.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, activity.getDataManager().getTrackList().size());
        click(activity, "New");
        assertEquals(activity.getString(R.string.dlg_msg_unsaved_changes), message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, activity.getDataManager().getTrackList().size());
        assertEquals(0, activity.getWaypoints().size());
        assertFalse(activity.isUnsavedChanges());
        assertEquals(activity.getString(R.string.info_no_current_filename), text(activity, R.id.label_current_filename));
        assertFalse(activity.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void exportWritesEveryTrackWithItsPoints() throws Exception {
        MapsActivity activity = launch(writeFile("export.gpx", TWO_TRACKS_GPX));
        File db = new File(System.getProperty("java.io.tmpdir"), "export.db");
        db.delete();
        click(activity, "File");
        click(activity, "Export");
        answerPicker(activity, 104, path(db));
        waitFor(() -> activity.getString(R.string.info_export).equals(ShadowToast.getTextOfLatestToast()));
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Counts points per track through track_id, so North with 3 points and East with 2 give
        // "North3 East2 " in track id order.
        Cursor c = database.rawQuery("SELECT name, COUNT(*) FROM tracks JOIN points ON track_id = id GROUP BY id ORDER BY id", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append(c.getInt(1)).append(' ');
        }
        c.close();
        database.close();
        assertEquals("North3 East2 ", rows.toString());
        // The progress dialog field is back to null once the export has finished.
        assertNull(MapsActivity.sProgressDialog);
    }

    @Test
    public void exportThroughTheSystemPickerReportsAFailure() throws Exception {
        MapsActivity activity = launch(writeFile("export2.gpx", TWO_TRACKS_GPX));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(
                activity.getString(R.string.pref_key_file_dialog_style),
                activity.getString(R.string.pref_value_file_dialog_android)).commit();
        click(activity, "File");
        click(activity, "Export");
        File db = new File(System.getProperty("java.io.tmpdir"), "saf.db");
        // A file Uri is given to export's system-picker path; the test waits until no progress
        // dialog is left and then needs only a message with some text.
        answerPicker(activity, 104, new Intent().setData(Uri.fromFile(db)));
        waitFor(() -> MapsActivity.sProgressDialog == null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(message().length() > 0);
    }

    @Test
    public void autoSaveWritesTheCurrentFileAfterAChange() throws Exception {
        File file = writeFile("auto.gpx", TWO_TRACKS_GPX);
        MapsActivity activity = launch(file);
        addWaypoint(activity);
        assertTrue(activity.isUnsavedChanges());
        click(activity, "Tracks");
        // The polyline click picks the East track's first segment, the one the later Reverse is
        // made on.
        activity.onPolylineClick(activity.getTrackList().get(1).getSegments().get(0).getGraphLine());
        settle();
        // The write's success waits in the main looper until the reverse, an edit made during
        // the write, is done; that edit stays unsaved.
        for (int i = 0; i < 150 && !new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Camp"); i++) {
            Thread.sleep(100);
        }
        assertFalse(activity.isUnsavedChanges());
        activity.findViewById(R.id.reverse).performClick();
        // After Reverse the test waits until no auto-save is scheduled; the data is still unsaved,
        // and a fresh launch of the file shows Camp as the second waypoint, after Hut.
        waitFor(() -> !activity.getDataManager().isAutoSaveScheduled());
        assertTrue(activity.isUnsavedChanges());
        assertEquals("Camp", launch(file).getWaypoints().get(1).getName());
    }

    @Test
    public void theFirstChangeWithNoFileInvitesToSave() throws Exception {
        MapsActivity activity = launch(writeFile("invite.gpx", TWO_TRACKS_GPX));
        click(activity, "File");
        click(activity, "New");
        click(activity, "Edit");
        addWaypoint(activity);
        // With no current file after New, the first change offers to save it to a file; the
        // positive button starts the Save-as picker (103), and a second change doesn't offer it
        // again.
        assertEquals(activity.getString(R.string.dlg_msg_save_to_file), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(103, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        addWaypoint(activity);
        assertNotEquals(activity.getString(R.string.dlg_msg_save_to_file), message());
    }

    @Test
    public void backOffersSaveOrDiscardWithChangesAndExitOrStayWithout() throws Exception {
        File file = writeFile("back.gpx", TWO_TRACKS_GPX);
        MapsActivity activity = launch(file);
        addWaypoint(activity);
        // With unsaved changes, Back offers to save or to discard and exit; the positive button
        // saves to back.gpx, whose text then holds the waypoint's latitude 46.6.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.dlg_msg_confirm_discard_and_exit), message());
        assertEquals(activity.getString(R.string.dlg_button_discard_and_exit), dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !activity.isUnsavedChanges());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("46.6"));

        // With nothing unsaved, Back only asks to confirm the exit; the negative button closes the
        // dialog and the activity keeps running.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.dlg_msg_confirm_exit), message());
        assertEquals(activity.getString(R.string.dlg_button_exit), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
