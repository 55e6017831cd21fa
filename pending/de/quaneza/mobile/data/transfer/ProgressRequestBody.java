package de.quaneza.mobile.data.transfer;

import java.io.IOException;

import http.e0;
import http.x;

import p.d0;
import p.m_2;
import p.n_2;
import p.u;

/**
 * Request body that writes the page in chunks and reports the written bytes to a listener
 */
public class ProgressRequestBody extends e0 {
    /**
     * Progress is reported once per chunk of at most this many bytes, so a smaller value means
     * more callbacks.
     */
    private static final int CHUNK_SIZE = 1024;

    private e0 delegate;
    /**
     * Grows across every chunk for the life of this body; nothing here resets it.
     */
    private int bytesWritten = 0;
    private ProgressListener listener;

    public ProgressRequestBody(Page page, ProgressListener listener) {
        delegate = e0.m(page.getBytes(), page.getType().mediaType());
        this.listener = listener;
    }

    @Override
    public long a() throws IOException {
        return delegate.a();
    }

    @Override
    public x b() {
        return delegate.b();
    }

    @Override
    public void r(n_2 sink) throws IOException {
        u outer = new u(sink) {
            @Override
            public void P0(m_2 source, long byteCount) throws IOException {
                long offset = 0;

                while (offset < byteCount) {
                    // Example: a byteCount of 2500 is written as chunks of 1024, 1024 and 452.
                    long toWrite = Math.min(offset + CHUNK_SIZE, byteCount) - offset;

                    super.P0(source, toWrite);
                    flush();

                    offset += toWrite;
                    bytesWritten += toWrite;

                    // The second value is this call's byteCount cast to int, not the delegate's
                    // full length.
                    listener.onProgress(bytesWritten, (int) byteCount);
                }
            }
        };
        n_2 sinkDelegate = d0.c(outer);
        delegate.r(sinkDelegate);
        sinkDelegate.flush();
    }
}
