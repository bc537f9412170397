/*
 * Maps a business code to the call that serves it. Only the token-check code is handled; any other
 * code, or a non-positive one, returns null from a new instance.
 */
package org.fenvavia.ext;

import android.content.Context;

import java.io.Serializable;

import org.fenvavia.ext.beans.RequestBean;

public class BusinessHandler {
	private final Context mContext;
	private final UserInterfaceImp uif;
	private  Serializable resData = null;
	
	public BusinessHandler(Context context){
		mContext = context;
		uif = UserInterfaceImp.getInstance(mContext);
	}
	
	public Serializable getInterfaceData(int type,RequestBean request) {

		if (type > 0) {
			switch (type) {	
			case ExtService.TASK_CODE_CHECK_TOKEN:
				resData = uif.handleRequest(request);
				
				break;

			default:

				break;
			}
		}

		return resData;
	}
}
