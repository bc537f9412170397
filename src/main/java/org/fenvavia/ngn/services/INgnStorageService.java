/*
 * Declares a storage service with no members beyond INgnBaseService.
 */
package org.fenvavia.ngn.services;

public interface INgnStorageService extends INgnBaseService{
}
