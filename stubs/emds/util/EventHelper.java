// Stands in for the integration platform: its event log, plain lines on java.util.logging.
package emds.util;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;

import java.util.logging.Logger;

public class EventHelper {

    private static final Logger logger = Logger.getLogger("emds.runtime.events");

    public static void logException(EventType type, EventSource source, EventAction action, String text, String context, String detail) {
        logger.warning(type + " " + source + " " + action + ": " + text + " [" + context + "] " + detail);
    }

    public static String createScenarioContext(String name, String processScenarioID, String elementContext, String parent) {
        return "scenario " + processScenarioID + ", " + name + ", " + elementContext;
    }

    public static String createElementContext(Reference<?> element) {
        return "element " + element;
    }

    public static String createFromThrowable(String name, Throwable cause) {
        return name + ": " + cause;
    }
}
