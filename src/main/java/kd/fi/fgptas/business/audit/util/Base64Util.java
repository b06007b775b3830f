/*
 * Base64 text of file bytes sent to the OCR services.
 */
package kd.fi.fgptas.business.audit.util;

import java.util.Base64;

/**
 * Base64编码
 */
public class Base64Util {

    /**
     * Standard Base64 (RFC 4648, with padding, no line breaks).
     */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
