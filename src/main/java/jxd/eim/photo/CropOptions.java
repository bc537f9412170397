/*
 * Holds the four crop values that TakePhotoImpl copies into the crop screen's intent extras. The
 * Builder fills one instance, and create returns that same instance, so a setter called after
 * create still changes it. It is Serializable so TakePhotoImpl can keep it in a saved-state
 * Bundle.
 */
package jxd.eim.photo;

import java.io.Serializable;

/**
 * Aspect ratio and output size of a crop.
 */
public class CropOptions implements Serializable {
    /**
     * These fields are package-private so TakePhotoImpl reads them directly. A value that is never
     * set stays 0.
     */
    int aspectX;
    int aspectY;
    int outputX;
    int outputY;

    public static class Builder {
        private final CropOptions options = new CropOptions();

        public Builder setAspectX(int aspectX) {
            options.aspectX = aspectX;
            return this;
        }

        public Builder setAspectY(int aspectY) {
            options.aspectY = aspectY;
            return this;
        }

        public Builder setOutputX(int outputX) {
            options.outputX = outputX;
            return this;
        }

        public Builder setOutputY(int outputY) {
            options.outputY = outputY;
            return this;
        }

        public CropOptions create() {
            return options;
        }
    }
}
