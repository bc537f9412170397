/*
 * Declares local IP lookup, an APN enable switch and a lifetime value.
 */
package org.fenvavia.ngn.services;

/**
 * Network service.
 */
public interface INgnNetworkService extends INgnBaseService{
	String getLocalIP();
	void setMatiApnEnable(boolean bntest);
	int getLifeTime();
}
