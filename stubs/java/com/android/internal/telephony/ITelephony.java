// Stand-in for the hidden telephony interface com.android.internal.telephony.ITelephony: the framework jar's
// version (API 35) no longer has endCall(), which NativeService calls on the object it gets by reflection from
// TelephonyManager.getITelephony(). Only that member is declared.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    boolean endCall() throws RemoteException;
}
