package org.fenvavia.ngn.services.impl;

import org.fenvavia.ngn.services.INgnStorageService;

/**
 * The engine's storage service; it holds no state of its own.
 */
public class NgnStorageService implements INgnStorageService {
	@Override
	public boolean start() {
		return true;
	}

	@Override
	public boolean stop() {
		return true;
	}
}
