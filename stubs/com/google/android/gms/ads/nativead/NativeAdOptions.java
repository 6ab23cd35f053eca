// Stand-in for com.google.android.gms.ads.nativead.NativeAdOptions (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    private final VideoOptions videoOptions;

    private NativeAdOptions(VideoOptions videoOptions) {
        this.videoOptions = videoOptions;
    }

    @Override
    public String toString() {
        return "NativeAdOptions{videoOptions=" + videoOptions + "}";
    }

    /**
     * Only video options; the library also sets ad-choices placement and aspect ratio.
     */
    public static class Builder {
        private VideoOptions videoOptions;

        public Builder() {
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(videoOptions);
        }
    }
}
