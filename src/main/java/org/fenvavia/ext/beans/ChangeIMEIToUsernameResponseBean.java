/*
 * Response bean that carries a string payload in data beside the inherited result and message;
 * setData stores null as an empty string.
 */
package org.fenvavia.ext.beans;

public class ChangeIMEIToUsernameResponseBean extends ResponseBean {
    private static final long serialVersionUID = 1L;

    public String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        if (null == data) {
            data = "";
        }
        this.data = data;
    }

    @Override
    public String toString() {
        return "result=" + result + ",data=" + data + ",message=" + message;
    }
}
