/*
 * Decides by method name which TakePhoto calls need the camera or storage permissions and requests
 * any missing ones under one request code. onRequestPermissionsResult turns the system's answer
 * for that code into a TPermissionType. handlePermissionsResult takes that type with the held
 * InvokeParam: it invokes the call on GRANTED and reports takeFail on DENIED.
 */
package jxd.eim.photo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;

/**
 * Camera and storage permissions of the photo flow.
 */
public class PermissionManager {
    /**
     * Lets onRequestPermissionsResult tell this class's own request apart from the activity's
     * other requests.
     */
    private static final int REQUEST_CODE = 2000;

    public enum TPermissionType {
        GRANTED, DENIED, WAIT, NOT_NEED
    }

    /**
     * Only the picking calls need permissions (the camera one also the camera); when one is
     * missing they are asked for and the answer is WAIT.
     */
    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        if (!method.getName().startsWith("onPick")) {
            return TPermissionType.NOT_NEED;
        }
        // For example, a name starting with onPickFromCapture asks for the camera and storage,
        // while any other onPick name asks for storage only.
        String[] permissions = method.getName().startsWith("onPickFromCapture")
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Activity activity = contextWrap.getActivity();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole set is requested as soon as one permission is found missing.
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                return TPermissionType.WAIT;
            }
        }
        return TPermissionType.GRANTED;
    }

    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            // NOT_NEED here means the answer belongs to some other request.
            return TPermissionType.NOT_NEED;
        }
        if (grantResults.length == 0) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            return TPermissionType.DENIED;
        }
        for (int result : grantResults) {
            // A single refused permission makes the whole answer DENIED.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return TPermissionType.DENIED;
            }
        }
        return TPermissionType.GRANTED;
    }

    /**
     * Runs the held-back call once granted; a refusal is reported to the listener.
     */
    public static void handlePermissionsResult(Activity activity, TPermissionType type, InvokeParam invokeParam, TakePhoto.TakeResultListener listener) {
        if (invokeParam == null) {
            return;
        }
        if (TPermissionType.GRANTED.equals(type)) {
            try {
                // An exception thrown by the call itself arrives wrapped in
                // InvocationTargetException, so the message passed to takeFail may be null.
                invokeParam.getMethod().invoke(invokeParam.getProxy(), invokeParam.getArgs());
            } catch (Exception e) {
                listener.takeFail(new TResult(), e.getMessage());
            }
        } else if (TPermissionType.DENIED.equals(type)) {
            listener.takeFail(new TResult(), "没有相机或存储权限");
        }
    }
}
