/*
 * Reports upload progress for a multipart body. writeTo wraps the destination in a counting stream
 * before the superclass writes the parts. After each write, the listener receives the running
 * total of bytes written so far, not the size of that single write.
 */
package alnolor.emr.com.alnolor.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener how many bytes have been written so far.
 */
public class ProgressMultipartEntity extends MultipartEntity {

    public interface ProgressListener {
        void onProgress(long bytes);
    }

    private final ProgressListener listener;

    public ProgressMultipartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counting stream is made on each call, so writing the entity again starts the count
        // from zero.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // The count grows only after the underlying write returns, so a write that throws is
            // not counted.
            transferred += len;
            // A null listener is allowed: bytes still pass through and are counted, but nobody is
            // told.
            if (listener != null) {
                listener.onProgress(transferred);
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            if (listener != null) {
                listener.onProgress(transferred);
            }
        }
    }
}
