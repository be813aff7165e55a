// Stand-in for the Facebook SDK's SharePhoto: the stand-in's ShareDialog shares no photos.
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
    public static class Builder {
        /**
         * Drops the bitmap, which the SDK's builder keeps.
         */
        public Builder setBitmap(Bitmap bitmap) {
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto();
        }
    }
}
