package org.fenvavia.ngn.services;

/**
 * Common life cycle of the engine's services; NgnEngine starts and stops them in order.
 */
public interface INgnBaseService {
	boolean start();
	boolean stop();
}
