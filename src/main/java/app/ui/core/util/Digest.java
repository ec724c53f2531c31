/*
 * Wraps MessageDigest so that callers get null, with the error logged, instead of a checked
 * exception for an unknown algorithm.
 */
package app.ui.core.util;

import java.security.MessageDigest;

public final class Digest {

    private Digest() {
    }

    /**
     * The digest of data with the named algorithm (e.g. "MD5"), or null when it is not available.
     */
    public static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
