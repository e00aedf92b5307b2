/*
 * Covers the settings screen, the help buttons, the welcome dialogs and the app update check.
 * setPref changes settings the way a user would, by tapping a preference and answering its dialog,
 * and the tests then check stored values, summaries, location requests and map fields read by
 * reflection. Update checks go to a local HttpServer that serve starts on a free port and
 * announces through the trackEditor.updateUrl system property. mChecks counts requests for the
 * info file, and stopServer shuts the server down after each test. newStart resets MapsActivity's
 * static flags as a new process start would, and await settles repeatedly until a condition holds.
 */
package com.midedor.trackEditor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsHelpUpdateJobsTest extends AppTest {
    private HttpServer mServer;
    /**
     * Incremented on the server's threads and read on the test thread, hence an AtomicInteger; it
     * keeps counting across several serve calls within one test.
     */
    private final AtomicInteger mChecks = new AtomicInteger();

    @After
    public void stopServer() {
        // mServer stays null in tests that never call serve.
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    @Test
    public void settingsKeepTheirValuesAndReconfigureTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Welcomes count as already shown and the update check as done, so no start-up dialog gets
        // in the way.
        newStart(true, true);
        MapsActivity activity = launch(writeFile("settings.gpx", TWO_TRACKS_GPX));
        // The service is connected by hand through the application's connection object, which lets
        // the settings reach location updates.
        GTXService service = Robolectric.setupService(GTXService.class);
        ((EditorApplication) app).mServiceConnection.onServiceConnected(null, service.onBind(null));
        settle();
        activity.onPolylineClick(activity.getDataManager().getTrackList().get(0).getSegments().get(0).getGraphLine());
        // The first segment's info shows kilometres before the units setting is changed.
        assertTrue(info(activity).contains(" km"));

        SettingsFragment settings = openSettings(activity);
        assertEquals("5", settings.findPreference(activity.getString(R.string.pref_key_gps_min_distance)).getSummary());
        // Zero, a negative number, a fraction, text and an empty string are each rejected with an
        // error dialog, which is dismissed before the next try; the limit stays at its value of
        // 50.
        for (String bad : new String[] {"0", "-3", "2.5", "x", ""}) {
            setPref(settings, R.string.pref_key_proximity_limit_track, bad);
            assertEquals(activity.getString(R.string.error_must_be_positive_integer), message(ShadowDialog.getLatestDialog()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(50, Util.getTrackProximityLimit(activity));

        // A unique name under the temp directory, so the app has to create the root folder itself.
        File root = new File(System.getProperty("java.io.tmpdir"), "gpxroot" + System.nanoTime());
        int[] keys = {R.string.pref_key_gps_min_distance, R.string.pref_key_gps_min_interval,
                R.string.pref_key_navinfo_refresh_time, R.string.pref_key_hide_navinfo_time,
                R.string.pref_key_proximity_limit_waypoint, R.string.pref_key_proximity_limit_track,
                R.string.pref_key_base_map, R.string.pref_key_units, R.string.pref_key_root_folder,
                R.string.pref_key_show_location, R.string.pref_key_show_location_full_screen,
                R.string.pref_key_list_only_gpx, R.string.pref_key_save_to_gpx,
                R.string.pref_key_announce_auto_save, R.string.pref_key_file_dialog_style};
        // Runs parallel to keys: values[i] is what keys[i] is set to and later read back.
        String[] values = {"25", "7", "3", "4", "30", "40", "2", "british", root.getPath(),
                "true", "false", "false", "false", "true", "android"};
        for (int i = 0; i < keys.length; i++) {
            setPref(settings, keys[i], values[i]);
        }
        assertEquals("25", settings.findPreference(activity.getString(R.string.pref_key_gps_min_distance)).getSummary());
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The interval setting 7 and the distance setting 25 show up as a GPS request of 7000 ms
        // and 25 m.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(r -> r.getIntervalMillis() == 7000 && r.getMinUpdateDistanceMeters() == 25));
        Object map = field(activity, "mMap");
        // The base map value "2" reaches the map as mMapType 2, and show_location turns on the
        // location layer.
        assertEquals(2, field(map, "mMapType"));
        assertEquals(true, field(map, "mMyLocationEnabled"));
        assertTrue(root.isDirectory());

        // Leaving through the File tab and reopening Settings checks that every value was stored,
        // not just shown.
        click(activity, "File");
        settings = openSettings(activity);
        for (int i = 0; i < keys.length; i++) {
            assertEquals(values[i], value(settings.findPreference(activity.getString(keys[i]))));
        }
        assertEquals(4, Util.getNavInfoHideTime(activity));
        assertEquals(30, Util.getWaypointProximityLimit(activity));
        assertFalse(Util.listOnlyGPXfiles(activity));
        assertTrue(Util.shouldAnnounceAutoSave(activity));

        setPref(settings, R.string.pref_key_show_location, "false");
        setPref(settings, R.string.pref_key_file_dialog_style, "gpx");
        // Turning show_location off disables the map's location layer at once.
        assertEquals(false, field(map, "mMyLocationEnabled"));
        click(activity, "File");
        click(activity, "Open");
        // With the file dialog style set to "gpx", Open starts a picker for a result whose
        // START_PATH is the chosen root folder.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(root.getPath(), picker.getStringExtra("START_PATH"));
        click(activity, "Edit");
        String british = info(activity);
        // The british units setting turns the info from kilometres into miles.
        assertTrue(british, british.contains(" mi") && !british.contains(" km"));
    }

    @Test
    public void eachHelpButtonOpensItsTopic() throws Exception {
        newStart(true, true);
        MapsActivity activity = launch(null);
        // Runs parallel to pages; each layout is inflated on its own, and its button labelled Help
        // must start HelpActivity with the matching page.
        int[] layouts = {R.layout.fragment_file, R.layout.fragment_edit, R.layout.fragment_tracklist,
                R.layout.fragment_segmentlist, R.layout.fragment_reduce, R.layout.fragment_average,
                R.layout.fragment_running_average, R.layout.fragment_settings_outer, R.layout.dialog_reduce,
                R.layout.dialog_running_average, R.layout.dialog_merge_options, R.layout.dialog_fit_options,
                R.layout.dialog_navinfo, R.layout.dialog_navinfo_settings};
        String[] pages = {"file_tab", "edit_tab", "tracklist_tab", "segmentlist_tab", "reduce_tab",
                "average_tab", "running_average_tab", "settings", "reduce_dialog", "running_average_dialog",
                "merge_from_added_file", "fit_options", "navinfo", "navinfo_settings"};
        for (int i = 0; i < layouts.length; i++) {
            View view = LayoutInflater.from(activity).inflate(layouts[i], null);
            find(view, "Help").performClick();
            String page = helpPage(activity);
            assertEquals(pages[i] + ".html", page);
            // Opening the asset throws if the page is missing, so every named topic must exist.
            activity.getAssets().open(page).close();
        }
        Intent intent = new Intent(activity, HelpActivity.class).putExtra("helpFile", "toc.html");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        // HelpActivity loads the requested file from the app's assets into its WebView.
        assertEquals("file:///android_asset/toc.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void welcomeOnFirstStartThenNewVersionWelcomeOnce() throws Exception {
        // Static flags are cleared but no preference is stored, so the first-start welcome
        // appears.
        newStart(false, true);
        MapsActivity activity = launch(null);
        Dialog welcome = ShadowDialog.getLatestDialog();
        ((CheckBox) welcome.findViewById(R.id.read_manual_now)).setChecked(true);
        ((AlertDialog) welcome).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        // With read_manual_now checked, the neutral button opens the table of contents.
        assertEquals("toc.html", helpPage(activity));
        launch(null);
        // A second launch in the same process shows no new dialog, because the static flag is
        // still set.
        assertSame(welcome, ShadowDialog.getLatestDialog());
        newStart(false, true);
        launch(null);
        // After a new start the welcome appears again, because its preference was never turned
        // off.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.read_manual_now));

        // An update from an older version: the welcome was turned off, the new version's is not.
        Util.storeBooleanPreference(activity, R.string.pref_key_show_welcome, false);
        // Welcome off but the new version's welcome on stands for an update from an older version.
        Util.storeBooleanPreference(activity, R.string.pref_key_show_v30_welcome, true);
        newStart(false, true);
        activity = launch(null);
        Dialog update = ShadowDialog.getLatestDialog();
        ((CheckBox) update.findViewById(R.id.show_release_notes)).setChecked(true);
        ((CheckBox) update.findViewById(R.id.dont_display_this_again)).setChecked(true);
        ((AlertDialog) update).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        // With release notes requested, the neutral button opens the release notes; because
        // dont_display_this_again was checked, later starts show nothing new.
        assertEquals("release_notes.html", helpPage(activity));
        newStart(false, true);
        launch(null);
        assertSame(update, ShadowDialog.getLatestDialog());
    }

    @Test
    public void manualCheckDownloadsAndInstallsANewerVersion() throws Exception {
        newStart(true, true);
        MapsActivity activity = launch(null);
        // The server is started and stopped at once, so the URL points at a closed port; the
        // failed check still ends in the up-to-date message.
        serve(new File("stubs/update-site"));
        mServer.stop(0); // unreachable
        click(activity, "Settings");
        click(activity, "Check for update");
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.appIsUpToDate), message(ShadowDialog.getLatestDialog()));

        // A site whose version equals appDate also counts as up to date.
        serve(site(activity.getString(R.string.appDate)));
        Dialog error = ShadowDialog.getLatestDialog();
        click(activity, "Check for update");
        await(() -> ShadowDialog.getLatestDialog() != error);
        assertEquals(activity.getString(R.string.appIsUpToDate), message(ShadowDialog.getLatestDialog()));
        mServer.stop(0);

        serve(new File("stubs/update-site"));
        Dialog upToDate = ShadowDialog.getLatestDialog();
        click(activity, "Check for update");
        await(() -> ShadowDialog.getLatestDialog() != upToDate);
        Dialog offer = ShadowDialog.getLatestDialog();
        // The stub site offers an update, and the offer's message must contain the text of
        // whatsnew.txt.
        assertTrue(message(offer).contains(new String(Files.readAllBytes(new File("stubs/update-site/whatsnew.txt").toPath()))));
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() != offer);
        // Accepting the offer downloads the APK into the temp download folder with the same
        // content as the stub's file.
        File apk = new File(Util.getTempDownloadFolder(activity), "app-update.apk");
        assertEquals(Files.readString(new File("stubs/update-site/stuff/apk/app-update.apk").toPath()),
                Files.readString(apk.toPath()));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dlg_msg_apkProvenance), message(confirm));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the provenance message starts an install intent for the downloaded file with
        // the APK MIME type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void automaticCheckIsSilentOncePerStartAndRetriedAfterAnError() throws Exception {
        serve(new File("stubs/update-site"));
        // The server is unreachable and the check has not run yet, so the launch makes an
        // automatic check.
        mServer.stop(0); // unreachable
        newStart(true, false);
        MapsActivity activity = launch(null);
        // A failed automatic check resets the flag to false so that a later start retries it, and
        // it shows no dialog.
        await(() -> !MapsActivity.sAlreadyCheckedForAppUpdate);
        assertNull(ShadowDialog.getLatestDialog());

        serve(site(activity.getString(R.string.appDate)));
        launch(null);
        // The next launch fetches the info file exactly once and sets the flag; the launch after
        // that makes no further request.
        await(() -> mChecks.get() == 1 && MapsActivity.sAlreadyCheckedForAppUpdate);
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        launch(null);
        settle();
        assertEquals(1, mChecks.get());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void serve(File root) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // The request path is resolved under the given root, so the site's folder layout
            // decides what is served.
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.getName().equals(AppUpdate.INFO_FILE)) {
                mChecks.incrementAndGet();
            }
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gets a 404; a length of -1 tells the HttpServer that no body follows.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        // The app reads this system property as its update address.
        System.setProperty("trackEditor.updateUrl", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
    }

    // A copy of the update site whose version is the given date.
    private static File site(String version) throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        String info = Files.readString(new File("stubs/update-site/appinfo.txt").toPath());
        // Replaces the first line of the stub's info file with the given version and keeps
        // everything from the first newline on; a stub without a newline would make substring(-1)
        // throw.
        Files.writeString(new File(site, AppUpdate.INFO_FILE).toPath(), version + info.substring(info.indexOf('\n')));
        return site;
    }

    // As after a new start of the app's process.
    private static void newStart(boolean welcomed, boolean updateChecked) throws Exception {
        for (String name : new String[] {"sDisplayedWelcome", "sDisplayedCurrentVersionUpdateWelcome"}) {
            // These two flags are private statics, so they are cleared by reflection, while the
            // update flag is public and set directly.
            Field flag = MapsActivity.class.getDeclaredField(name);
            flag.setAccessible(true);
            flag.setBoolean(null, false);
        }
        MapsActivity.sAlreadyCheckedForAppUpdate = updateChecked;
        // Stores the preferences that mark both welcomes as done; with false, the stored
        // preferences are left as they are.
        if (welcomed) {
            Util.dontDisplayWelcomeEverAgain(RuntimeEnvironment.getApplication());
            Util.dontDisplayCurrentVersionUpdateWelcomeEverAgain(RuntimeEnvironment.getApplication());
        }
    }

    private static void await(BooleanSupplier done) {
        // At most 50 settle passes; the final assert fails if the condition still does not hold.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so inherited fields are
        // not found.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static View find(View view, String text) {
        // Depth-first search returning the first TextView, which includes buttons, whose text
        // equals the label; null if none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SettingsFragment openSettings(MapsActivity activity) {
        click(activity, "Settings");
        assertEquals(MapsActivity.TABS.TAB_SETTINGS, activity.getCurrentTab());
        // The settings screen is a platform fragment placed in container_ui.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container_ui);
    }

    // Taps the preference in the list, then answers its dialog as the user would.
    private static void setPref(SettingsFragment settings, int key, String value) {
        Preference pref = settings.findPreference(settings.getString(key));
        // Clicking a CheckBoxPreference toggles it, so one that already has the wanted value is
        // left alone.
        if (pref instanceof CheckBoxPreference && value.equals(value(pref))) {
            return;
        }
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Finds the preference's position in the screen's root adapter and simulates the list
        // click that opens its dialog or toggles it.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == pref) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        if (pref instanceof EditTextPreference) {
            ((EditTextPreference) pref).getEditText().setText(value);
            ((AlertDialog) ((DialogPreference) pref).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (pref instanceof ListPreference) {
            Dialog dialog = ((ListPreference) pref).getDialog();
            // findIndexOfValue gives the position of the entry whose value matches the wanted
            // string.
            shadowOf((AlertDialog) dialog).clickOnItem(((ListPreference) pref).findIndexOfValue(value));
            dialog.dismiss(); // done by a decor-view post that Robolectric does not run
        }
        settle();
    }

    private static String value(Preference pref) {
        // Gives the stored value as a string; check boxes become "true" or "false" to match the
        // values array.
        return pref instanceof EditTextPreference ? ((EditTextPreference) pref).getText()
                : pref instanceof ListPreference ? ((ListPreference) pref).getValue()
                : String.valueOf(((CheckBoxPreference) pref).isChecked());
    }

    private static String message(Dialog dialog) {
        // String.valueOf returns "null" for a dialog without a message instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    private static String helpPage(MapsActivity activity) {
        // The next started activity must be HelpActivity; its helpFile extra names the page.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("helpFile");
    }

    // The info dialog of the selection, as the Edit tab's Info button shows it.
    private static String info(MapsActivity activity) {
        click(activity, "Info");
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.browser);
        assertNotNull(web);
        // The WebView's last load data is Base64 encoded, so it is decoded back into the info
        // HTML.
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
        // Dismissing the dialog keeps the next getLatestDialog lookup from returning this info
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return html;
    }
}
