/*
 * Tracks network connectivity and works out the device's local IP address for the POC engine.
 * start registers this object for connectivity-change broadcasts, binds to an external service
 * whose binder arrives later in the connection callback, and looks up a system utility service.
 * stop undoes the receiver and the binding, so it must follow start. On each broadcast, onReceive
 * compares the current network with the engine's core state and drives the register service:
 * losing the network while online unregisters, and a connected network triggers registration.
 * getLocalIP asks device-specific services on two models first, then falls back to scanning
 * network interfaces.
 */
package org.fenvavia.poc.register;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.internal.os.ISGUtilService;
import com.android.logger.MLog;
import com.android.poc.sgservice.ISGService;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.PocCoreState;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.poc.heartbeat.PocHeartBeat;
import org.fenvavia.utils.utils;

public class PocNetworkService extends BroadcastReceiver implements INgnNetworkService {
	private static final String TAG = "PocNetworkService";
	private static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	private static final String ANDROID_NET_CHANGE_ACTION_IMMEDIATE = "android.net.conn.CONNECTIVITY_CHANGE_IMMEDIATE";

	private static final String USB_INTERFACE_NAME = "usb0";
	private static final String WLAN_INTERFACE_NAME = "wlan0";
	private static final String OPENVPN_INTERFACE_NAME = "tun0";
	
	/**
	 * Looked up by reflection; if the lookup fails it stays null, the up-check in getLocalIP is
	 * skipped, and every interface is scanned.
	 */
	private static Method NetworkInterface_isUp;
	static {
        try {
        	NetworkInterface_isUp = NetworkInterface.class.getDeclaredMethod("isUp");
        } catch (Exception e) {

        }
	}
	
	/**
	 * Null until start runs, and stays null if the system has no such service; getLocalIP then
	 * falls through to the interface scan.
	 */
	private ISGUtilService sgUtilService;
	/**
	 * Only read in the first model branch of getLocalIP: when false, the first query's result is
	 * replaced by two other queries, and the second runs only if the first returns null.
	 */
	private boolean matiapnEnable = true;
    
	/**
	 * Returns the active network, or when there is none, the info for network type id 10, which
	 * may itself be null; every caller checks for null.
	 */
	public static NetworkInfo getAvailableNetworkInfo() {
		NetworkInfo networkInfo = utils.getConnectivityManager().getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo;
		} else {
			MLog.e(TAG, "active network is null,so get other network");
			return utils.getConnectivityManager().getNetworkInfo(10);
		}
		
	}
	/**
	 * A null NetworkInfo counts as unavailable; otherwise the connected flag decides.
	 */
	public static boolean isNetowkrAvailable() {
		NetworkInfo networkInfo = getAvailableNetworkInfo();
    	if (null == networkInfo) {
    		return false;
    	} else {
    		return (networkInfo.isConnected());
    	}
	}
	
	public PocNetworkService() {
    }
	
    /**
     * Registered on the application context so that stop can unregister the same receiver from the
     * same context.
     */
    private void registerNetworkStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ANDROID_NET_CHANGE_ACTION);
        NgnEngine.getInstance().getContext().getApplicationContext().registerReceiver(this, intentFilter);
    }
    /**
     * Null until onServiceConnected runs after bindService in start; getLocalIP checks it before
     * use.
     */
    private ISGService binder = null;
    private Intent sgServiceIntent = new Intent("com.android.poc.sgservice.ISGService");
    private ServiceConnection con = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			MLog.d(TAG, "onServiceDisconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the raw IBinder into the AIDL interface; this arrives asynchronously, so early
			// getLocalIP calls may still see null.
			binder = ISGService.Stub.asInterface(service);
			MLog.d(TAG, "onServiceConnected");
		}
	};

	@Override
	public int getLifeTime() {
		return -1;
	}
	
    @Override
    public String getLocalIP() {
        // A RemoteException from either service is logged, and the interface scan runs as if no
        // address was returned.
        try {
            String ip = null;
            
            // Device specific services report the address for the given network type id
            if ("QUANONOR S1".equalsIgnoreCase(Build.MODEL)) {
                if (sgUtilService != null) {
                    ip = sgUtilService.getIP(10);
                    if (!matiapnEnable) {
                        ip = sgUtilService.getIP(0);
                        if (ip == null) {
                            ip = sgUtilService.getIP(1);                    
                        }
                    }
                }
            } else if ("G2".equalsIgnoreCase(Build.MODEL)) {
                if (binder != null)
                    ip = binder.getIP(11);
            }

            MLog.d(TAG, "MODEL = " + Build.MODEL + ", getIP = " + ip);
            // Only a non-null address from a device service ends the lookup here.
            if (ip != null)
                return ip;
            
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        
        // Keyed by interface name, so it holds at most one IPv4 address per interface, and a later
        // address on the same interface overwrites an earlier one.
        HashMap<String, InetAddress> addressMap = new HashMap<String, InetAddress>();
        
        try {
            
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                try {
                    // Skips interfaces reported as down; reflection failures are swallowed, so
                    // such an interface is still scanned.
                    if(null != NetworkInterface_isUp && !(Boolean)NetworkInterface_isUp.invoke(intf)) {
                        MLog.i(TAG, "interface="+intf.getName() + " is not up");
                        continue;
                    }
                } catch (Exception e) {
                    
                }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    MLog.d(TAG, inetAddress.getHostAddress().toString()); 
                    if (!inetAddress.isLoopbackAddress()) {
                        // Only IPv4 addresses reach the map; IPv6 addresses, link-local or not,
                        // are never stored.
                        if (inetAddress instanceof Inet6Address) {
                            if (((Inet6Address) inetAddress).isLinkLocalAddress()) {
                                continue;
                            }
                        } else if (inetAddress instanceof Inet4Address) {
                            addressMap.put(intf.getName(), inetAddress);
                        } else {
                            continue;
                        }                   
                    }
                }
            }
            
            // Preference order: the tun0 address first, then any interface other than usb0 in
            // HashMap iteration order, which is unspecified, then usb0.
            if (addressMap.size() > 0) {
                InetAddress inetAddress = addressMap.get(OPENVPN_INTERFACE_NAME);
                if ( null != inetAddress) {
                    String openvpnAddr = inetAddress.getHostAddress().toString();
                    if (!NgnStringUtils.isNullOrEmpty(openvpnAddr)) {
                        MLog.i(TAG, "openvpnAddr = " + openvpnAddr);
                        return openvpnAddr;
                    }
                }
                
                for (Map.Entry<String, InetAddress> item : addressMap.entrySet()) {
                    if(item.getKey().equals(USB_INTERFACE_NAME))
                        continue;
                    return item.getValue().getHostAddress();
                }
                
                MLog.i(TAG, "addressMap getHostAddress = " + addressMap.values().iterator().next().getHostAddress());
                return addressMap.values().iterator().next().getHostAddress();
            }
        } catch (SocketException ex) {
            MLog.e(TAG, ex.toString());
        }
        // Also reached when no interface has a non-loopback IPv4 address.
        MLog.i(TAG, "getLocalIP ip is null");
        return null;
    }
    
    private void STUNtest(){
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// Reads the network state itself rather than the intent extras, so each broadcast triggers
		// the same re-evaluation.
		NetworkInfo networkInfo = getAvailableNetworkInfo();
		if (null != networkInfo) {
			MLog.i(TAG, "network type = " + networkInfo.getType());
		} else {
			MLog.e(TAG, "Failed to get Network information");
		}

		
		PocCoreState pocState = NgnEngine.getInstance().getPocCoreState();

		if(null != networkInfo){
			MLog.i(TAG, "pocState = " + pocState + "   networkInfo.isConnected() = " + networkInfo.isConnected());
		}

		final NgnEngine engine = NgnEngine.getInstance();
		// Losing the network acts only from ONLINE: the core state becomes NETWORK_UNAVAILABLE,
		// the register service unregisters, and the NSQ main manager shuts down; other states are
		// left alone.
		if (null == networkInfo || !networkInfo.isConnected()) { ///////Network connection is null
			if (pocState == PocCoreState.ONLINE) {
				engine.setPocCoreState(PocCoreState.NETWORK_UNAVAILABLE);
				engine.getRegisterService().unRegister();
				MLog.i(TAG, "onReceive: lose network connection");
				NgnEngine.getInstance().getmNsqMainManagerService().shutdown();
			}
		} else { ///////Network connection is  available
			// When not online, registration resumes only if the register service wants to stay
			// online, and the heartbeat auto timer is reset along with it.
			if (pocState != PocCoreState.ONLINE) {
				if (engine.getRegisterService().isKeepOnline()) {
					engine.getRegisterService().register();
					MLog.i(TAG, "onReceive: is not conn");
					
					PocHeartBeat.resetIfAutoTimer();
				}
			}else {
				// Already online: registers again on every connectivity change; the register
				// service refuses if another register or unregister is still pending.
				engine.getRegisterService().register();

                if (PocHeartBeat.isAutoTimer()
                        && engine.getRegisterService().isKeepOnline()) {
                    PocHeartBeat.resetIfAutoTimer();
                }
			}
		}
	}
	
    @Override
    public void setMatiApnEnable(boolean enable) {
        MLog.i(TAG, "setMatiApnEnable:" + enable);
        matiapnEnable = enable;
    }
    
	@Override
	public boolean start() {

		registerNetworkStateReceiver();

		// Setting the package makes the service intent explicit, which bindService requires on
		// Android 5.0 and later.
		sgServiceIntent.setPackage("com.android.poc.sgservice");
		NgnEngine.getInstance().getContext().bindService(sgServiceIntent, con, Context.BIND_AUTO_CREATE);
		
	    // Looked up by service name; getSystemService returns null for a name the system does not
	    // know.
	    sgUtilService = (ISGUtilService)NgnEngine.getInstance().getContext().getSystemService("sgutil_service");
		
		return true;
	}

	@Override
	public boolean stop() {
		// Must follow start: unregisterReceiver throws IllegalArgumentException for a receiver
		// that is not registered.
		NgnEngine.getInstance().getContext().getApplicationContext().unregisterReceiver(this);
		NgnEngine.getInstance().getContext().unbindService(con);
		return true;
	}
}
