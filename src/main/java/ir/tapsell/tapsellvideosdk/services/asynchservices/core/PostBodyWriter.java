/*
 * getPostWriter returns one of these; the sender calls write with the connection's output stream.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body to the connection's output stream.
 */
public interface PostBodyWriter {
    void write(OutputStream out) throws IOException;
}
