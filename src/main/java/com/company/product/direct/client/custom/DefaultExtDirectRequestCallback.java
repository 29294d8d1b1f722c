package com.company.product.direct.client.custom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The callback used when the client supplies none: downloads go to a new file under the system temp folder, whose
 * name keeps the server's filename where one was given.
 */
public class DefaultExtDirectRequestCallback implements ExtDirectRequestCallback {

    @Override
    public File createFileDownloadTarget(String sourceFilename) throws IOException {
        return File.createTempFile("extdirect", sourceFilename == null ? null : "-" + sourceFilename);
    }

    @Override
    public OutputStream createFileDownloadStream(File targetFile) throws IOException {
        return new FileOutputStream(targetFile);
    }
}
