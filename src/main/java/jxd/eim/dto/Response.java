package jxd.eim.dto;

import jxd.eim.https.error.ApiException;

/**
 * Answer of a services/params call: success flag, the server's message and the data.
 */
public class Response<T> {
    private boolean success;
    private String msg;
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * A failed call throws ApiException with the server's message (ERROR.RESULT_ERROR 1004).
     */
    public boolean isSuccess() {
        // Never returns false: a failed call always leaves by the ApiException, which carries the
        // server's msg.
        if (!success) {
            throw new ApiException(msg);
        }
        return true;
    }
}
