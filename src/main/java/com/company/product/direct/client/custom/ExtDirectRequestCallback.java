package com.company.product.direct.client.custom;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Callback that assists the client when a remote method answers with a file.
 */
public interface ExtDirectRequestCallback {

    /**
     * Decides where a downloaded file is written.
     *
     * @param sourceFilename the filename given by the server, or null when the answer has none
     * @return the local file to write
     * @throws IOException if the target can't be created
     */
    File createFileDownloadTarget(String sourceFilename) throws IOException;

    /**
     * Opens the stream that the downloaded bytes are written to.
     *
     * @param targetFile the file returned by {@link #createFileDownloadTarget(String)}
     * @return the stream, closed by the caller
     * @throws IOException if the stream can't be opened
     */
    OutputStream createFileDownloadStream(File targetFile) throws IOException;
}
