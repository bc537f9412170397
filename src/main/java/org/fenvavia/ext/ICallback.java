/*
 * Receives a request's result together with the business code that produced it.
 */
package org.fenvavia.ext;

import java.io.Serializable;

public interface ICallback{
	public void onResult(Serializable result, int type);
}
