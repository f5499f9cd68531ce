/*
 * MD5 digests of text through commons-codec, returned as hex or as Base64 of the raw sixteen
 * digest bytes.
 */
package cn.soldetro.sth.infrastructure.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class Md5Utils {

    /** MD5 of the UTF-8 text as lower-case hex. */
    public static String getMD5(String str) {
        return DigestUtils.md5Hex(str);
    }

    /** MD5 of the UTF-8 text as Base64. */
    public static String getMD5Base64(String str) {
        return Base64.encodeBase64String(DigestUtils.md5(str));
    }
}
