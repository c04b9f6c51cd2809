// Stands in for the integration platform: a technical failure, with or without a cause.
package emds.epi.decl.exceptions;

public class TechnicalException extends EpiBaseException {

    public TechnicalException(String message, Throwable cause, boolean logged) {
        super(message, cause);
    }

    public TechnicalException(String message, boolean logged) {
        super(message, null);
    }

    public TechnicalException(Throwable cause, boolean logged) {
        super(String.valueOf(cause), cause);
    }
}
