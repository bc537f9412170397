package org.fenvavia.ext.beans;

import com.google.gson.annotations.Expose;

/**
 * Base reply type. UserInterfaceImp overwrites businessCode with the request's code after parsing.
 */
public class ResponseBean extends BaseBean {
    private static final long serialVersionUID = 1L; 
    
    /**返回响应码*/
    @Expose
    protected int resCode; 
    /**message*/
    @Expose
    protected String message; 
    /**result*/
    @Expose
    protected String result;
    
    
	/**
	 * @return the resCode
	 */
	public int getResCode() {
		return resCode;
	}
	/**
	 * @return the resMsg
	 */
	public String getResMsg() {
		return message;
	}
	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}
	/**
	 * @param resCode the resCode to set
	 */
	public void setResCode(int resCode) {
		this.resCode = resCode;
	}
	/**
	 * @param resMsg the resMsg to set
	 */
	public void setResMsg(String resMsg) {
		this.message = resMsg;
	}
	/**
	 * @param result the result to set
	 */
	public void setResult(String result) {
		this.result = result;
	}
	
	/**
	 * businessCode is not included.
	 */
	@Override
	public String toString() {
		return "ResponseBean{" +
				"resCode=" + resCode +
				", message='" + message + '\'' +
				", result='" + result + '\'' +
				'}';
	}
}
