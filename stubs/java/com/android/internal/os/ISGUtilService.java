// Stand-in for the QUANONOR S1 handset's vendor system service "sgutil_service".
package com.android.internal.os;

import android.os.RemoteException;

/**
 * Stand-in for the vendor system service "sgutil_service" of the QUANONOR S1 handset, which
 * reports the IP address of a network type. Other devices have no such service.
 */
public interface ISGUtilService {
    String getIP(int networkType) throws RemoteException;
}
