/*
 * Writes a list of tracks and their points into an SQLite database file on a background thread. It
 * then posts exactly one success or failure callback to the main looper. writeDb does all the work
 * inside one transaction, so the file ends up either fully rewritten or left as it was.
 */
package com.midedor.trackEditor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Exports tracks and their points to an SQLite database, off the UI thread.
 */
public class DbManager {

    public interface DbExportResultHandler {
        void handleDbExportSuccess();

        void handleDbExportFailure(String message);
    }

    /**
     * Replaces the tables "tracks" and "points" in the database at path (created when missing),
     * then reports exactly one result on the main looper.
     */
    public static void exportToDb(final String path, final List<Track> tracks,
                                  final DbExportResultHandler handler) {
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    // A null path fails early with a readable message instead of reaching SQLite.
                    if (path == null) {
                        throw new IllegalArgumentException("No file name given for the export");
                    }
                    writeDb(path, tracks);
                } catch (Exception e) {
                    // Uses the exception's own message and falls back to toString when the
                    // exception has none.
                    error = (e.getMessage() != null) ? e.getMessage() : e.toString();
                }
                final String message = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (message == null) {
                            handler.handleDbExportSuccess();
                        } else {
                            handler.handleDbExportFailure(message);
                        }
                    }
                });
            }
        }).start();
    }

    protected static void writeDb(String path, List<Track> tracks) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The drops, the creates and every insert share one transaction. If any step throws,
        // endTransaction runs without setTransactionSuccessful and everything is rolled back,
        // including the drops.
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS points");
            db.execSQL("DROP TABLE IF EXISTS tracks");
            db.execSQL("CREATE TABLE tracks (id INTEGER PRIMARY KEY, name TEXT, color INTEGER, hidden INTEGER)");
            db.execSQL("CREATE TABLE points (track_id INTEGER, seq INTEGER, lat REAL, lon REAL,"
                    + " ele TEXT, time TEXT, hr TEXT)");
            // Track ids are assigned 1, 2, 3 and so on in list order, and points.track_id refers
            // to them. seq restarts at 0 for each track, so the third point of the second track is
            // stored with track_id 2 and seq 2.
            int trackId = 0;
            for (Track track : tracks) {
                trackId += 1;
                ContentValues tv = new ContentValues();
                tv.put("id", trackId);
                tv.put("name", track.getName());
                tv.put("color", track.getColor());
                tv.put("hidden", track.isHidden() ? 1 : 0);
                db.insertOrThrow("tracks", null, tv);
                int seq = 0;
                for (TrackPoint point : track.getCopyOfPointsList()) {
                    ContentValues pv = new ContentValues();
                    pv.put("track_id", trackId);
                    pv.put("seq", seq++);
                    pv.put("lat", point.getLatitude());
                    pv.put("lon", point.getLongitude());
                    // Elevation, time and heart rate are stored as the strings the points hold, in
                    // TEXT columns.
                    pv.put("ele", point.getElevation());
                    pv.put("time", point.getTimestamp());
                    pv.put("hr", point.getHeartRate());
                    db.insertOrThrow("points", null, pv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // The database is closed even on failure, after the transaction has ended.
            db.endTransaction();
            db.close();
        }
    }
}
