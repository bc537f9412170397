// Stand-in for Apache Cordova's PermissionHelper (org.apache.cordova): hands permission checks and
// requests on to the plugin's host.
package org.apache.cordova;

public class PermissionHelper {
    public static boolean hasPermission(CordovaPlugin plugin, String permission) {
        return plugin.cordova.hasPermission(permission);
    }

    public static void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        plugin.cordova.requestPermissions(plugin, requestCode, permissions);
    }
}
