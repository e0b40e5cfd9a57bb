// Stand-in: an outside Base64 helper that no registry serves; hands on to java.util.Base64.
package com.zalnoren.util.encode;

/**
 * Base64 encoding.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
