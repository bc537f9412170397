/*
 * Starts the camera or the document picker for a result, then starts CropImageActivity on the
 * chosen image with the crop values and the output Uri. The listener hears about success only
 * after the crop returns. The two pick methods store the output Uri and the options, which crop
 * reads later, so one of them must run before onActivityResult. onSaveInstanceState and onCreate
 * carry those two fields across a recreated activity.
 */
package jxd.eim.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * TakePhoto through the system's camera or document picker, then the own crop (CropImageActivity)
 * into the output Uri. Request codes are above 500, where MainActivity sends them back here.
 */
public class TakePhotoImpl implements TakePhoto {
    /**
     * These codes go to startActivityForResult. onActivityResult ignores every other code, so
     * results meant for the host activity pass through untouched.
     */
    private static final int CAPTURE = 1001;
    private static final int DOCUMENTS = 1002;
    private static final int CROP = 1003;
    private static final String KEY_OUTPUT = "TakePhotoImpl.outPutUri";
    private static final String KEY_CROP = "TakePhotoImpl.cropOptions";

    private final Activity activity;
    private final TakeResultListener listener;
    private Uri outPutUri;
    private CropOptions cropOptions;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full picture to outPutUri itself and its result intent is not
        // read. That same Uri is later both the source and the target of the crop.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        activity.startActivityForResult(intent, CAPTURE);
    }

    @Override
    public void onPickFromDocumentsWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The picked image's Uri comes back as the data of the result intent, which
        // onActivityResult reads.
        intent.setType("image/*");
        activity.startActivityForResult(intent, DOCUMENTS);
    }

    private void crop(Uri source) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.setData(source);
        // cropOptions must have been set by a pick method or restored in onCreate before this
        // runs.
        intent.putExtra("aspectX", cropOptions.aspectX);
        intent.putExtra("aspectY", cropOptions.aspectY);
        intent.putExtra("outputX", cropOptions.outputX);
        intent.putExtra("outputY", cropOptions.outputY);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        activity.startActivityForResult(intent, CROP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On a first creation the Bundle is null and both fields keep their values.
        if (savedInstanceState != null) {
            outPutUri = savedInstanceState.getParcelable(KEY_OUTPUT);
            cropOptions = (CropOptions) savedInstanceState.getSerializable(KEY_CROP);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CAPTURE && requestCode != DOCUMENTS && requestCode != CROP) {
            return;
        }
        // A non-OK result from any of the three steps, the crop included, is reported as a cancel.
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        if (requestCode == CAPTURE) {
            crop(outPutUri);
        } else if (requestCode == DOCUMENTS) {
            // A picker can return OK without a Uri; that case is reported as a failure, not as a
            // cancel.
            if (data == null || data.getData() == null) {
                listener.takeFail(new TResult(), "没有选择图片");
            } else {
                crop(data.getData());
            }
        } else {
            // Only CROP reaches this branch. The cropped image is already in outPutUri, so the
            // TResult carries nothing from here.
            listener.takeSuccess(new TResult());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_OUTPUT, outPutUri);
        outState.putSerializable(KEY_CROP, cropOptions);
    }
}
