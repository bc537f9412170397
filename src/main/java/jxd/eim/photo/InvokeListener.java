package jxd.eim.photo;

/**
 * Asked before each TakePhoto call whether its permissions are there.
 */
public interface InvokeListener {
    /**
     * The answer is one of PermissionManager's TPermissionType values for that call.
     */
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
