/*
 * SHA-256 digest of text as hex, delegating entirely to commons-codec DigestUtils.
 */
package cn.soldetro.sth.infrastructure.util;

import org.apache.commons.codec.digest.DigestUtils;

public class SHAUtils {

    /** SHA-256 of the UTF-8 text as lower-case hex. */
    public static String getSHA256(String str) {
        return DigestUtils.sha256Hex(str);
    }
}
