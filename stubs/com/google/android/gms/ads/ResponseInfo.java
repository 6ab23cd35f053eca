// Stand-in for com.google.android.gms.ads.ResponseInfo (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads;

import android.os.Bundle;

public class ResponseInfo {
    private final Bundle responseExtras;

    public ResponseInfo(Bundle responseExtras) {
        this.responseExtras = responseExtras;
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }
}
