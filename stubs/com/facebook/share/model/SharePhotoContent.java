// Stand-in for the Facebook SDK's SharePhotoContent: the stand-in's ShareDialog shares no photos.
package com.facebook.share.model;

public class SharePhotoContent {
    public static class Builder {
        /**
         * Drops the photo, which the SDK's builder adds.
         */
        public Builder addPhoto(SharePhoto photo) {
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent();
        }
    }
}
