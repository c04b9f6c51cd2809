// Stands in for the integration platform: collects the messages of a validation run.
package emds.epi.decl.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {

    private final List<String> messages = new ArrayList<String>();

    public void addMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
