/*
 * Carries a process exit code along with an error message; Main prints the message and exits with
 * that code.
 */
package checkproject;

public class CheckProjectException extends Exception {

    private static final long serialVersionUID = 7543740052868437190L;
    private int retCode;

    public CheckProjectException(int retCode, String message) {
        super(message);
        this.retCode = retCode;
    }

    public int getRetCode() {
        return retCode;
    }
}
