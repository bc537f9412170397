/*
 * Holds the proxy, method and arguments of one call, so PermissionManager.handlePermissionsResult
 * can invoke it later by reflection.
 */
package jxd.eim.photo;

import java.lang.reflect.Method;

/**
 * A TakePhoto call held back until its permissions are answered.
 */
public class InvokeParam {
    private final Object proxy;
    private final Method method;
    /**
     * Stored as given; the array is not copied.
     */
    private final Object[] args;

    public InvokeParam(Object proxy, Method method, Object[] args) {
        this.proxy = proxy;
        this.method = method;
        this.args = args;
    }

    public Method getMethod() {
        return method;
    }

    Object getProxy() {
        return proxy;
    }

    Object[] getArgs() {
        return args;
    }
}
