/*
 * Writes one fixed text as UTF-8 bytes to a request body stream, then closes that stream.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import java.io.IOException;
import java.io.OutputStream;

public class StringBodyWriter implements PostBodyWriter {
    private final String body;

    public StringBodyWriter(String body) {
        this.body = body;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(body.getBytes("UTF-8"));
        // Closes the stream it was handed, so callers must not write to it after write returns.
        out.close();
    }
}
