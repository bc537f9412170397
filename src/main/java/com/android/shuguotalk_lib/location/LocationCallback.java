/*
 * Receives every location result, with failures arriving as a default location.
 */
package com.android.shuguotalk_lib.location;

public interface LocationCallback {
	
	public void onLocation(SGLocation location);
	
}
