/*
 * Sends a download into a file. openOutput creates the file, or truncates an existing one, in the
 * given folder. That folder must already exist, or the download fails through downloadError.
 */
package com.midedor.trackEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Receives a download of AppUpdate into the file filename in folder.
 */
public abstract class DownloadToFileHandler extends AppUpdate.DownloadHandler {

    protected File mFolder;
    protected String mFilename;

    public DownloadToFileHandler(File folder, String filename) {
        mFolder = folder;
        mFilename = filename;
    }

    @Override
    protected OutputStream openOutput() throws IOException {
        return new FileOutputStream(new File(mFolder, mFilename));
    }
}
