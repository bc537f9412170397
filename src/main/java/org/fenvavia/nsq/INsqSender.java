/*
 * Callback that receives a byte buffer together with the count of valid bytes in it.
 */
package org.fenvavia.nsq;

public interface INsqSender {
    void onDataAvailable(byte[] data,int length);
}
