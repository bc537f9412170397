/*
 * Static helpers. typeFromUri classifies a file by the text after its last dot, durationFromUri
 * reads a media file's length through MediaMetadataRetriever, and getPath resolves a Uri to a
 * filesystem path. Read failures give UNKNOWN, 0 or null rather than exceptions.
 */
package com.android.shuguotalk_lib.message.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * File helpers of the chat and upload code: the wire type of a file from its name, the length of
 * an audio/video file and the local path of a content Uri.
 */
public class FileUtils {

    /**
     * toString gives the lowercase wire name, so Type.IMAGE prints "image".
     */
    public enum Type {
        IMAGE("image"), AUDIO("audio"), VIDEO("video"), DOC("doc"), UNKNOWN("unknown");

        private final String wire;

        Type(String wire) {
            this.wire = wire;
        }

        @Override
        public String toString() {
            return wire;
        }
    }

    public static Type typeFromUri(String path) {
        if (path == null) {
            return Type.UNKNOWN;
        }
        // Locale.US makes ".JPG" lower to "jpg" whatever the device locale.
        String p = path.toLowerCase(Locale.US);
        // With no dot, lastIndexOf returns -1 and the whole path becomes the extension, so "photo"
        // yields UNKNOWN while "a.jpg" yields "jpg".
        String ext = p.substring(p.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return Type.IMAGE;
            case "amr": case "aac": case "mp3": case "wav": case "m4a": case "ogg":
                return Type.AUDIO;
            case "mp4": case "3gp": case "mkv": case "avi": case "mov":
                return Type.VIDEO;
            case "doc": case "docx": case "xls": case "xlsx": case "ppt": case "pptx": case "pdf": case "txt":
                return Type.DOC;
            default:
                return Type.UNKNOWN;
        }
    }

    /** Length of an audio or video file in seconds; 0 when it cannot be read. */
    public static long durationFromUri(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Milliseconds are truncated to whole seconds, so "2999" gives 2.
            return ms == null ? 0 : Long.parseLong(ms) / 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // Runs in finally on every path; any error from release is swallowed.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static String getPath(Context context, Uri uri) {
        // A file: Uri already carries the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Otherwise asks the content resolver for the DATA column and reads the first row.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A null cursor or an empty result also gives null.
        return null;
    }
}
