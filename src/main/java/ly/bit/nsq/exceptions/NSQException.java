/*
 * Checked exception built from either a message or a wrapped cause.
 */
package ly.bit.nsq.exceptions;

public class NSQException extends Exception {

	public NSQException(String message) {
        super(message);
    }
    
    public NSQException(Throwable error) {
        super(error);
    }
}
