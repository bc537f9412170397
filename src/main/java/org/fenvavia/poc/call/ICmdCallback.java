/*
 * Callback that receives a command acknowledgement, with its bizNo and a result code.
 */
package org.fenvavia.poc.call;

public interface ICmdCallback {
	public void OnCmdAck(String bizNo, int code);
}
