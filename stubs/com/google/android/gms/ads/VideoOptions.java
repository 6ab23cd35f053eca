// Stand-in for com.google.android.gms.ads.VideoOptions (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads;

public class VideoOptions {
    private final boolean startMuted;

    private VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    @Override
    public String toString() {
        return "VideoOptions{startMuted=" + startMuted + "}";
    }

    public static class Builder {
        private boolean startMuted = true;

        public Builder() {
        }

        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(startMuted);
        }
    }
}
