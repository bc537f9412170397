// Stand-in for the G2 handset's vendor AIDL service com.android.poc.sgservice.ISGService.
package com.android.poc.sgservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the vendor AIDL service "com.android.poc.sgservice.ISGService" of the G2 handset,
 * which reports the IP address of a network type. Only that device has the service.
 */
public interface ISGService extends IInterface {
    String getIP(int networkType) throws RemoteException;

    abstract class Stub {
        /** The service is the binder's own ISGService when it lives in this process, else none. */
        public static ISGService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.android.poc.sgservice.ISGService");
            // Remote binders give null here; generated AIDL stubs return a proxy.
            return local instanceof ISGService ? (ISGService) local : null;
        }
    }
}
