/*
 * Model of one promo creative, with the rules that decide whether it can be used.
 * isAvailableForPick needs the app not installed and shows left; isAvailableForShow also needs
 * every asset file its type uses to be on disk. Asset files live in APP_FILES_DIR under an MD5 of
 * the URL, so a presence check needs only the URL. Identity is an MD5 over the uuid and the four
 * asset URLs, not the counters, so equals and hashCode stay stable while the counters change.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MD5Util;

import java.io.File;

/**
 * One promo creative, built by Gson from an element of the promo config's "apps" array. The
 * field names are the JSON keys. showedCounter, downloadFailedCounter, appInstalled and
 * assetsLoaded are state that PromoAdCreative persists with the item.
 */
public class DfpCustomPromo {
    public static final String FLAG_VITIAL = "vitial";
    public static final String FLAG_BANNER = "banner";
    public static final String FLAG_SCROLLING_BANNER = "scrolling_banner";

    /**
     * After three failed downloads canRetryDownload turns false; nothing here resets the counter.
     */
    private static final int MAX_DOWNLOAD_FAILED_COUNT = 3;

    private String uuid;
    private String type;
    private int rank;
    private String bundleId;
    private int frequency;
    private String imageUrl;
    private String videoUrl;
    private String gifUrl;
    private String iconUrl;
    private String imageClickUrl;
    private String videoClickUrl;

    /**
     * Incremented only by updateShowedCounter and compared with frequency to cap the number of
     * shows.
     */
    private int showedCounter;
    private int downloadFailedCounter;
    private boolean appInstalled;
    private boolean assetsLoaded;

    public DfpCustomPromo() {
    }

    public String getType() {
        return type;
    }

    public int getRank() {
        return rank;
    }

    public String getBundleId() {
        // Returns an empty string for a missing bundle id so callers can compare without a null
        // check.
        return bundleId == null ? "" : bundleId;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * MD5 of the uuid and the four asset URLs, so the same creative gets the same key after a
     * JSON round trip.
     */
    public String getCalculatedUniqueKey() {
        // Nulls become empty strings and "|" separates the fields. So an empty image with video
        // "v" gives "||v" plus the rest, which differs from image "v" with no video. Counters and
        // click URLs do not affect the key.
        return MD5Util.getValueEncodeByMD5(nonNull(uuid) + "|" + nonNull(imageUrl) + "|" + nonNull(videoUrl)
                + "|" + nonNull(gifUrl) + "|" + nonNull(iconUrl));
    }

    public boolean isAppInstalled() {
        return appInstalled;
    }

    public void setAppInstalled(boolean appInstalled) {
        this.appInstalled = appInstalled;
    }

    /**
     * The promoted app is not installed and the creative has shows left.
     */
    public boolean isAvailableForPick() {
        // Example: frequency 3 with showedCounter 2 gives true; one more show makes it 3 and
        // false. A missing frequency stays 0, so such a promo is never pickable.
        return !appInstalled && showedCounter < frequency;
    }

    public boolean isAvailableForShow() {
        return isAvailableForPick() && checkAdFilesAvailable();
    }

    /**
     * Every asset URL of this type's recipe has its file on disk, and there is at least one:
     * the gif for FLAG_BANNER, the icon and the gif for FLAG_SCROLLING_BANNER, otherwise the image
     * and the video.
     */
    public boolean checkAdFilesAvailable() {
        String[] urls;
        // A null or unknown type falls through to the image-and-video recipe.
        if (FLAG_BANNER.equals(type)) {
            urls = new String[]{gifUrl};
        } else if (FLAG_SCROLLING_BANNER.equals(type)) {
            urls = new String[]{iconUrl, gifUrl};
        } else {
            urls = new String[]{imageUrl, videoUrl};
        }
        boolean hasAsset = false;
        // Empty URLs are skipped, not failed. A promo with only an image URL is ready once that
        // file exists; if every URL is empty, hasAsset stays false.
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                if (!isAssetFilePresent(url)) {
                    return false;
                }
                hasAsset = true;
            }
        }
        return hasAsset;
    }

    public boolean isVitialVideoAvailable() {
        return !TextUtils.isEmpty(videoUrl) && isAssetFilePresent(videoUrl);
    }

    public boolean isVitialImageAvailable() {
        return !TextUtils.isEmpty(imageUrl) && isAssetFilePresent(imageUrl);
    }

    /**
     * The file PromoAdCreative downloads url to: APP_FILES_DIR/MD5(url) + extension, or null while
     * the files folder is not known.
     */
    public static File getAssetFile(String url) {
        // APP_FILES_DIR is read on each call, so the result turns from null to a file once the
        // folder is set.
        File dir = BaseInternalManager.APP_FILES_DIR;
        if (dir == null) {
            return null;
        }
        // A null extension gives a name with no suffix, so a URL without one still maps to a
        // stable file.
        String ext = AppUtils.getFileExtFromUrl(url);
        return new File(dir, MD5Util.getValueEncodeByMD5(url) + (ext == null ? "" : ext));
    }

    private static boolean isAssetFilePresent(String url) {
        File file = getAssetFile(url);
        // A zero-length file counts as missing, so an empty file is never taken as a downloaded
        // asset.
        return file != null && file.exists() && file.length() > 0;
    }

    public boolean canRetryDownload() {
        // Example: after 0, 1 or 2 failures a retry is allowed; the third
        // updateDownloadFailedCounter call makes this false.
        return downloadFailedCounter < MAX_DOWNLOAD_FAILED_COUNT;
    }

    public void updateDownloadFailedCounter() {
        downloadFailedCounter++;
    }

    public int getDownloadFailedCounter() {
        return downloadFailedCounter;
    }

    public boolean isAssetsLoaded() {
        return assetsLoaded;
    }

    public void setAssetsLoaded(boolean assetsLoaded) {
        this.assetsLoaded = assetsLoaded;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getShowedCounter() {
        return showedCounter;
    }

    public void updateShowedCounter() {
        showedCounter++;
    }

    public String getGifDownloadUrl() {
        return gifUrl;
    }

    public String getIconDownloadUrl() {
        return iconUrl;
    }

    public String getImageDownloadUrl() {
        return imageUrl;
    }

    public String getVideoDownloadUrl() {
        return videoUrl;
    }

    public String getVideoClickUrl() {
        return videoClickUrl;
    }

    public String getImageClickUrl() {
        return imageClickUrl;
    }

    public boolean isEquals(DfpCustomPromo other) {
        // Compares content keys, so two objects parsed separately from the same JSON are equal
        // even if their counters differ.
        return other != null && getCalculatedUniqueKey().equals(other.getCalculatedUniqueKey());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof DfpCustomPromo && isEquals((DfpCustomPromo) o);
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use the same key; the MD5 is recomputed on every
        // call.
        return getCalculatedUniqueKey().hashCode();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    @Override
    public String toString() {
        return "DfpCustomPromo{uuid=" + uuid + ", type=" + type + ", rank=" + rank + ", bundleId=" + bundleId
                + ", frequency=" + frequency + ", showed=" + showedCounter + ", failed=" + downloadFailedCounter
                + ", installed=" + appInstalled + ", image=" + imageUrl + ", video=" + videoUrl + "}";
    }
}
