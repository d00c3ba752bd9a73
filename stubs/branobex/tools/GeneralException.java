// A plain stand-in for the BranoBex server's class of this name, not the server's own.
package branobex.tools;

/**
 * The host's checked exception.
 */
public class GeneralException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message What went wrong.
     */
    public GeneralException(String message) {
        super(message);
    }

    /**
     * @param message What went wrong.
     * @param cause The failure behind it.
     */
    public GeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
