// Stands in for the integration platform: the base of its checked exceptions.
package emds.epi.decl.exceptions;

public class EpiBaseException extends Exception {

    public EpiBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
