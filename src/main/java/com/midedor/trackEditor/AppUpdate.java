/*
 * Checks a web folder for a newer app version and fetches files over HTTP. Each download runs on a
 * fresh background thread that streams into the output its DownloadHandler opens. getAppUpdateInfo
 * reads the info file, compares its date with the caller's and answers through an
 * AppUpdateHandler; getWhatsNew and downloadAppUpdate pass their handlers straight to download.
 * Progress reports and the single final result are posted to the main looper, so every handler
 * callback runs there. installUpdate then opens the downloaded APK, using the download folder
 * stored in the AppInfo.
 */
package com.midedor.trackEditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks the update site (Util.getAppUpdateFolderURL) for a newer version, fetches its what's-new
 * text and its APK (under Util.getAppUpdateSite), and hands the APK to the package installer.
 * The site's INFO_FILE holds two lines: the version date (yyyy-MM-dd) and the APK's file name.
 * Downloads run on a background thread; every callback arrives on the main looper.
 */
public class AppUpdate {

    protected static final String INFO_FILE = "appinfo.txt";
    protected static final String WHATS_NEW_FILE = "whatsnew.txt";

    /**
     * mFilename comes from the info file's second line. It serves both as the path under the
     * update site and as the file name inside mDownloadFolder.
     */
    public static class AppInfo {
        protected String mFilename;
        protected String mWhatsNew;
        protected File mDownloadFolder;

        protected AppInfo(String filename) {
            mFilename = filename;
        }

        public String getWhatsNew() {
            return mWhatsNew;
        }

        public void setWhatsNew(String whatsNew) {
            mWhatsNew = whatsNew;
        }

        public String getFilename() {
            return mFilename;
        }

        public void setDownloadFolder(File downloadFolder) {
            mDownloadFolder = downloadFolder;
        }
    }

    public interface AppUpdateHandler {
        void deliverUpdate(AppInfo appInfo);
        void deliverNoUpdate();
        void deliverError(String errorMsg);
    }

    /**
     * Receiver of a download: where the bytes go, and the callbacks.
     */
    abstract static class DownloadHandler {
        /**
         * Called on the download thread before any byte is fetched. download closes the returned
         * stream whether or not the copy succeeds.
         */
        protected abstract OutputStream openOutput() throws IOException;
        public abstract void downloadCompleted();
        public abstract void downloadError(String errorMessage);
        public abstract void downloadProgress(long bytesDownloaded, long bytesTotal);
        public abstract boolean canCancelDownload();
        public abstract void cancelDownload();
    }

    /**
     * Delivers an update when the site's version date is after currentVersionDate (or that is null).
     */
    public static void getAppUpdateInfo(final AppUpdateHandler handler, final Date currentVersionDate) {
        download(Util.getAppUpdateFolderURL() + INFO_FILE, new DownloadToStringHandler() {
            public void downloadCompleted() {
                try {
                    // The text is trimmed and split on newlines together with any blanks around
                    // them, so CRLF endings and indentation don't leak into the fields. A file
                    // with only one line makes lines[1] throw, which also ends in deliverError.
                    String[] lines = getResult().trim().split("\\s*\\n\\s*");
                    // A first line not in yyyy-MM-dd form throws ParseException, which is caught
                    // below and reported.
                    Date versionDate = new SimpleDateFormat("yyyy-MM-dd").parse(lines[0]);
                    // An equal date is not after the current one, so it counts as no update.
                    if ((currentVersionDate == null) || versionDate.after(currentVersionDate)) {
                        handler.deliverUpdate(new AppInfo(lines[1]));
                    } else {
                        handler.deliverNoUpdate();
                    }
                } catch (Exception e) {
                    handler.deliverError(e.toString());
                }
            }

            public void downloadError(String errorMessage) {
                handler.deliverError(errorMessage);
            }

            public void downloadProgress(long bytesDownloaded, long bytesTotal) {
            }

            public boolean canCancelDownload() {
                return false;
            }

            public void cancelDownload() {
            }
        });
    }

    public static void getWhatsNew(Context context, DownloadToStringHandler handler) {
        download(Util.getAppUpdateFolderURL() + WHATS_NEW_FILE, handler);
    }

    public static void downloadAppUpdate(Context context, AppInfo appInfo, DownloadToFileHandler handler) {
        download(Util.getAppUpdateSite() + "/" + appInfo.getFilename(), handler);
    }

    public static void installUpdate(Activity activity, AppInfo appInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // If setDownloadFolder was never called, the folder is null and the file name is taken as
        // a path relative to the working directory.
        intent.setDataAndType(Uri.fromFile(new File(appInfo.mDownloadFolder, appInfo.mFilename)),
                "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    protected static void download(final String url, final DownloadHandler handler) {
        new Thread() {
            @Override
            public void run() {
                String error = null;
                try {
                    // Every failure, from opening the output to the last read, is reduced to one
                    // error string.
                    OutputStream out = handler.openOutput();
                    try {
                        copy(url, out, handler);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                final String errorMessage = error;
                // Posted after every progress runnable of this download, and the main looper runs
                // posts in order. So the final callback always follows the last progress report.
                post(new Runnable() {
                    public void run() {
                        if (errorMessage == null) {
                            handler.downloadCompleted();
                        } else {
                            handler.downloadError(errorMessage);
                        }
                    }
                });
            }
        }.start();
    }

    // Copies url's content to out, reporting progress to handler.
    protected static void copy(String url, OutputStream out, final DownloadHandler handler) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode sends the request. Any status other than 200 becomes an IOException
            // naming the URL; a 404, for example, gives "<url>: HTTP 404".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            // getContentLength returns -1 when the server sends no length, and that -1 is passed
            // on to downloadProgress as the total.
            final long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            long count = 0;
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                count += n;
                // Copied into a final local so each posted runnable reports the count at its own
                // read. With full 8192-byte reads, a 20000-byte body reports 8192, 16384 and
                // 20000.
                final long bytesDownloaded = count;
                post(new Runnable() {
                    public void run() {
                        handler.downloadProgress(bytesDownloaded, total);
                    }
                });
            }
        } finally {
            connection.disconnect();
        }
    }

    protected static void post(Runnable runnable) {
        // A Handler bound to the main looper, so callbacks land on the UI thread no matter which
        // download thread posts them.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
