/*
 * Closes resources without propagating IOException, for cleanup code where a failed close must not
 * replace the result already reached.
 */
package cn.soldetro.sth.infrastructure.util;

import java.io.Closeable;
import java.io.IOException;

public class SthIOUtils {

    /**
     * Closes the stream, ignoring null and any failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
