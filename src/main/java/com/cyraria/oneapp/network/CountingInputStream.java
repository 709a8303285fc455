package com.cyraria.oneapp.network;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts data read.
 * Valid as a long as a number of bytes read does not exceed {@link Long#MAX_VALUE}
 */
public class CountingInputStream extends FilterInputStream {
    /**
     * Shared counter, so several streams or threads can add to one running total.
     */
    private AtomicLong counter;

    /**
     * Creates a counting input stream.
     *
     * @param stream  the stream to which to connect.
     * @param counter the counter of a counting input stream.
     */
    public CountingInputStream(InputStream stream, AtomicLong counter) {
        super(stream);
        this.counter = counter;
    }

    @Override
    public int read() throws IOException {
        // The end-of-stream marker -1 is not a byte and is not counted.
        int i = in.read();
        if (i != -1)
            counter.incrementAndGet();
        return i;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        int bytesRead = in.read(bytes, offset, length);
        // Only actual bytes are added; at end of stream, -1 would otherwise lower the total.
        if (bytesRead != -1)
            counter.addAndGet(bytesRead);
        return bytesRead;
    }

    @Override
    public long skip(long n) throws IOException {
        long bytesSkipped = in.skip(n);
        // Skipped bytes count as consumed, so the total tracks stream position, not just bytes
        // copied out.
        counter.addAndGet(bytesSkipped);
        return bytesSkipped;
    }

    /**
     * Marking is disabled so replayed bytes can never be counted twice.
     */
    @Override
    public void reset() throws IOException {
        throw new IOException("Mark not supported");
    }

    @Override
    public void mark(int readlimit) {

    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
