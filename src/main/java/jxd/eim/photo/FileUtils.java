package jxd.eim.photo;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the photo flow.
 */
public class FileUtils {

    /**
     * Deletes the file if it exists, makes its folder, and creates it empty.
     */
    public static boolean createFileByDeleteOldFile(File file) {
        // A null file is simply a failure.
        if (file == null) {
            return false;
        }
        // An old file that cannot be removed is a failure, not reused.
        if (file.exists() && !file.delete()) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try {
            // true only when a new empty file was made; false if one appeared meanwhile or
            // creation failed.
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }
}
