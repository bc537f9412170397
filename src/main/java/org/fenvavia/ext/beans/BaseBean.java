package org.fenvavia.ext.beans;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Holds the business code that selects the request type. It is -1 until set.
 */
public class BaseBean  implements Serializable {
    private static final long serialVersionUID = 1L;
    /**business code of the request*/
    @Expose
    protected int businessCode = -1;

	/**
	 * @return the businessCode
	 */
	public int getBusinessCode() {
		return businessCode;
	}

	/**
	 * @param businessCode the businessCode to set
	 */
	public void setBusinessCode(int businessCode) {
		this.businessCode = businessCode;
	}
}
