// Stand-in for tus-android-client's TusAndroidUpload (io.tus.android.client): a TusUpload of a file:// or plain-path
// Uri (read as a File) or a content:// Uri (read through the ContentResolver, size and name from OpenableColumns).
package io.tus.android.client;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import io.tus.java.client.TusUpload;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class TusAndroidUpload extends TusUpload {

    public TusAndroidUpload(Uri uri, Context context) throws FileNotFoundException {
        String name = null;
        long size = -1;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            name = file.getName();
            size = file.length();
            setInputStream(new java.io.FileInputStream(file));
        } else {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);
                        size = cursor.isNull(1) ? -1 : cursor.getLong(1);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (size < 0) {
                throw new FileNotFoundException("no size for " + uri);
            }
            setInputStream(context.getContentResolver().openInputStream(uri));
        }
        setSize(size);
        setFingerprint(uri.toString() + "-" + size);
        Map<String, String> metadata = new HashMap<String, String>();
        if (name != null) {
            metadata.put("filename", name);
        }
        setMetadata(metadata);
    }
}
