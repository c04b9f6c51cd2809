// Stands in for the integration platform: the common checks of channel validators.
package emds.epi.impl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.validation.ValidationResult;

public class ValidationHelper {

    /**
     * Adds the message when the value is null or empty.
     */
    public static void checkNullString(Channel channel, String value, String message, ValidationResult result) {
        if (value == null || value.length() == 0)
            result.addMessage(message);
    }

    public static void checkNullObject(Channel channel, Object value, String message, ValidationResult result) {
        if (value == null)
            result.addMessage(message);
    }
}
