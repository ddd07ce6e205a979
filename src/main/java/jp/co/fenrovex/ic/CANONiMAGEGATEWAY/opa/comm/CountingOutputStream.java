package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes straight to the wrapped stream, without buffering, and reports the total number
 * of bytes written so far after each write call.
 */
public class CountingOutputStream extends FilterOutputStream {

    /**
     * Receives the running byte count.
     */
    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;
    private long transferred = 0;

    public CountingOutputStream(OutputStream out, ProgressListener listener) {
        super(out);
        this.listener = listener;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        transferred += len;
        listener.transferred(transferred);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        transferred++;
        listener.transferred(transferred);
    }
}
