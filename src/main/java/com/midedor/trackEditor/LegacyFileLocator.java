/*
 * Reads, writes and backs up a file named by a plain path string, and treats a file whose
 * canonical path lies inside the backups directory as read-only. getFile is the one place that
 * turns the path into a File, and it rejects a null path with an IOException, so both streams and
 * backupFile fail the same way when no name is given. backupFile and isReadOnly both find the
 * backups directory through the activity that MapsActivity.getMapsActivity() returns.
 */
package com.midedor.trackEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * FileLocator that accesses the file through a plain file system path. A file inside the backups
 * folder is read-only.
 */
public class LegacyFileLocator implements FileLocator {

    protected String mPath;

    public LegacyFileLocator(String path) {
        mPath = path;
    }

    protected File getFile() throws IOException {
        if (mPath == null) {
            throw new IOException("No file name given");
        }
        return new File(mPath);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(getFile());
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(getFile());
    }

    /**
     * Copies the file, when it exists, into the backups folder under the same name, replacing an
     * older copy.
     */
    @Override
    public void backupFile() throws IOException {
        File file = getFile();
        // Skipping a read-only file keeps it from being copied onto itself, since its backup would
        // land at its own path.
        if (!file.exists() || isReadOnly()) {
            return;
        }
        File backups = Util.getBackupsDirectory(MapsActivity.getMapsActivity());
        Util.createFolderIfDoesntExist(backups);
        Files.copy(file.toPath(), new File(backups, file.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public boolean isReadOnly() {
        MapsActivity activity = MapsActivity.getMapsActivity();
        if (mPath == null || activity == null) {
            return false;
        }
        try {
            // The trailing separator makes the match cover whole folders: with backups at
            // /x/backups, a file at /x/backups2/a.gpx doesn't start with "/x/backups/" and so is
            // not read-only.
            String backups = Util.getBackupsDirectory(activity).getCanonicalPath() + File.separator;
            return getFile().getCanonicalPath().startsWith(backups);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getDisplayName() {
        return (mPath == null) ? "" : new File(mPath).getName();
    }
}
