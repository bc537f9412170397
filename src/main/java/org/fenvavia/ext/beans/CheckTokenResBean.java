package org.fenvavia.ext.beans;

/**
 * Reply to the SSO token check (business code 3).
 */
public class CheckTokenResBean extends ResponseBean {
    private static final long serialVersionUID = 1L;
}
