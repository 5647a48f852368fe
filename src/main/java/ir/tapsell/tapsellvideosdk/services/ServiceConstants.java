/*
 * Shared constant that HttpConnectionHelper uses when it sends requests.
 */
package ir.tapsell.tapsellvideosdk.services;

public class ServiceConstants {
    /**
     * Header that carries the encrypted developer key on every request after the handshake.
     */
    public static final String SECRET_KEY_HEADER = "secret-key";
}
