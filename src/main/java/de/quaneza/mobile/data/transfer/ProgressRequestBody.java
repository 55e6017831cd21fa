/*
 * Wraps an in-memory request body built from a Page. As OkHttp writes it, the bytes pass through a
 * forwarding sink that splits them into chunks and reports the running count to a
 * ProgressListener. Length and content type come straight from the delegate.
 */
package de.quaneza.mobile.data.transfer;

import java.io.IOException;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import okio.Okio;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;

/**
 * Request body that writes the page in chunks and reports the written bytes to a listener
 */
public class ProgressRequestBody extends RequestBody {
    private static final int CHUNK_SIZE = 1024;

    private RequestBody delegate;
    /**
     * Running total that is kept across every write call on this instance.
     */
    private int bytesWritten = 0;
    private ProgressListener listener;

    public ProgressRequestBody(Page page, ProgressListener listener) {
        delegate = RequestBody.create(page.getBytes(), page.getType().mediaType());
        this.listener = listener;
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        ForwardingSink outer = new ForwardingSink(sink) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                long offset = 0;

                while (offset < byteCount) {
                    // Each chunk is at most CHUNK_SIZE; for example, a byteCount of 2500 gives
                    // chunks of 1024, 1024 and then 452.
                    long toWrite = Math.min(offset + CHUNK_SIZE, byteCount) - offset;

                    super.write(source, toWrite);
                    // Flushing after each chunk pushes it downstream before its progress is
                    // reported.
                    flush();

                    offset += toWrite;
                    bytesWritten += toWrite;

                    // The second value is the delegate's full length cast to int.
                    listener.onProgress(bytesWritten, (int) delegate.contentLength());
                }
            }
        };
        // Buffering the forwarding sink lets the delegate write normally; the final flush forces
        // any remaining buffered bytes through write().
        BufferedSink sinkDelegate = Okio.buffer(outer);
        delegate.writeTo(sinkDelegate);
        sinkDelegate.flush();
    }
}
