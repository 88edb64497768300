/*
 * Extends the download task so that a body sent with Content-Encoding gzip, matched without regard
 * to case, reaches the listener already decompressed; any other body passes through unchanged.
 */
package com.talnemex.utils.http.tasks;

import android.os.Bundle;

import com.talnemex.utils.LogTv;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpTaskDownloadCompression extends HttpTaskDownload {

    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String ENCODING_GZIP = "gzip";
    private static final String TAG = "HttpTaskDownloadCompression";

    public HttpTaskDownloadCompression(String url, Bundle extras) {
        super(url, extras);
    }

    @Override
    protected InputStream onStreamCreated(InputStream inputStream, HttpResponse response) {
        final Header header = response.getFirstHeader(CONTENT_ENCODING);

        if (header != null && ENCODING_GZIP.equalsIgnoreCase(header.getValue())) {
            final BufferedInputStream buffered = new BufferedInputStream(inputStream);
            // The mark covers the whole stream, so if the GZIP header cannot be read, reset
            // rewinds to the first byte and the raw body is passed on instead.
            buffered.mark(Integer.MAX_VALUE);
            inputStream = buffered;
            try {

                final GZIPInputStream gzip = new GZIPInputStream(buffered);
                // Once the header has been read the mark is no longer needed; a readlimit of 0
                // stops the buffer from holding on to bytes already read.
                buffered.mark(0);
                return gzip;
            } catch (IOException e) {
                LogTv.e(TAG, e);
                try {
                    buffered.reset();
                } catch (IOException resetError) {
                    LogTv.e(TAG, resetError);
                }
            }
        }
        return super.onStreamCreated(inputStream, response);
    }
}
