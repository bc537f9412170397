/*
 * Runtime error whose message field ExceptionEngine copies into a RESULT_ERROR ServerException.
 */
package jxd.eim.https.error;

public class ApiException extends RuntimeException {
    public String message;

    public ApiException(String message) {
        super(message);
        this.message = message;
    }
}
