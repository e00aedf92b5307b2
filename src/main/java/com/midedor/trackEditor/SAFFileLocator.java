/*
 * A FileLocator that reads and writes one document through the ContentResolver, using a Storage
 * Access Framework Uri. Construction takes the display name from the provider, falling back to the
 * Uri path. It marks the file as a backup when the Uri path contains the part of the app's backups
 * directory from "Android" onward, and backups are reported as read-only. backupFile copies the
 * current content into a file with the same display name in the backups directory, and refuses
 * names that resolve outside that directory.
 */
package com.midedor.trackEditor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FileLocator that accesses the file through a Storage Access Framework Uri
 */
public class SAFFileLocator implements FileLocator {

    protected Uri mUri;
    protected Context mContext;
    protected String mDisplayName;
    protected boolean mIsBackup;

    public SAFFileLocator(final Uri uri, Context context) {
        mUri = uri;
        mContext = context;
        mIsBackup = false;
        // The display name is needed later by backupFile. The backup check depends only on the Uri
        // path, so it is independent of the name.
        initDisplayName();
        determineIfBackup();
    }

    protected void initDisplayName() {
        // Falls back to the Uri path when the provider returns no row or no display name column,
        // or when reading the row throws. The cursor is closed either way.
        Cursor cursor = mContext.getContentResolver().query(mUri, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String value = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    setDisplayName(value);
                    return;
                }
            }
            catch (Exception e) {}
            finally {
                cursor.close();
            }
        }

        setDisplayName(mUri.getPath());
    }

    protected void determineIfBackup() {
        String path = mUri.getPath();
        File backupsDir = Util.getBackupsDirectory(mContext);
        String backupsPath = backupsDir.getPath();
        // Only the part of the backups path from "Android" onward is compared, because that part
        // can appear inside a SAF Uri path while the leading storage root differs. If the backups
        // path has no "Android", the file is never treated as a backup.
        int androidIndex = backupsPath.indexOf("Android"); //is the Uri directory from the Android folder
        if( androidIndex < 0) {
            return;
        }
        // A plain substring match, so the backups folder can appear anywhere in the Uri path.
        if (path.indexOf(backupsPath.substring(androidIndex)) >= 0) {
            mIsBackup = true;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mContext.getContentResolver().openInputStream(mUri);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Mode "wt" truncates, so shorter new content leaves no old bytes at the end.
        return mContext.getContentResolver().openOutputStream(mUri, "wt");
    }

    @Override
    public void backupFile() throws IOException {
        String name = getDisplayName();
        File backups = Util.getBackupsDirectory(mContext);
        Util.createFolderIfDoesntExist( backups);
        // The display name comes from the provider and may contain separators such as "..", so the
        // resolved path is checked before anything is written.
        File bf = new File(backups, name);
        if (!isInsideFolder(backups, bf)) {
            throw new IOException("Backup file name leads outside the backups folder: " + name);
        }
        // Deleting first means an existing backup with the same name is replaced rather than
        // appended to.
        bf.delete();
        bf.createNewFile();
        // Both streams are closed on the error paths too.
        try (OutputStream bos = new BufferedOutputStream(new FileOutputStream(bf), 1024);
             InputStream bis = new BufferedInputStream(getInputStream(), 1024)) {
            // Copy the data to the contents of the file.
            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, so the loop stops there and copies exactly len
            // bytes on each pass.
            while ((len = bis.read(buf, 0, buf.length)) > 0) {
                bos.write(buf, 0, len);
            }
        }
    }

    @Override
    public boolean isReadOnly() {
        return isBackup();
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        // Appending the separator prevents a sibling folder such as "backups2" from counting as
        // inside "backups".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean isBackup() {
        return mIsBackup;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

}
