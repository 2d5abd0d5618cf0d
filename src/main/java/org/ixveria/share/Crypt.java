package org.ixveria.share;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Base64 text encoding for the "...64" repository columns, agent arguments and staged values, and
 * md5 digests. Encoded text is one line with no breaks, so it can sit inside comma and newline
 * separated data; PostgreSQL reads the same columns with convert_from(decode(x,'base64'),'UTF8').
 */
public class Crypt {

    /**
     * Base64 of the UTF-8 bytes of the text; null stays null.
     */
    public static String encodeStr(String s) {
        if (s == null) return null;
        // encodeBase64String gives unchunked output, which keeps the value on one line.
        return Base64.encodeBase64String(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inverse of encodeStr. Line breaks and other characters outside the Base64 alphabet are
     * skipped, so text wrapped by PostgreSQL's encode(x,'base64') decodes too; null stays null.
     */
    public static String decodeStr(String s) {
        if (s == null) return null;
        return new String(Base64.decodeBase64(s), StandardCharsets.UTF_8);
    }

    /**
     * Base64 of binary data (BLOB and VARBINARY values); null stays null.
     */
    public static String encodeBytesToString(byte[] data) {
        if (data == null) return null;
        // Bytes are encoded as they are, with no charset involved.
        return Base64.encodeBase64String(data);
    }

    /**
     * Lower-case hex md5 of the UTF-8 bytes of the text; null stays null.
     */
    public static String md5(String s) {
        if (s == null) return null;
        // For example, "abc" gives "900150983cd24fb0d6963f7d28e17f72".
        return DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
    }
}
