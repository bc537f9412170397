package jxd.eim.photo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Puts a permission check in front of every TakePhoto call: the call runs unless the listener
 * answers WAIT (permissions asked; PermissionManager.handlePermissionsResult runs it later).
 */
public class TakePhotoInvocationHandler implements InvocationHandler {
    private final InvokeListener listener;
    private TakePhoto delegate;

    private TakePhotoInvocationHandler(InvokeListener listener) {
        this.listener = listener;
    }

    public static TakePhotoInvocationHandler of(InvokeListener listener) {
        return new TakePhotoInvocationHandler(listener);
    }

    public Object bind(TakePhoto delegate) {
        this.delegate = delegate;
        // The proxy implements only TakePhoto, so callers must hold it as TakePhoto, not
        // TakePhotoImpl.
        return Proxy.newProxyInstance(delegate.getClass().getClassLoader(), new Class<?>[]{TakePhoto.class}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        PermissionManager.TPermissionType type = listener.invoke(new InvokeParam(proxy, method, args));
        // On WAIT the call does not run now and returns null. All TakePhoto methods are void, so
        // null fits.
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            return null;
        }
        // This runs on the delegate, not the proxy, so the check is not repeated. An exception
        // from the delegate arrives wrapped in InvocationTargetException.
        return method.invoke(delegate, args);
    }
}
