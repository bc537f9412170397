package ly.bit.nsq.exceptions;

/** Exception class to signal that message should be requeued without backing off. */
public class RequeueWithoutBackoff extends NSQException {
    /**
     * Extends NSQException, so handlers that catch NSQException also catch this.
     */
    public RequeueWithoutBackoff(Throwable error) {
        super(error);
    }
    
}
