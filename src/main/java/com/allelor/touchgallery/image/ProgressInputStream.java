/*
 * Counts the bytes that pass through a buffered stream and tells an optional listener after every
 * read or skip that moves forward. Progress is loaded divided by total, for example 500 of 2000
 * bytes gives 0.25. The count only goes up, so readers that reset or mark the stream are not
 * accounted for.
 */
package com.allelor.touchgallery.image;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream that reports how much of a download of known length has been read. With an
 * unknown length (total &lt;= 0) the reported progress stays 0.
 */
public class ProgressInputStream extends FilterInputStream {

    public interface ProgressListener {
        void onProgress(float progress, long bytesLoaded, long bytesTotal);
    }

    private final long total;
    private long loaded;
    private ProgressListener listener;

    public ProgressInputStream(InputStream in, int bufferSize, int total) {
        // The raw stream is wrapped in a BufferedInputStream of the given size, and reads are
        // counted after buffering.
        super(new BufferedInputStream(in, bufferSize));
        // total comes in as an int, so downloads longer than Integer.MAX_VALUE bytes cannot be
        // described.
        this.total = total;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = super.read(buffer, offset, count);
        // End of stream (-1) and empty reads are not counted. FilterInputStream's read(byte[])
        // routes through this method, so those reads are counted too.
        if (n > 0) {
            advance(n);
        }
        return n;
    }

    @Override
    public long skip(long count) throws IOException {
        long n = super.skip(count);
        // The actual number skipped is counted, and a skip of 0 still sends a progress call.
        advance(n);
        return n;
    }

    private void advance(long count) {
        loaded += count;
        if (listener != null) {
            // The listener may be null, in which case counting goes on silently.
            listener.onProgress(total > 0 ? (float) loaded / total : 0f, loaded, total);
        }
    }
}
