/*
 * Looks up this machine's host name through InetAddress and never throws UnknownHostException:
 * callers receive the constant "unknown" instead.
 */
package cn.soldetro.sth.infrastructure.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SthLocalHostUtils {

    public static final String UNKNOWN_HOST_NAME = "unknown";

    /**
     * The name of this machine, or "unknown" when it cannot be resolved.
     */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return UNKNOWN_HOST_NAME;
        }
    }
}
