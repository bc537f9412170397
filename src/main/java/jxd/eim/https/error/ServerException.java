/*
 * Holds an ERROR code and a display message set separately from its cause.
 */
package jxd.eim.https.error;

public class ServerException extends Exception {
    public int code;
    public String message;

    public ServerException(Throwable throwable, int code) {
        super(throwable);
        this.code = code;
    }
}
