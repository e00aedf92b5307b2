package com.midedor.trackEditor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lamerman.FileDialog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Util
{
	public static final String EXTENSION_GPX = ".gpx";
	public static final String BACKUPS_DIRECTORY_NAME = "backups";
	public static final int PREF_KEY_SHOW_CURRENT_VERSION_UPDATE_WELCOME = R.string.pref_key_show_v30_welcome;
	public static final String NOTIFICATION_CHANNEL_NAME = "GPX Track Editor";

	// Used to store files temporarily when downloading them.
	protected static final String TEMP_DOWNLOAD_FOLDER_NAME = "temp";

	@SuppressLint("ConstantLocale")
	public static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss");

	public static final String DEFAULT_URI = "content://com.android.externalstorage.documents/";

	public static String WAKELOCK_TAG_NAME = "GpxTrackEditor::WakeLockTag";

	public static PowerManager.WakeLock sWakeLock = null;

	public static boolean useLegacyFileDialog(Context context) {
		String legacyValue = context.getString(R.string.pref_value_file_dialog_gpx);
		String safValue = context.getString(R.string.pref_value_file_dialog_android);
		String pref = getStringPreference(context, R.string.pref_key_file_dialog_style, legacyValue);
		if (pref.equals(safValue)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true when the path exists.  Returns false otherwise.
	 */
	public static boolean fileExists(String path)
	{
		return new File(path).exists();
	}

	/**
	 * Creates the folder specified if it doesn't already exist.
	 * Returns true if the folder is created or already exists.
	 * Returns false otherwise.
	 */
	public static boolean createFolderIfDoesntExist(String filename)
	{
		boolean success = false;
		File folder = new File(filename);
		success = createFolderIfDoesntExist(folder);
		return success;
	}

	/**
	 * Creates the folder specified if it doesn't already exist.
	 * Returns true if the folder is created or already exists.
	 * Returns false otherwise.
	 */
	public static boolean createFolderIfDoesntExist(File folder)
	{
		boolean success = folder.mkdirs();
		success = success || folder.isDirectory();
		return success;
	}

	public static boolean renameFile(String filename, String new_filename) {
		boolean success = false;
		File file = new File(filename);
		File newFile = new File(new_filename);
		// Delete the new file if it already exists.
		if (newFile.exists()) {
			newFile.delete();
		}
		success = file.renameTo(newFile);

		return success;
	}

	public static String getFileDialogPath(Context context) {
		return getStringPreference(context, R.string.pref_key_file_dialog_path, null);
	}

	public static String getRootDirectoryName(Context context) {
		return getStringPreference(context, R.string.pref_key_root_folder, null);
	}

	public static void setRootDirectoryName(Context context, String name) {
		storeStringPreference(context, R.string.pref_key_root_folder, name);
	}
	/**
	 * Stores the directory in which the file dialog should open.
	 */
	public static void setFileDialogPath(Context context, String path)
	{
		storeStringPreference(context, R.string.pref_key_file_dialog_path, path);
	}

	public static File getSelectedAppFilesDir(Context context) {
		// Find the current selected card.
		String pref = getRootDirectoryName(context);
		if (pref != null && pref != "") {
			File sdCard = new File(pref);
			// If the root folder exists and is a directory
			if (sdCard.exists() && sdCard.isDirectory()) {
				// Return it.
				return sdCard;
			}
		}

		// Else return the app's default folder on external storage.
		return getAppFileDir(context);
	}

	public static File getAppFileDir(Context context) {
		return context.getExternalFilesDir(null);
	}

	public static File[] getAllAppFilesDirs(Context context) {
		return context.getExternalFilesDirs(null);
	}

	public static File getBackupsDirectory(Context context) {
		// Get the user's selected root directory.
		File rootDir = getSelectedAppFilesDir(context);
		// The "Backups" folder under the user's root directory.
		File folder = new File(rootDir, BACKUPS_DIRECTORY_NAME);
		// Return the backups folder.
		return folder;
	}

	public static File getTempDownloadFolder(Context context) {
		// Get the user's default root directory for this app.
		File rootDir = getAppFileDir(context);
		// The temp folder under the root directory.
		File folder = new File(rootDir, TEMP_DOWNLOAD_FOLDER_NAME);
		// Return the temp folder
		return folder;
	}

	/**
	 * Prompts the user to select a file to open.
	 */
	public static void getFilenameOpen(Activity activity, int requestCode) {
		if (useLegacyFileDialog(activity)) {
			getFilenameOpenLegacy(activity, requestCode);
		} else {
			getFilenameOpenSAF(activity, requestCode);
		}
	}

	/**
	 * Prompts the user to select a file to open, using the app's own file dialog.
	 */
	public static void getFilenameOpenLegacy(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, FileDialog.class);

		// Tell FileDialog that we're opening a file.
		intent.putExtra("SELECTION_MODE", 1);
		// Tell FileDialog where to start out.
		intent.putExtra("START_PATH", getDefaultGpxPath(activity));

		// Tell FileDialog what the root directory is.
		intent.putExtra("ROOT_FOLDER_PATH", getRootDirectoryName(activity));

		// Tell FileDialog that users are not allowed to select the root directory.
		intent.putExtra("CAN_SELECT_DIR", false);

		// Tell FileDialog what title to show when prompting the user.
		intent.putExtra("TITLE", R.string.title_import_filename);

		// Limit the files that are shown to only those with the specified extensions.
		if (listOnlyGPXfiles(activity)) {
			intent.putExtra("FORMAT_FILTER", FILE_EXTENSIONS);
		}

		// Call filename dialog here.
		activity.startActivityForResult(intent, requestCode);
	}

	public static void getFilenameOpenSAF(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");

		try {
			// Call filename dialog here.
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Prompts the user to select a file to save to.
	 */
	public static void getFilenameSave(Activity activity, int requestCode) {
		if (useLegacyFileDialog(activity)) {
			getFilenameSaveLegacy(activity, requestCode);
		} else {
			getFilenameSaveSAF(activity, requestCode);
		}
	}

	/**
	 * Prompts the user to select a file to save to, using the app's own file dialog.
	 */
	public static void getFilenameSaveLegacy(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, FileDialog.class);

		// Tell FileDialog that we're saving a file.
		intent.putExtra("SELECTION_MODE", 0);

		// Tell FileDialog where to start out.
		intent.putExtra("START_PATH", getDefaultGpxPath(activity));

		// Tell FileDialog what the root directory is.
		intent.putExtra("ROOT_FOLDER_PATH", getRootDirectoryName(activity));

		// Tell FileDialog that users are not allowed to select the root directory.
		intent.putExtra("CAN_SELECT_DIR", false);

		// Tell FileDialog what title to show when prompting the user.
		intent.putExtra("TITLE", R.string.title_export_filename);

		// Limit the files that are shown to only those with the specified extensions.
		if (listOnlyGPXfiles(activity)) {
			intent.putExtra("FORMAT_FILTER", FILE_EXTENSIONS);
		}
		// If we're to always save files with the .gpx extension;
		if (saveToGPX(activity)) {
			// Tell FileDialog that we'll always save as ".gpx".
			intent.putExtra("SAVE_AS_EXTENSION", EXTENSION_GPX);
		}
		// Call filename dialog here.
		activity.startActivityForResult(intent, requestCode);
	}

	public static void getFilenameSaveSAF(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/octet-stream");

		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
		}
	}


	/**
	 * Returns the file dialog's stored directory if it exists, otherwise the public documents folder.
	 */
	public static String getDefaultGpxPath(Context context)
	{
		String path = getFileDialogPath(context);
		if (path != null && path != "") {
			File file = new File(path);
			if (file.exists() && file.isDirectory()) {
				return path;
			}
		}

		String result = null;
		File folder;
		try {
			folder = getDefaultDocumentFolder();
			if (folder == null) return null;
			createFolderIfDoesntExist(folder);
			result = folder.getPath();
		} catch (Exception e) {
		}
		return result;
	}

	public static File getDefaultFolder(Context context) {
		File folder = null;
		// If the public folder allowed.
		if (androidAllowsFileAccess()) {
			// Use the public folder.
			folder = getDefaultDocumentFolder();
		}
		if (folder == null) {
			folder = getAppFileDir(context);
		}

		return folder;
	}

	public static File getRootFolder(Context context) {
		File folder = null;
		if (androidAllowsFileAccess()) {
			folder = getAndroidMainFolder();
		} else {
			folder = getAppFileDir(context);
		}
		return folder;
	}

	public static File getAndroidMainFolder() {
		return Environment.getExternalStorageDirectory();
	}

	public static File getDefaultDocumentFolder() {
		File folder = null;
		try {
			folder = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		} catch (NoSuchFieldError e) {
			folder = null;
		}
		return folder;
	}

	/**
	 * Returns the gps update interval chosen by the user.
	 */
	public static int retrieveGpsMinimumIntervalInSeconds(Context context)
	{
		Resources res = context.getResources();
		int defaultValue = res.getInteger(R.integer.default_gps_min_interval_in_seconds);
		return getStringPreferenceAsInt(context, R.string.pref_key_gps_min_interval, defaultValue);
	}

	/**
	 * Returns the gps minimum distance (in meters) chosen by the user.
	 */
	public static int retrieveGpsMinimumDistance(Context context)
	{
		Resources res = context.getResources();
		int defaultValue = res.getInteger(R.integer.default_gps_min_distance);
		return getStringPreferenceAsInt(context, R.string.pref_key_gps_min_distance, defaultValue);
	}

	/**
	 * Returns the tolerance used when reducing a track.
	 */
	public static int retrieveReductionTolerance(Context context)
	{
		Resources res = context.getResources();
		int defaultValue = res.getInteger(R.integer.default_reduce_tolerance);
		return getIntPreference(context, R.string.pref_key_reduction_tolerance, defaultValue);
	}

	/**
	 * Returns the proximity limit for waypoints as chosen by the user.
	 */
	public static int getWaypointProximityLimit(Context context)
	{
		Resources res = context.getResources();
		int defaultValue = res.getInteger(R.integer.default_proximity_limit_waypoint);
		return getStringPreferenceAsInt(context, R.string.pref_key_proximity_limit_waypoint, defaultValue);
	}

	/**
	 * Returns the proximity limit for tracks as chosen by the user.
	 */
	public static int getTrackProximityLimit(Context context)
	{
		Resources res = context.getResources();
		int defaultValue = res.getInteger(R.integer.default_proximity_limit_track);
		return getStringPreferenceAsInt(context, R.string.pref_key_proximity_limit_track, defaultValue);
	}

	/**
	 * Returns the navigation info refresh time as chosen by the user.
	 */
	public static int getNavInfoRefreshTime(Context context)
	{
		Resources res = context.getResources();
		int defaultValue = res.getInteger(R.integer.default_navinfo_refresh_time);
		return getStringPreferenceAsInt(context, R.string.pref_key_navinfo_refresh_time, defaultValue);
	}

	/**
	 * Returns the navigation info hide time as chosen by the user.
	 */
	public static int getNavInfoHideTime(Context context)
	{
		Resources res = context.getResources();
		int defaultValue = res.getInteger(R.integer.default_hide_navinfo_time);
		return getStringPreferenceAsInt(context, R.string.pref_key_hide_navinfo_time, defaultValue);
	}

	/**
	 * Stores the display location full screen chosen by the user.
	 */
	public static void setDisplayCurrentLocationFullScreen(Context context, boolean show)
	{
		storeBooleanPreference(context, R.string.pref_key_show_location_full_screen, show);
	}

	/**
	 * Stores the proximity limit for waypoints as chosen by the user.
     */
	public static void setWaypointProximityLimit(Context context, String limit)
	{
		storeStringPreference(context, R.string.pref_key_proximity_limit_waypoint, limit);
	}

	/**
	 * Stores the proximity limit for tracks as chosen by the user.
     */
	public static void setTrackProximityLimit(Context context, String limit)
	{
		storeStringPreference(context, R.string.pref_key_proximity_limit_track, limit);
	}

	/**
	 * Stores the navigation info refresh time as chosen by the user.
     */
	public static void setNavinfoRefreshTime(Context context, String time)
	{
		storeStringPreference(context, R.string.pref_key_navinfo_refresh_time, time);
	}

	/**
	 * Stores the navigation info hide time as chosen by the user.
     */
	public static void setNavinfoHideTime(Context context, String time)
	{
		storeStringPreference(context, R.string.pref_key_hide_navinfo_time, time);
	}

	/**
	 * Stores the minimum required difference between two points.
	 */
	public static void storeReductionTolerance(Context context, int distance)
	{
		storeIntPreference(context, R.string.pref_key_reduction_tolerance, distance);
	}

	/**
	 * Returns the number of neighbor points to the right and to the left we'll use to average altitudes and speeds.
	 */
	public static int retrieveNumNeighborPointsToAverage(Context context)
	{
		int default_value = context.getResources().getInteger(R.integer.default_num_neighbors);
		return (getIntPreference(context, R.string.pref_key_num_neighbor_points_to_average, default_value));
	}

	/**
	 * Stores the number of neighbor points to the right and to the left we'll use to average elevation and speed.
	 */
	public static void storeNumNeighborPointsToAverage(Context context, int num_pts)
	{
		storeIntPreference(context, R.string.pref_key_num_neighbor_points_to_average, num_pts);
	}

	/**
	 * Determines whether or not to protect junction points from the Reduce Track tool.
	 */
	public static boolean retrieveReductionProtectJunctions(Context context)
	{
		return  (getBooleanPreference(context, R.string.pref_key_reduction_protect_junctions, true));
	}

	/**
	 * Determines whether or not to protect waypoints from the Reduce Track tool.
	 */
	public static boolean retrieveReductionProtectWaypoints(Context context)
	{
		return (getBooleanPreference(context, R.string.pref_key_reduction_protect_waypoints, true));
	}

	/**
	 * Stores whether or not to protect junction points from the Reduce Track tool.
	 */
	public static void storeReductionProtectJunctions(Context context, boolean protect)
	{
		storeBooleanPreference(context, R.string.pref_key_reduction_protect_junctions, protect);
	}

	/**
	 * Stores whether or not to protect waypoints from the Reduce Track tool.
	 */
	public static void storeReductionProtectWaypoints(Context context, boolean protect)
	{
		storeBooleanPreference(context, R.string.pref_key_reduction_protect_waypoints, protect);
	}

	/**
	 * Should the user be shown the app's welcome instructions and change of log display?
	 */
	public static boolean shouldDisplayWelcome(Context context)
	{
		return (getBooleanPreference(context, R.string.pref_key_show_welcome, true));
	}

	/**
	 * Tell the app not to show the welcome flow again.
	 */
	public static void dontDisplayWelcomeEverAgain(Context context)
	{
		storeBooleanPreference(context, R.string.pref_key_show_welcome, false);
	}

	/**
	 * Should the user be shown the current version's update welcome?
     */
	public static boolean shouldDisplayCurrentVersionUpdateWelcome(Context context)
	{
		return (getBooleanPreference(context, PREF_KEY_SHOW_CURRENT_VERSION_UPDATE_WELCOME, true));
	}

	/**
	 * Tell the app not to show the current version's update welcome again.
	 */
	public static void dontDisplayCurrentVersionUpdateWelcomeEverAgain(Context context)
	{
		storeBooleanPreference(context, PREF_KEY_SHOW_CURRENT_VERSION_UPDATE_WELCOME, false);
	}

	/**
	 * Should the user be shown full screen instructions?
	 */
	public static boolean shouldDisplayFullscreenInstructions(Context context)
	{
		return (getBooleanPreference(context, R.string.pref_key_show_fullscreen_instructions, true));
	}

	/**
	 * Tell the app not to show the full screen instructions again.
	 */
	public static void dontDisplayFullscreenInstructionsEverAgain(Context context)
	{
		storeBooleanPreference(context, R.string.pref_key_show_fullscreen_instructions, false);
	}

	/**
	 * Should we display the user's current location on the map?
	 */
	public static boolean shouldDisplayLocationOnMap(Context context, boolean forMapInFullscreenMode)
	{
		int keyPrefResId = forMapInFullscreenMode ? R.string.pref_key_show_location_full_screen : R.string.pref_key_show_location;

		return (getBooleanPreference(context, keyPrefResId, forMapInFullscreenMode));
	}

	/**
	 * Should we display the user's current location in fullscreen mode?
	 */
	public static boolean shouldDisplayLocationInFullScreenMode(Context context)
	{
		return (getBooleanPreference(context, R.string.pref_key_show_location_full_screen, false));
	}

	/**
	 * Should we announce when we auto save a file?
	 */
	public static boolean shouldAnnounceAutoSave(Context context)
	{
		return (getBooleanPreference(context, R.string.pref_key_announce_auto_save, false));
	}

	static final String FILE_EXTENSIONS[] = {".gpx"};

	/**
	 * Should files listed for selection include only GPX files?
	 */
	public static boolean listOnlyGPXfiles(Context context)
	{
		return (getBooleanPreference(context, R.string.pref_key_list_only_gpx, true));
	}

	/**
	 * Should the user be able to save files to GPX only?
	 */
	public static boolean saveToGPX(Context context)
	{
		return (getBooleanPreference(context, R.string.pref_key_save_to_gpx, true));
	}

	/**
	 * Stores whether to display the user's current location on the map.
	 */
	public static void setDisplayLocationOnMap(Context context, boolean flag)
	{
		storeBooleanPreference(context, R.string.pref_key_show_location, flag);
	}

	/**
	 * Stores whether to announce when we auto save a file.
	 */
	public static void setAnnounceAutoSave(Context context, boolean flag)
	{
		storeBooleanPreference(context, R.string.pref_key_announce_auto_save, flag);
	}

	/**
	 * Returns the Google map type, with Roads as the default.
	 */
	public static int getGoogleMapTypeAsInt(Context context, int default_value)
	{
		String pref = getGoogleMapTypeAsString(context);
		int value = default_value;
		try {
			value = Integer.parseInt(pref);
		} catch (Exception e) {
			value = default_value;
		}

		return (value);
	}

	/**
	 * Returns the Google map type as a String, with Roads as the default.
	 */
	public static String getGoogleMapTypeAsString(Context context)
	{
		return (getStringPreference(context, R.string.pref_key_base_map, context.getString(R.string.pref_display_base_map_roads)));
	}

	public enum MEASUREMENT_SYSTEM { METRIC, BRITISH };
	/**
	 * Returns the user-preferred units of measure for distance and speed;
	 * whether to use the metric system or the British system.
	 */
	public static MEASUREMENT_SYSTEM getMeasurementSystem(Context context)
	{
		String metric = context.getString(R.string.pref_units_metric);
		String british = context.getString(R.string.pref_units_british);
		String pref = getStringPreference(context, R.string.pref_key_units, metric);
		if (pref.equals(british)) {
			return (MEASUREMENT_SYSTEM.BRITISH);
		}
		return (MEASUREMENT_SYSTEM.METRIC);
	}

	/**
	 * Returns the requested preference as a String, defaulting to the value specified.
	 */
	public static String getStringPreference(Context context, int pref_key, String default_value)
	{
		if (context == null) return (default_value);
		String value = default_value;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			value = prefs.getString(context.getResources().getString(pref_key), default_value);
		} catch (Exception e) {
			value = default_value;
		}
		return (value);
	}

	/**
	 * Returns the requested preference as a string into an int, defaulting to the value specified.
	 */
	public static int getStringPreferenceAsInt(Context context, int pref_key, int default_value)
	{
		String stringValue = getStringPreference(context, pref_key, Integer.toString(default_value));
		int intValue = default_value;
		try {
			intValue = Integer.parseInt(stringValue);
		} catch (Exception e) {
			intValue = default_value;
		}

		return (intValue);
	}

	/**
	 * Returns the requested preference as an int, defaulting to the value specified.
	 */
	public static int getIntPreference(Context context, int pref_key, int default_value)
	{
		if (context == null) return (default_value);
		int value = default_value;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			value = prefs.getInt(context.getResources().getString(pref_key), default_value);
		} catch (Exception e) {
			value = default_value;
		}
		return (value);
	}

	/**
	 * Returns the requested preference as a boolean, defaulting to the value specified.
	 */
	public static boolean getBooleanPreference(Context context, int pref_key, boolean default_value)
	{
		if (context == null) return (default_value);
		boolean value = default_value;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			value = prefs.getBoolean(context.getResources().getString(pref_key), default_value);
		} catch (Exception e) {
			value = default_value;
		}
		return (value);
	}
	/**
	 * Saves the requested preference as a String.
	 */
	public static void storeStringPreference(Context context, int pref_key, String pref_value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getResources().getString(pref_key);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, pref_value);
		editor.commit();
	}

	/**
	 * Saves the requested preference as an int.
	 */
	public static void storeIntPreference(Context context, int pref_key, int pref_value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getResources().getString(pref_key);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, pref_value);
		editor.commit();
	}

	/**
	 * Saves the requested preference as a boolean.
	 */
	public static void storeBooleanPreference(Context context, int pref_key, boolean pref_value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getResources().getString(pref_key);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, pref_value);
		editor.commit();
	}

	/**
	 * Escapes any user-supplied XML-destructive or XML-destructive-like characters.
	 */
	public static String formatTextForXML(String in)
	{
		if (in == null) return ("");
		in = in.replace("&", "&amp;");
		in = in.replace("\"", "&quot;");
		in = in.replace("'", "&apos;");
		in = in.replace("<", "&lt;");
		in = in.replace(">", "&gt;");
		return (in);
	}

	/**
	 * Takes a bearing in degrees and describes it in words, with its offset from the nearest compass direction.
	 */
	public static String describeBearing(float bearing, boolean useHtml, Context context)
	{
		return getCompassDirectionWord(bearing, useHtml, context, true);
	}

	public static String getCompassDirectionWord(float bearing, boolean useHtml, Context context, boolean includeSign)
	{
		final int []stringResIDs = {
				R.string.compassN,
				R.string.compassNE,
				R.string.compassE,
				R.string.compassSE,
				R.string.compassS,
				R.string.compassSW,
				R.string.compassW,
				R.string.compassNW,
				R.string.compassN
		};

		long octant = Math.round(MathUtils.normalizeBearingUnsigned(bearing) / 45.0);
		float bearingOffBaseline = MathUtils.normalizeBearingSigned(bearing - (octant * 45));
		int arrayIndex = (int)(octant % 8); // Just in case, we lopped off 360 degrees.

		String result;
		if (context == null) {
			result = "";
		} else {
			result = context.getResources().getString(stringResIDs[arrayIndex]);
			String bearingOffAsString = String.format(Locale.US, "%.1f", Math.abs(bearingOffBaseline));
			String degree = useHtml ? "&deg;" : "\u00b0";
			if (includeSign && (bearingOffBaseline > 0.0f)) {
				result += " + " + bearingOffAsString + degree;
			} else if (includeSign && (bearingOffBaseline < 0.0f)) {
				result += " - " + bearingOffAsString + degree;
			}
		}

		return (result);
	}

	// Checks whether the speech rate is close to 2.0.
	static boolean isSpeechRateNearTwo(Context context)
	{
		float rateValue = getSpeechRate(context);
		float cutoff = 2.0f;
		float diff = Math.abs(rateValue - cutoff);
		return (diff < 0.25f);
	}

	/**
	 * Returns the user's default speech rate as a factor, where a setting of 100 is 1.0.
	 * Returns 0 if the setting can't be read.
	 */
	public static float getSpeechRate(Context context)
	{
		int rate;
		try {
			rate = Settings.Secure.getInt(context.getContentResolver(),
					Settings.Secure.TTS_DEFAULT_RATE, 100);
		} catch (Exception e) {
			return 0;
		}
		return rate / 100f;
	}

	public static boolean androidVersionAtLeastKitKat()
	{
		return androidVersionAtLeast(Build.VERSION_CODES.KITKAT);
	}

	public static boolean androidVersionAtLeastOreo() {
		return androidVersionAtLeast(Build.VERSION_CODES.O);
	}

	public static boolean androidVersionAtLeastPie() {
		return androidVersionAtLeast(Build.VERSION_CODES.P);
	}

	public static boolean androidAllowsFileAccess() {
		return androidVersionAtMost(Build.VERSION_CODES.P);
	}

	public static void displayError(Context context, int message_string_id)
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message_string_id);
			builder.show();
		} catch (Exception e) {
		}
	}

	public static void displayError(Context context, String message)
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message);
			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Prints a toast from the UI thread, a long toast.
     */
	public static void displayToast(final Activity activity, final String message)
	{
		displayToast(activity, message, true);
	}

	/**
	 * Prints a toast from the UI thread, a long toast.
	 * @param message_R_string_code int, an R.string reference.
	 */
	public static void displayToast(final Activity activity, final int message_R_string_code)
	{
		String message = activity.getString(message_R_string_code);
		displayToast(activity, message, true);
	}

	/**
	 * Prints a toast from the UI thread.
	 * @param activity The current activity.
	 * @param message The message to show.
	 * @param isLong If true, show a long message, otherwise a short message.
     */
	public static void displayToast(Activity activity, String message, boolean isLong)
	{
		activity.runOnUiThread(new UIToast(activity, message, isLong));
	}
	public static class UIToast implements Runnable
	{
		Activity mActivity;
		String mMessage;
		boolean mLong;
		public UIToast(Activity activity, String message, boolean isLong)
		{
			mActivity = activity;
			mMessage = message;
			mLong = isLong;
		}

		@Override
		public void run()
		{
			Toast.makeText(mActivity, mMessage, mLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}

	public static void keepDeviceAwake(Activity activity, boolean keepAwake) {
		Window window = activity.getWindow();
		if (keepAwake) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (androidVersionAtLeastPie()) {
			if (null == sWakeLock) {
				PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
				sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG_NAME);
				sWakeLock.setReferenceCounted(false);
			}
			if (null != sWakeLock) {
				if (keepAwake) {
					sWakeLock.acquire();
				} else if (sWakeLock.isHeld()) {
					sWakeLock.release();
				}
			}
		}
	}

	/**
	 * Returns true if permission has been granted for WRITE_EXTERNAL_STORAGE.  Requests it and returns false otherwise.
	 */
	public static boolean checkFileStoragePermission(Activity activity, int requestResultCode)
	{
		if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			return true;
		} else {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestResultCode);
		}
		return false;
	}

	/**
	 * Returns the application object if it is an EditorApplication, null otherwise.
	 */
	static EditorApplication getApplication(Context context) {
		if (context == null) return null;
		Context ctxt = context.getApplicationContext();
		if (ctxt == null) return null;
		if (!(ctxt instanceof EditorApplication)) return null;
		return (EditorApplication) ctxt;
	}

	/**
	 * Returns true if permission has been granted for the ACCESS_FINE_LOCATION string.
	 * Returns false otherwise.
	 */
	public static boolean checkAndRequestLocationPermission(Activity activity, int requestResultCode)
	{
		return checkLocationPermission(activity, true, requestResultCode);
	}

	/**
	 * Returns true if permission has been granted for the ACCESS_FINE_LOCATION string.
	 * Returns false otherwise.
	 */
	public static boolean checkButDontRequestLocationPermission(Context context)
	{
		if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return true;
		}
		return false;
	}

	/**
	 * Method to check for and request location permission
	 *
	 * @return true if permission was granted, false otherwise
	 */
	public static boolean checkLocationPermission(Activity activity, boolean requestPermissionIfNotGranted, int requestResultCode){
		if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return true;
		} else {
			if(requestPermissionIfNotGranted)
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestResultCode);
		}
		return false;
	}

	/**
	 * @param version_number The version number to check.
	 * @return True if the current device's android version is at least the version specified.
	 */
	public static boolean androidVersionAtLeast(int version_number) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= version_number) {
			result = true;
		}
		return result;
	}

	/**
	 * @param version_number The version number to check.
	 * @return True if the current device's android version is at most the version specified.
	 */
	public static boolean androidVersionAtMost(int version_number) {
		boolean result = false;
		if (Build.VERSION.SDK_INT <= version_number) {
			result = true;
		}
		return result;
	}

	/**
	 * Background location permission is not checked; always returns true.
	 */
	public static boolean checkBackgroundLocationPermission(Activity activity, boolean getOuttahereOnFail, int requestResultCode) {
		return true;
	}

	public static String getAppUpdateFolderURL() {
		return System.getProperty("trackEditor.updateUrl", URL_APP_UPDATE_FOLDER);
	}

	private static final String URL_APP_UPDATE_FOLDER = "http://trackeditor.example/GpxTrackEditor/";

	public static String getAppUpdateSite() {
		return getAppUpdateFolderURL() + URL_UPDATE_APP;
	}

	private static final String URL_UPDATE_APP = "stuff/apk";

	public static DateFormat getTimeFormat() { return sTimeFormat; };
}
