// Stand-in for com.downloader.Error (com.mindorks.android:prdownloader): why a download failed.
package com.downloader;

public class Error {

    private final String serverErrorMessage;

    public Error(String serverErrorMessage) {
        this.serverErrorMessage = serverErrorMessage;
    }

    /** The HTTP status and message, or the connection failure. */
    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
