// Stands in for the integration platform: its error log, on java.util.logging.
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {

    private static final Logger logger = Logger.getLogger("emds.runtime");

    public static void logError(String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }
}
