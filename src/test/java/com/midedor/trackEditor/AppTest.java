package com.midedor.trackEditor;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

// Shared start of the job tests: launches MapsActivity as the launcher does and lets its
// background work and posts run.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String TWO_TRACKS_GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
            + "<wpt lat=\"47.0\" lon=\"8.0\"><name>Hut</name></wpt>"
            + "<trk><name>North</name><trkseg><trkpt lat=\"47.0\" lon=\"8.0\"><ele>500</ele></trkpt>"
            + "<trkpt lat=\"47.01\" lon=\"8.0\"/><trkpt lat=\"47.02\" lon=\"8.0\"/></trkseg></trk>"
            + "<trk><name>East</name><trkseg><trkpt lat=\"47.0\" lon=\"8.01\"/>"
            + "<trkpt lat=\"47.0\" lon=\"8.02\"/></trkseg></trk></gpx>";

    // The app's singletons outlive a test in the same JVM; each test starts as a new process would.
    @Before
    public void startAfresh() throws Exception {
        for (Field f : new Field[] {DataManager.class.getDeclaredField("sDataManager"),
                GpxFileManager.class.getDeclaredField("sGpxFileManager"),
                GpsManager.class.getDeclaredField("sLocationManager"),
                MapsActivity.class.getDeclaredField("sProgressDialog")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    // The app bound its service in onCreate, before a test could hand Robolectric the real one;
    // binding again through the app's own start connects it.
    static EditorApplication bindLocationService() {
        EditorApplication app = (EditorApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GTXService.class),
                Robolectric.setupService(GTXService.class).onBind(null));
        app.startService();
        return app;
    }

    static File writeFile(String name, String content) throws IOException {
        // A folder of its own, so that no earlier test's pending auto-save writes over it.
        File file = new File(Files.createTempDirectory("gpx").toFile(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    static ActivityController<MapsActivity> sController;

    static MapsActivity launch(File data) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.midedor.trackEditor", MapsActivity.class.getName());
        if (data != null) {
            intent.setData(Uri.fromFile(data));
        }
        sController = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        settle();
        return sController.get();
    }

    // A configuration change re-creates the last launched activity.
    static MapsActivity recreate() {
        sController.recreate();
        settle();
        return sController.get();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static GoogleMap map(MapsActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        settle();
        return map[0];
    }

    // Taps the shown view labelled text, as the user taps a button.
    static void click(MapsActivity activity, String text) {
        View view = viewWithText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        settle();
    }

    // A row of a list as its adapter builds it, and the name in a Tracks tab row.
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static TextView name(ListView list, int position) {
        return row(list, position).findViewById(R.id.list_trackName);
    }

    static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Background reads and writes post their results to the main looper; work behind the progress
    // dialog is waited for.
    static void settle() {
        for (int i = 0; i < 20 || (MapsActivity.sProgressDialog != null && i < 1000); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
