/*
 * Collects a download in memory and decodes it as UTF-8 in getResult. Closing a
 * ByteArrayOutputStream has no effect, so the text is still available in downloadCompleted.
 */
package com.midedor.trackEditor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Receives a download of AppUpdate as a String.
 */
public abstract class DownloadToStringHandler extends AppUpdate.DownloadHandler {

    protected final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

    @Override
    protected OutputStream openOutput() {
        mBuffer.reset();
        return mBuffer;
    }

    public String getResult() {
        return new String(mBuffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
