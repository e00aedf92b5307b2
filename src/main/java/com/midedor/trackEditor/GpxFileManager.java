/*
 * Turns GPX text from a FileLocator into Track and Waypoint objects, and turns those objects back
 * into GPX text. parse fills local lists, which reach the caller's processors only after the whole
 * file has parsed. makeGpx builds the complete document, which is then backed up and written under
 * mWriteLock. The current file and its display name live in the shared instance from
 * getGpxFileManager. They change only on the main looper, after a plain open or a non-silent save
 * succeeds.
 */
package com.midedor.trackEditor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes GPX files off the UI thread, reporting on the main looper, and keeps the
 * current file. Colour, hidden and display-only flags of tracks and waypoints are kept as
 * {@code <extensions><te:style color="Blue" hidden="true" displayOnly="true"/></extensions>};
 * heart rate as the {@code hr} of a track point's TrackPointExtension.
 */
public class GpxFileManager {

    public interface TrackProcessor {
        void addTrack(Track track);
    }

    public interface WaypointProcessor {
        void addWaypoint(Waypoint waypoint);
    }

    /**
     * merged is true for an add, that is, when closeFirst is false. promptToResave is true only
     * when a plain open read a read-only file.
     */
    public interface ReadGpxFileCompletionHandler {
        void fileReadSuccess(int numTracksRead, int numWaypointsRead, String warnings,
                             boolean merged, boolean promptToResave);

        void fileReadFailure(String message);
    }

    public interface WriteGpxFileCompletionHandler {
        void fileWriteSuccess();

        void fileWriteFailure(String message);
    }

    /**
     * Matched against a style element's namespace when reading, and bound to the te prefix when
     * writing. Only style elements in this namespace set colours and flags.
     */
    public static final String NS_TE = "urn:com.midedor.trackEditor:gpx";
    /**
     * Bound to the gpxtpx prefix for heart rate when writing. parse matches any element whose
     * local name is hr, whatever its namespace.
     */
    public static final String NS_TPX = "http://www.garmin.com/xmlschemas/TrackPointExtension/v1";

    private static GpxFileManager sGpxFileManager;

    protected FileLocator mCurrentFile;
    protected String mCurrentFilepath = "";
    /**
     * Held around backup and write so that two saves never interleave on the files.
     */
    protected final Object mWriteLock = new Object();
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized GpxFileManager getGpxFileManager() {
        if (sGpxFileManager == null) {
            sGpxFileManager = new GpxFileManager();
        }
        return sGpxFileManager;
    }

    /**
     * setCurrentFile alone leaves the path empty. So this stays false until setCurrentFilepath or
     * makeCurrent supplies a name.
     */
    public synchronized boolean isCurrentFilepath() {
        return mCurrentFile != null && mCurrentFilepath != null && mCurrentFilepath.length() > 0;
    }

    public synchronized boolean isWriteableFile() {
        return mCurrentFile != null && !mCurrentFile.isReadOnly();
    }

    public synchronized FileLocator getCurrentFile() {
        return mCurrentFile;
    }

    public synchronized void setCurrentFile(FileLocator file) {
        mCurrentFile = file;
    }

    public synchronized void setCurrentFilepath(String path) {
        mCurrentFilepath = path;
    }

    /**
     * String.valueOf turns a null display name into the text "null", so the path is never null
     * after this call.
     */
    protected synchronized void makeCurrent(FileLocator file) {
        mCurrentFile = file;
        mCurrentFilepath = String.valueOf(file.getDisplayName());
    }

    /**
     * Parses the whole file on a worker thread, then on the main looper hands over every track
     * and waypoint and reports once. A plain open (closeFirst) makes the file the current file;
     * an add with mergeWaypointsIfFound leaves out waypoints already loaded (same position and
     * name). The map is always fitted by the caller, so fitWhenDone needs nothing here.
     */
    public void readGPXfile(final FileLocator file, Context context, final boolean closeFirst,
                            boolean fitWhenDone, final boolean mergeWaypointsIfFound,
                            final TrackProcessor trackProcessor,
                            final WaypointProcessor waypointProcessor,
                            final ReadGpxFileCompletionHandler handler) {
        new Thread(new Runnable() {
            public void run() {
                // Filled only by this worker thread and read only by the runnable it posts at the
                // end.
                final List<Track> tracks = new ArrayList<Track>();
                final List<Waypoint> waypoints = new ArrayList<Waypoint>();
                final StringBuilder warnings = new StringBuilder();
                String error = null;
                try {
                    if (file == null) {
                        throw new IOException("No file given");
                    }
                    InputStream in = file.getInputStream();
                    try {
                        parse(in, tracks, waypoints, warnings);
                    } finally {
                        in.close();
                    }
                    // Known waypoints are dropped only when adding to what is already loaded. On a
                    // plain open, mergeWaypointsIfFound has no effect.
                    if (mergeWaypointsIfFound && !closeFirst) {
                        dropKnownWaypoints(waypoints);
                    }
                } catch (Exception e) {
                    error = messageOf(e);
                }
                final String failure = error;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // A failure reports only the message. No track or waypoint reaches the
                        // processors, and the current file stays as it was.
                        if (failure != null) {
                            handler.fileReadFailure(failure);
                            return;
                        }
                        // The current file is switched before the processors run, so the
                        // processors and the handler already see the new file.
                        if (closeFirst) {
                            makeCurrent(file);
                        }
                        for (Track track : tracks) {
                            trackProcessor.addTrack(track);
                        }
                        for (Waypoint waypoint : waypoints) {
                            waypointProcessor.addWaypoint(waypoint);
                        }
                        handler.fileReadSuccess(tracks.size(), waypoints.size(), warnings.toString(),
                                !closeFirst, closeFirst && file.isReadOnly());
                    }
                });
            }
        }).start();
    }

    /**
     * Writes on a worker thread after backing up the existing file; a read-only (backup) target
     * is refused. A save that is not silent (Save As) makes the target the current file once written.
     */
    public void writeGPXfile(Context context, final FileLocator file, final boolean isSilentSave,
                             boolean unused, final List<Track> tracks,
                             final List<Waypoint> waypoints,
                             final WriteGpxFileCompletionHandler handler) {
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    if (file == null) {
                        throw new IOException("No file given");
                    }
                    // Checked before any text is built, so a refused save writes nothing and makes
                    // no backup.
                    if (file.isReadOnly()) {
                        throw new IOException(file.getDisplayName() + " is in the backups folder, which is read-only");
                    }
                    byte[] data = makeGpx(tracks, waypoints).getBytes(StandardCharsets.UTF_8);
                    synchronized (mWriteLock) {
                        try {
                            // Taken before the output is opened, so the backup holds the file as
                            // it was before this save. If the backup fails, the save still goes
                            // ahead.
                            file.backupFile();
                        } catch (IOException e) {
                            // A missing backup does not stop the save.
                        }
                        OutputStream out = file.getOutputStream();
                        try {
                            out.write(data);
                        } finally {
                            out.close();
                        }
                    }
                } catch (Exception e) {
                    error = messageOf(e);
                }
                final String failure = error;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        if (failure == null) {
                            // A silent save leaves the current file unchanged; only a non-silent
                            // save switches it to the target.
                            if (!isSilentSave) {
                                makeCurrent(file);
                            }
                            handler.fileWriteSuccess();
                        } else {
                            handler.fileWriteFailure(failure);
                        }
                    }
                });
            }
        }).start();
    }

    protected static String messageOf(Exception e) {
        return (e.getMessage() != null) ? e.getMessage() : e.toString();
    }

    protected static void dropKnownWaypoints(List<Waypoint> waypoints) {
        // Compares against a copy of the DataManager's waypoint list, read on the worker thread.
        List<Waypoint> known = DataManager.getDataManager().getCopyOfWaypointList();
        for (Iterator<Waypoint> it = waypoints.iterator(); it.hasNext();) {
            Waypoint waypoint = it.next();
            for (Waypoint old : known) {
                // A match needs Waypoint.equals to hold and the names to be equal. String.valueOf
                // turns two null names into "null", so two unnamed waypoints match each other. The
                // new waypoint is removed through the iterator, which avoids a
                // ConcurrentModificationException.
                if (old.equals(waypoint) && String.valueOf(old.getName()).equals(String.valueOf(waypoint.getName()))) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Each trkseg becomes a track carrying its trk's name and style; tracks of fewer than two
     * points and points without valid coordinates are left out with a warning.
     */
    protected static void parse(InputStream in, List<Track> tracks, List<Waypoint> waypoints,
                                StringBuilder warnings) throws Exception {
        // Namespace processing makes getName return local names, so "gpxtpx:hr" arrives as hr, and
        // lets getNamespace identify the style element. A null encoding lets the parser take the
        // encoding from the XML declaration.
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        // Only the first start tag is checked; anything other than gpx there stops the parse.
        boolean gpxSeen = false;
        // Nesting is tracked by which of these are non-null: trkTracks inside a trk, track inside
        // a trkseg, point inside a trkpt or wpt with valid coordinates, and waypoint inside such a
        // wpt.
        List<Track> trkTracks = null;
        Track track = null;
        Point point = null;
        Waypoint waypoint = null;
        // The trk's name and style are held here until </trk>, because they may appear before or
        // after its segments.
        String trkName = "";
        Integer trkColor = null;
        boolean trkHidden = false;
        boolean trkDisplayOnly = false;
        int event;
        while ((event = p.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = p.getName();
                if (!gpxSeen) {
                    if (!name.equals("gpx")) {
                        throw new IOException("Not a GPX file");
                    }
                    gpxSeen = true;
                } else if (name.equals("trk")) {
                    trkTracks = new ArrayList<Track>();
                    trkName = "";
                    trkColor = null;
                    trkHidden = false;
                    trkDisplayOnly = false;
                } else if (name.equals("trkseg") && trkTracks != null) {
                    // Each segment becomes its own Track. A trk with segments of 5 and 8 points
                    // therefore yields two tracks with the same name and style.
                    track = new Track();
                    trkTracks.add(track);
                } else if ((name.equals("trkpt") && track != null) || name.equals("wpt")) {
                    Double lat = coordinate(p, "lat");
                    Double lon = coordinate(p, "lon");
                    // For a skipped point, point stays null, so its ele, time and hr children are
                    // ignored rather than landing on another point.
                    if (lat == null || lon == null) {
                        warnings.append("Line ").append(p.getLineNumber())
                                .append(": a point without valid lat/lon was skipped\n");
                    } else if (name.equals("wpt")) {
                        point = waypoint = new Waypoint(lat, lon);
                    } else {
                        point = track.appendPoint(lat, lon);
                    }
                } else if (name.equals("ele") && point != null) {
                    // nextText reads the element's text and moves to its end tag, so that END_TAG
                    // never reaches the branch below.
                    point.setElevation(p.nextText().trim());
                } else if (name.equals("time") && point != null) {
                    point.setTimestamp(p.nextText().trim());
                } else if (name.equals("hr") && point != null) {
                    point.setHeartRate(p.nextText().trim());
                } else if (name.equals("name") && waypoint != null) {
                    waypoint.setName(p.nextText().trim());
                } else if (name.equals("name") && trkTracks != null && track == null) {
                    trkName = p.nextText().trim();
                } else if (name.equals("desc") && waypoint != null) {
                    waypoint.setDescription(p.nextText().trim());
                } else if (name.equals("style") && NS_TE.equals(p.getNamespace())) {
                    // Inside a wpt, the colour is applied only when it parses, and hidden is not
                    // used. Inside a trk, all three values wait for </trk>. Anywhere else the
                    // element has no effect.
                    Integer color = parseColor(p.getAttributeValue(null, "color"));
                    boolean hidden = "true".equals(p.getAttributeValue(null, "hidden"));
                    boolean displayOnly = "true".equals(p.getAttributeValue(null, "displayOnly"));
                    if (waypoint != null) {
                        if (color != null) {
                            waypoint.setColor(color);
                        }
                        waypoint.setDisplayOnly(displayOnly);
                    } else if (trkTracks != null) {
                        trkColor = color;
                        trkHidden = hidden;
                        trkDisplayOnly = displayOnly;
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = p.getName();
                if (name.equals("trkpt")) {
                    point = null;
                } else if (name.equals("wpt")) {
                    if (waypoint != null) {
                        waypoints.add(waypoint);
                    }
                    waypoint = null;
                    point = null;
                } else if (name.equals("trkseg")) {
                    track = null;
                } else if (name.equals("trk") && trkTracks != null) {
                    for (Track t : trkTracks) {
                        t.setName(trkName);
                        if (trkColor != null) {
                            t.setColor(trkColor);
                        }
                        t.setHidden(trkHidden);
                        t.setDisplayOnly(trkDisplayOnly);
                        // Segments for which isStub is true are named and styled but left out with
                        // a warning. The rest are added to the result in file order.
                        if (t.isStub()) {
                            warnings.append("Track \"").append(trkName)
                                    .append("\" has fewer than 2 points and was skipped\n");
                        } else {
                            tracks.add(t);
                        }
                    }
                    trkTracks = null;
                }
            }
        }
        if (!gpxSeen) {
            throw new IOException("Not a GPX file");
        }
        // A depth above zero at the end means some element was never closed.
        if (p.getDepth() != 0) {
            throw new IOException("The file is cut short");
        }
    }

    /**
     * A missing attribute passes null to Double.valueOf, which throws just as text that is not a
     * number does, such as lat="north". Both cases return null.
     */
    protected static Double coordinate(XmlPullParser p, String attribute) {
        try {
            return Double.valueOf(p.getAttributeValue(null, attribute));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Colour names known to Track are tried first, then hex with or without '#'. Parsing as a long
     * and then casting keeps eight-digit values: "#ff0000ff" is 4278190335 as a long and -16776961
     * as an int. Text that is neither gives null, which leaves the item's colour unchanged.
     */
    protected static Integer parseColor(String text) {
        if (text == null) {
            return null;
        }
        Integer color = Track.colorFromName(text);
        if (color != null) {
            return color;
        }
        try {
            return (int) Long.parseLong(text.replace("#", ""), 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Writes a name when Track has one for the colour, otherwise '#' plus hex, which parseColor
     * reads back; -16776961 becomes "#ff0000ff". Each flag is written only when true, and a
     * missing attribute reads back as false.
     */
    protected static void appendStyle(StringBuilder sb, int color, boolean hidden, boolean displayOnly) {
        String name = Track.nameFromColor(color);
        sb.append("<extensions><te:style color=\"")
                .append((name != null) ? name : "#" + Integer.toHexString(color)).append('"');
        if (hidden) {
            sb.append(" hidden=\"true\"");
        }
        if (displayOnly) {
            sb.append(" displayOnly=\"true\"");
        }
        sb.append("/></extensions>");
    }

    protected static void appendText(StringBuilder sb, String tag, String text) {
        // Null or empty text writes no element at all.
        if (text != null && text.length() > 0) {
            sb.append('<').append(tag).append('>').append(Util.formatTextForXML(text))
                    .append("</").append(tag).append('>');
        }
    }

    protected static void appendPointStart(StringBuilder sb, String tag, Point point) {
        // BigDecimal.toPlainString avoids exponent notation, so a latitude of 1.0E-5 is written as
        // 0.000010.
        sb.append('<').append(tag)
                .append(" lat=\"").append(BigDecimal.valueOf(point.getLatitude()).toPlainString())
                .append("\" lon=\"").append(BigDecimal.valueOf(point.getLongitude()).toPlainString())
                .append("\">");
        appendText(sb, "ele", point.getElevation());
        appendText(sb, "time", point.getTimestamp());
    }

    /**
     * Waypoints are written first, then one trk with a single trkseg for each Track. Two segments
     * read from one trk therefore come back as two trk elements that share a name.
     */
    protected static String makeGpx(List<Track> tracks, List<Waypoint> waypoints) {
        StringBuilder sb = new StringBuilder();
        // The te and gpxtpx prefixes declared here make the style and hr elements resolve to NS_TE
        // and NS_TPX when the file is read again.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"com.midedor.trackEditor\"")
                .append(" xmlns=\"http://www.topografix.com/GPX/1/1\"")
                .append(" xmlns:te=\"").append(NS_TE).append("\" xmlns:gpxtpx=\"").append(NS_TPX)
                .append("\">\n");
        for (Waypoint waypoint : waypoints) {
            appendPointStart(sb, "wpt", waypoint);
            appendText(sb, "name", waypoint.getName());
            appendText(sb, "desc", waypoint.getDescription());
            appendStyle(sb, waypoint.getColor(), false, waypoint.isDisplayOnly());
            sb.append("</wpt>\n");
        }
        for (Track track : tracks) {
            sb.append("<trk>");
            appendText(sb, "name", track.getName());
            appendStyle(sb, track.getColor(), track.isHidden(), track.isDisplayOnly());
            sb.append("\n<trkseg>\n");
            for (TrackPoint point : track.getCopyOfPointsList()) {
                appendPointStart(sb, "trkpt", point);
                if (point.hasHeartRate()) {
                    sb.append("<extensions><gpxtpx:TrackPointExtension>");
                    appendText(sb, "gpxtpx:hr", point.getHeartRate());
                    sb.append("</gpxtpx:TrackPointExtension></extensions>");
                }
                sb.append("</trkpt>\n");
            }
            sb.append("</trkseg>\n</trk>\n");
        }
        sb.append("</gpx>\n");
        return sb.toString();
    }
}
