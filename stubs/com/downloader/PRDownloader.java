// Stand-in for com.downloader.PRDownloader (com.mindorks.android:prdownloader), which is not
// available here: a small working downloader. No initialize(Context) is needed.
package com.downloader;

import com.downloader.request.DownloadRequestBuilder;

public class PRDownloader {

    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
