/*
 * Holds the user record that Gson fills by field name. LoginActivity reads it to store the user's
 * id, code, department and company in preferences.
 */
package com.garrafen.mobile.core.bo;

/**
 * The logged-in user as the server returns it for J_U_0012 (Gson-mapped by field name).
 */
public class MobileUser {

	/**
	 * LoginActivity saves this as USERID and also uses it as a key in the handler preferences.
	 */
	private String uid;
	private String code;
	private String deptId;
	private String deptName;
	private String name;
	/**
	 * Saved as compId and sent back as the third parameter of the next login.
	 */
	private String compId;
	private String compName;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompId() {
		return compId;
	}

	public void setCompId(String compId) {
		this.compId = compId;
	}

	public String getCompName() {
		return compName;
	}

	public void setCompName(String compName) {
		this.compName = compName;
	}
}
