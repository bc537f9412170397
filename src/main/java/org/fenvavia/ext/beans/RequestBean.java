package org.fenvavia.ext.beans;

import com.google.gson.annotations.Expose;

public class RequestBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    /**user number*/
    @Expose
    protected String userNumber;
    /**service name*/
    @Expose
    protected String serviceName;
    /**attach datas*/
    @Expose
    protected String attach;
    
	/**
	 * @return the attach
	 */
	public String getAttach() {
		return attach;
	}
	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}
	/**
	 * @return the userNumber
	 */
	public String getUserNumber() {
		return userNumber;
	}
	/**
	 * @param attach the attach to set
	 */
	public void setAttach(String attach) {
		this.attach = attach;
	}
	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	/**
	 * @param userNumber the userNumber to set
	 */
	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}
	
	/**
	 * businessCode is not included. handleRequest logs it separately.
	 */
	@Override
	public String toString() {
		return "RequestBean{" +
				"userNumber='" + userNumber + '\'' +
				", serviceName='" + serviceName + '\'' +
				", attach='" + attach + '\'' +
				'}';
	}
}
