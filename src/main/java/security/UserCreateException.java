/*
 * Checked exception that carries only a message text.
 */
package security;

public class UserCreateException extends Exception {

    private static final long serialVersionUID = -7985957652828796245L;

    public UserCreateException(String message) {
        super(message);
    }

}
