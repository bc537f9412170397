package jxd.eim.photo;

import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;

/**
 * Takes a picture with the camera or picks one from the documents, then crops it into outPutUri.
 */
public interface TakePhoto {

    void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options);

    void onPickFromDocumentsWithCrop(Uri outPutUri, CropOptions options);

    void onCreate(Bundle savedInstanceState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
