package com.midedor.trackEditor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where a GPX file is read from and written to: a plain path or a Storage Access Framework Uri.
 */
public interface FileLocator {
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void backupFile() throws IOException;

    boolean isReadOnly();

    String getDisplayName();
}
