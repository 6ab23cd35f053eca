/*
 * Shows a full-screen cross-promotion interstitial for a bean looked up by an id passed in the
 * Intent, playing a cached video file, showing a cached image, or playing the video first and then
 * sliding the image in. onCreate resolves the bean, puts the inflated layout into the content
 * view, reads a JSON config string, and hands the promo to attachAdsToCurrentActivity, which wires
 * the click and close listeners for each panel. Close buttons stay hidden until a delay ends; the
 * delay posts message 80001 through MyHandler to showCloseBtn, and message 80003 finishes the
 * activity after an ad click. The lifecycle callbacks pause and seek the video and count resumes,
 * and that count decides whether the view times sent with the events and to the bean's listener
 * are valid.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.base.AdDFF;
import com.common.android.base.application.BaseApplication;
import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import me.drakeet.support.toast.ToastCompat;

/**
 * Ads Window who is used to display Custom Cross Video Ad
 */
public class DfpCustomCrossVideoInterstitialActivity extends AppCompatActivity {

    private static final String TAG = "HouseLog";
    /**
     * Intent extra keys read in onCreate; the unique id is required, while the prefix and
     * placement number fall back to "" and 0.
     */
    public static final String UNIQUE_ID_KEY = "UNIT_ID";
    public static final String AD_EVENT_PREFIX_KEY = "AD_EVENT_PREFIX";
    public static final String AD_PLACEMENT_NUM_KEY = "AD_PLACEMENT_NUM_KEY";

    /**
     * The activity's android.R.id.content view; its children are replaced in onCreate and removed
     * again in onDestroy.
     */
    private ViewGroup adViewContainer;
    private ImageView imageView;
    private TextView label;
    /**
     * At most one timer runs at a time, because startCountDownTimer cancels the previous one and
     * onDestroy cancels the last one.
     */
    private CountDownTimer mCountDownTimer;
    private TextView txtImgCountDownTimer;
    private TextView txtVideoCountDownTimer;
    private VideoView videoview;
    /**
     * Taken from the bean and sent as "ads_id" with every event and listener callback.
     */
    private String mAdUnitID = null;
    private String mAdEventPrefix = "";
    private int mAdPlacementNum = 0;
    private DfpCustomCrossBean bean = null;
    private boolean mAdsShowed = false;
    /**
     * Playback position in milliseconds, saved in onPause; it stays -1 until the first pause, and
     * onResume seeks only when it is above 0.
     */
    private int currentViewTime = -1;
    /**
     * Adds up the position reached at the end of each loop in replay.
     */
    private int totalViewTime = 0;
    /**
     * Wall-clock milliseconds when the video started or the image panel was shown; while it is 0,
     * both view-time getters return -1.
     */
    private long startTime = 0;

    /**
     * Incremented on every onResume, so it is 1 after the first showing and 2 or more once the
     * user has left and come back; hideOrShowAdView resets it when the video panel hides.
     */
    private int resumeCounter = 0;
    /**
     * File names taken from the download URLs, used as the "name" of events; rankName ("-" plus
     * the promo rank) is appended only to the showed events.
     */
    private String videoName = "";
    private String rankName = "-";
    private String imageName = "";
    private ImageView videoCloseBtn = null;
    private ImageView imageCloseBtn = null;
    private ImageView fakeCloseBtn = null;
    /**
     * Created on demand in delayShowCloseBtn, which attachAdsToCurrentActivity calls first, and
     * set to null in onDestroy after its queue is cleared.
     */
    private MyHandler handler = null;
    /**
     * Set when an ad click closes the window; onPause then clears the activity manager record, and
     * onDestroy reports it to the listener as "clickClose".
     */
    private boolean bDirectlyClose = false;
    /**
     * Set in onPause so that the seek-complete listener restarts playback after onResume seeks
     * back.
     */
    private boolean isVideoPaused = false;
    /**
     * Both flags are filled from the promo in attachAdsToCurrentActivity and decide whether the
     * video panel, the image panel or both are shown, and in which order.
     */
    private boolean bImageAvailable = false;
    private boolean bVideoAvailable = false;
    private FrameLayout tmpAdsContainer = null;
    private FrameLayout videoAdsContainer = null;
    private FrameLayout imageAdsContainer = null;
    private String mUniqueID = null;

    /**
     * Defaults to true; a non-empty config value keeps it true only when it equals "1" ignoring
     * case, and any other value turns it off.
     */
    private boolean bGoStoreAfterClickVideoCloseBtn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUniqueID = getIntent().getStringExtra(UNIQUE_ID_KEY);
        mAdEventPrefix = getIntent().getStringExtra(AD_EVENT_PREFIX_KEY);
        mAdPlacementNum = getIntent().getIntExtra(AD_PLACEMENT_NUM_KEY, 0);
        // A missing prefix extra becomes "" so later string use never sees null.
        if (TextUtils.isEmpty(mAdEventPrefix)) {
            mAdEventPrefix = "";
        }
        // Without the id there is no bean to look up, so the window reports the error and closes.
        if (TextUtils.isEmpty(mUniqueID)) {
            finshWithError("mUnitID_null");
            return;
        }
        // The bridge maps the unique id to the bean prepared before launch; a null result also
        // ends in finshWithError.
        bean = DfpCustomCrossAdBridge.getInstance().getNativeBean(mUniqueID);
        if (bean != null) {
            mAdUnitID = bean.getAdUnit();
            adViewContainer = findViewById(android.R.id.content);
            // Inflated without a parent, then added as the only child of the content view, so the
            // later findViewById calls on the activity reach its views.
            tmpAdsContainer = (FrameLayout) getLayoutInflater().inflate(R.layout.layout_video_native_interstitial, null);
            imageAdsContainer = tmpAdsContainer.findViewById(R.id.staicAdsContainer);
            videoAdsContainer = tmpAdsContainer.findViewById(R.id.videoAdsContainer);
            txtVideoCountDownTimer = tmpAdsContainer.findViewById(R.id.txtVideoCountDownTimer);
            txtImgCountDownTimer = tmpAdsContainer.findViewById(R.id.txtImgCountDownTimer);
            adViewContainer.removeAllViews();
            adViewContainer.addView(tmpAdsContainer);

            // The config is a JSON string parsed into CommonKeyBean; an empty string or a failed
            // parse leaves the default.
            String value = InternalInterfaceManager.getInstance().getCommonKeyValue();
            if (!TextUtils.isEmpty(value)) {
                CommonKeyBean keyBean = AppUtils.fromJson(value, CommonKeyBean.class);
                if (keyBean != null && !TextUtils.isEmpty(keyBean.vitialClickVideoCloseBtnToStore)) {
                    bGoStoreAfterClickVideoCloseBtn = "1".equalsIgnoreCase(keyBean.vitialClickVideoCloseBtnToStore);
                }
            }

            // Must run after the containers are assigned, because it fills them; the show event is
            // sent afterwards because bVideoAvailable, set during attach, picks which name it
            // carries.
            attachAdsToCurrentActivity(bean.getDfpCustomPromo());
            sendVitialShowedEvent();
        } else {
            finshWithError("NativeBean_null");
        }
    }

    /**
     * Reports the window as shown, naming the video file when a video exists and the image file
     * otherwise.
     */
    private void sendVitialShowedEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("ads_id", mAdUnitID);
        if (bVideoAvailable) {
            bundle.putString("name", videoName);
        } else {
            bundle.putString("name", imageName);
        }
        AdsMsg.sendAdsEventWithExtra("vitial_show", bundle);
    }

    /**
     * Sends the exception event with the reason, then after 300 ms clears the global full-screen
     * flag and finishes. It uses its own main-looper Handler, so it works before MyHandler exists
     * and is not cancelled in onDestroy.
     */
    private void finshWithError(String reason) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(reason)) {
            bundle.putString("reason", reason);
        }
        AdsMsg.sendAdsEventWithExtra("cv_ads_show_exception", bundle);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseApplication.isFullScreenAdShowing = false;
                finish();
            }
        }, 300);
    }

    /**
     * Marks the close as caused by a click and finishes 500 ms later through message 80003; if the
     * handler is already null, nothing is scheduled.
     */
    private void closedByClickAd() {
        bDirectlyClose = true;
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLog.d("House", "sned Constants.MSG_VIDEO_ADS_WINDOW_CLOSE");
                    handler.sendEmptyMessage(80003);
                }
            }, 500);
        }
    }


    /**
     * get CustomCross Ad File Name
     *
     * @param url url
     * @return file name
     */
    private String getCustomCrossAdFileName(String url) {
        // Takes everything after the last slash: "a/b/clip.mp4" gives "clip.mp4"; with no slash,
        // lastIndexOf returns -1 and the whole string is kept.
        String fileName = "";
        if (!TextUtils.isEmpty(url)) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        }
        TLog.d(TAG, "getCustomCrossAdFileName = ", fileName);
        return fileName;
    }


    /**
     * get CustomCross Ad File Extension
     *
     * @param url url
     * @return file type
     */
    private String getCustomCrossAdFileExt(String url) {
        // Works on the file name only, so dots in directory parts are ignored: "a.b/clip.MP4"
        // gives ".mp4" with the dot; a name without a dot gives "".
        String fileName = getCustomCrossAdFileName(url);
        String fileExt = "";
        if (!TextUtils.isEmpty(fileName) && fileName.lastIndexOf(".") != -1) {
            fileExt = fileName.substring(fileName.lastIndexOf("."));
        }
        TLog.d(TAG, "getCustomCrossAdFileExt = ", fileExt);
        return fileExt.toLowerCase();
    }

    /**
     * 获取的RedirectUrl
     */
    private String getClickTargetUrl(NativeCustomFormatAd ad, int index) {
        if (ad != null && ad.getText("target_txt") != null) {
            String redirectUrl = ad.getText("target_txt").toString();
            if (!TextUtils.isEmpty(redirectUrl)) {
                int pos = redirectUrl.indexOf("market://");
                if (pos != -1) {
                    String original_url = redirectUrl.substring(pos);
                    if (!TextUtils.isEmpty(original_url)) {
                        String[] urlArrs = original_url.split("\n");
                        if (urlArrs.length > 0 && index < urlArrs.length) {
                            String appendCountryValue = urlArrs[index];
                            if (!TextUtils.isEmpty(appendCountryValue)) {
                                TLog.d(TAG, "getClickTargetUrl: by index = ", index, " original url=", appendCountryValue);
                                if (!TextUtils.isEmpty(mAdUnitID)) {
                                    String unitIdPrefix = mAdUnitID.substring(0, mAdUnitID.indexOf("-"));

                                    if (!TextUtils.isEmpty(unitIdPrefix)) {
                                        String country = unitIdPrefix.substring(unitIdPrefix.lastIndexOf("/") + 1);
                                        if (!TextUtils.isEmpty(country)) {
                                            appendCountryValue = appendCountryValue + "-" + country;
                                        }
                                    }
                                }
                            }
                            TLog.d(TAG, "getClickTargetUrl: by index = ", index, " url=", appendCountryValue);
                            return appendCountryValue;
                        }
                    }
                }

            }
        }
        return null;
    }

    /**
     * Checks the same cache path used for playback: the app files dir plus the MD5 of the URL plus
     * the lowercased extension; an empty or missing URL counts as unavailable.
     */
    private boolean isVideoAvailable(NativeCustomFormatAd ad) {
        if (ad != null && ad.getText("video_url") != null) {
            String video_url = ad.getText("video_url").toString();
            if (TextUtils.isEmpty(video_url)) return false;
            String video_file_name = MD5Util.getValueEncodeByMD5(video_url) + getCustomCrossAdFileExt(video_url);
            String savePath = getFilesDir().getAbsolutePath() + File.separator + video_file_name;
            File file = new File(savePath);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same cache-path rule as the video check, applied to the "image_url" asset.
     */
    private boolean isImageAvailable(NativeCustomFormatAd ad) {
        if (ad != null && ad.getText("image_url") != null) {
            String image_url = ad.getText("image_url").toString();
            if (TextUtils.isEmpty(image_url)) return false;
            String image_file_name = MD5Util.getValueEncodeByMD5(image_url) + getCustomCrossAdFileExt(image_url);
            String savePath = getFilesDir().getAbsolutePath() + File.separator + image_file_name;
            File file = new File(savePath);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检测是否展示FakeCloseBtn
     */
    private void checkShowFakeCloseBtnOrNot() {
        // Shows the fake close button only when the config value is "true" in any case; a missing
        // config or any other value hides it. Only the video path calls this.
        String value = InternalInterfaceManager.getInstance().getCommonKeyValue();
        boolean enableFakeClose = false;
        if (!TextUtils.isEmpty(value)) {
            CommonKeyBean keyBean = AppUtils.fromJson(value, CommonKeyBean.class);
            if (keyBean != null && !TextUtils.isEmpty(keyBean.showFakeCloseBtn)) {
                enableFakeClose = "true".equals(keyBean.showFakeCloseBtn.toLowerCase());
            }
        }
        TLog.i(TAG, "show_fake_close_btn = ", enableFakeClose);

        if (tmpAdsContainer != null) {
            fakeCloseBtn = tmpAdsContainer.findViewById(R.id.fakeClose);
            fakeCloseBtn.setVisibility(enableFakeClose ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows a live countdown on the label for the flag (4 uses the image label, any other flag the
     * video label) and, when it ends, hides the label and sends 80001 with the flag so the close
     * button appears.
     */
    private void startCountDownTimer(final int adFlag, long time) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        final TextView countDownLabel = adFlag == 4 ? txtImgCountDownTimer : txtVideoCountDownTimer;

        mCountDownTimer = new CountDownTimer(time, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (countDownLabel != null) {
                    // The division is done on longs before conversion, so 2300 ms gives 2 and the
                    // label reads "3", while 999 ms gives 0 and reads "1".
                    float fTime = millisUntilFinished / 1000;
                    DecimalFormat df = new DecimalFormat("#");
                    String skipText = df.format(fTime + 1);
                    countDownLabel.setText(skipText);
                    if (countDownLabel.getVisibility() == View.GONE) {
                        countDownLabel.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (countDownLabel != null) {
                    countDownLabel.setVisibility(View.GONE);
                }
                TLog.d("House", "send MSG_VIDEO_ADS_SHOW_CLOSE");
                Message message = handler.obtainMessage();
                message.what = 80001;
                message.obj = adFlag;
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * delay 显示CloseButton
     */
    private void delayShowCloseBtn(final int adFlag) {
        // The default delay is 4500 ms for family-designed apps and 10000 ms otherwise; the config
        // "videoDelayTime" is in seconds, with "-1" or empty meaning keep the default.
        String value = InternalInterfaceManager.getInstance().getCommonKeyValue();
        boolean showCountDownTimer = false, bFamily = AdDFF.getInstance().isDesignForFamily();
        long time = bFamily ? 4500L : 10000L;
        if (handler == null) {
            handler = new MyHandler(this);
        }

        if (!TextUtils.isEmpty(value)) {
            CommonKeyBean keyBean = AppUtils.fromJson(value, CommonKeyBean.class);
            if (keyBean != null && !TextUtils.isEmpty(keyBean.videoDelayTime) && !"-1".equals(keyBean.videoDelayTime)) {
                try {
                    float fDelay = Float.parseFloat(keyBean.videoDelayTime);
                    // "2.5" becomes 2500 ms; a parse failure leaves the default, and a negative
                    // result such as "-3" (-3000 ms) falls back to 4500 ms.
                    time = (long) (fDelay * 1000);
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage());
                }
                if (time < 0) {
                    time = 4500L;
                }
            }
            if (keyBean != null && !TextUtils.isEmpty(keyBean.showCountDownTimer)) {
                showCountDownTimer = "true".equalsIgnoreCase(keyBean.showCountDownTimer);
            }
        }

        // With the countdown enabled the timer sends 80001 when it finishes; otherwise the same
        // message is posted silently after the same delay.
        if (showCountDownTimer) {
            startCountDownTimer(adFlag, time);
        } else {
            handler.postDelayed(() -> {
                TLog.d("House", "sned MSG_VIDEO_ADS_SHOW_CLOSE");
                Message message = handler.obtainMessage();
                message.what = 80001;
                message.obj = adFlag;
                handler.sendMessage(message);
            }, time);
        }
    }

    /**
     * 设置Close Btn的大小和透明度
     */
    private void resetCloseBtnStyle(final ImageView closeBtn) {
        // The size defaults to 30 dp on tablets and 25 dp on phones, and a config size other than
        // -1 replaces it; the alpha defaults to 0.6 when the config is missing or returns -1.
        if (closeBtn == null) {
            return;
        }

        String value = InternalInterfaceManager.getInstance().getCommonKeyValue();
        boolean isTablet = AppUtils.isTablet(this);
        ViewGroup.MarginLayoutParams marginLayoutParams = null;
        // The size is applied only when the button sits in a FrameLayout, because only then are
        // its params kept for resizing.
        if (closeBtn.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            marginLayoutParams = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
            TLog.i(TAG, "close btn size1 =", marginLayoutParams.width, ",", marginLayoutParams.height);
        }
        int size = isTablet ? (int) AppUtils.convertDpToPixel(30) : (int) AppUtils.convertDpToPixel(25);
        float alpha = -1;
        if (!TextUtils.isEmpty(value)) {
            CommonKeyBean keyBean = AppUtils.fromJson(value, CommonKeyBean.class);
            if (keyBean != null) {
                int cms_size = keyBean.getAdCloseBtnSize(this);
                if (cms_size != -1) {
                    size = (int) AppUtils.convertDpToPixel(cms_size);
                }
                alpha = keyBean.getAdCloseBtnAlpha(this);
            }
        }
        if (alpha == -1) {
            alpha = 0.6F;
        }
        closeBtn.setAlpha(alpha);
        if (marginLayoutParams != null) {
            marginLayoutParams.width = size;
            marginLayoutParams.height = size;
            closeBtn.setLayoutParams(marginLayoutParams);
        }
        TLog.i(TAG, "close btn size2 =", marginLayoutParams.width, ",", marginLayoutParams.height);
    }

    /**
     * 显示CloseButton
     */
    private void showCloseBtn(int adFlag) {
        // Flag 3 reveals the video close button and hides the video countdown; flag 4 does the
        // same for the image panel.
        if (adFlag == 3) {
            if (videoCloseBtn != null) {
                TLog.d("House", "videoCloseBtn is not null");
                videoCloseBtn.setVisibility(View.VISIBLE);
            }
            if (txtVideoCountDownTimer != null && txtVideoCountDownTimer.getVisibility() == View.VISIBLE) {
                txtVideoCountDownTimer.setVisibility(View.GONE);
            }
        }
        if (adFlag == 4) {
            if (imageCloseBtn != null) {
                TLog.d("House", "imageCloseBtn is not null");
                imageCloseBtn.setVisibility(View.VISIBLE);
            }
            if (txtImgCountDownTimer != null && txtImgCountDownTimer.getVisibility() == View.VISIBLE) {
                txtImgCountDownTimer.setVisibility(View.GONE);
            }
        }
        // Both buttons are restyled on every call whatever the flag, and null buttons are skipped
        // inside.
        resetCloseBtnStyle(videoCloseBtn);
        resetCloseBtnStyle(imageCloseBtn);
    }

    /**
     * attach Video to current activity, watch playView
     */
    private void attachAdsToCurrentActivity(final DfpCustomPromo dfpCustomPromo) {
        // Scheduled before any checks, so the handler exists and the video close delay runs even
        // when only an image will be shown.
        delayShowCloseBtn(3);

        if (dfpCustomPromo == null) {
            finshWithError("nativeAd_null");
            return;
        }

        bImageAvailable = dfpCustomPromo.isVitialImageAvailable();
        bVideoAvailable = dfpCustomPromo.isVitialVideoAvailable();

        //判断资源是否可用,若不可用, 就finish掉当前ADS Window
        if (!dfpCustomPromo.checkAdFilesAvailable()) {
            finshWithError("Video_And_Image_Null");
            return;
        }

        // The impression is reported before any view is built, as soon as the files are known to
        // be available.
        if (bean != null && bean.getListener() != null) {
            bean.getListener().onCustomCrossAdsImpression(mAdUnitID);
        }

        if (adViewContainer != null) {

            if (bVideoAvailable) {
                checkShowFakeCloseBtnOrNot();
                String video_url = dfpCustomPromo.getVideoDownloadUrl();
                videoName = getCustomCrossAdFileName(video_url);
                rankName = "-" + dfpCustomPromo.getRank();

                videoCloseBtn = tmpAdsContainer.findViewById(R.id.close);

                // Closing the video can, depending on config, open the store and send the clicked
                // and close-to-store events; after that the image slides in if one exists,
                // otherwise the close event is sent and the window finishes.
                videoCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bGoStoreAfterClickVideoCloseBtn) {
                            String targetUrl = dfpCustomPromo.getVideoClickUrl();
                            if (!TextUtils.isEmpty(targetUrl)) {
                                TLog.i(TAG, "target Url :", targetUrl);
                                AppUtils.openAppStore(getApplicationContext(), targetUrl);
                            } else {
                                ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                            }
                            BaseApplication.bClickedFullScreenAd = true;
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("name", videoName);

                            String viewtime = "";
                            if (getValidVideoViewTime() != -1) {
                                viewtime = "" + getValidVideoViewTime();
                            }
                            if (!TextUtils.isEmpty(viewtime)) {
                                TLog.d(TAG, "Valid View time = ", viewtime, "s");
                            } else {
                                TLog.d(TAG, "InValid View time , Video resumed more times");
                            }
                            bundle.putString("view_time", viewtime);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_video_clicked", bundle);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_video_close_to_store", bundle);
                        }

                        if (bImageAvailable) {
                            showImageAdViewWithAnimation();
                        } else {
                            directlyCloseEvent(3);
                            finish();
                        }
                    }
                });

                // Clickability is turned off first, so repeated taps cannot open the store twice;
                // when there is no target URL only a toast appears and the panel stays
                // unclickable.
                videoAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoAdsContainer.setClickable(false);
                        String targetUrl = dfpCustomPromo.getVideoClickUrl();
                        if (!TextUtils.isEmpty(targetUrl)) {
                            TLog.i(TAG, "target Url :", targetUrl);
                            AppUtils.openAppStore(getApplicationContext(), targetUrl);

                            if (bean != null && bean.getListener() != null) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("name", videoName);

                            String viewtime = "";
                            if (getValidVideoViewTime() != -1) {
                                viewtime = "" + getValidVideoViewTime();
                            }
                            if (!TextUtils.isEmpty(viewtime)) {
                                TLog.d(TAG, "Valid View time = ", viewtime, "s");
                            } else {
                                TLog.d(TAG, "InValid View time , Video resumed more times");
                            }
                            bundle.putString("view_time", viewtime);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_video_clicked", bundle);
                            // A click moves on to the image when one exists; otherwise the window
                            // closes 500 ms later through closedByClickAd.
                            if (bImageAvailable) {
                                showImageAdViewWithAnimation();
                            } else {
                                closedByClickAd();
                            }
                        } else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Built in code with the application context and added to the video content frame;
                // phones get a 30 dp top margin.
                videoview = new VideoView(getApplicationContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                boolean bTablet = AppUtils.isTablet(this);
                if (bTablet) {
                    layoutParams.topMargin = 0;
                } else {
                    layoutParams.topMargin = (int) AppUtils.convertDpToPixel(30);
                }
                videoview.setLayoutParams(layoutParams);
                // Found through the activity, which works because the inflated layout is already
                // attached to the content view.
                FrameLayout videoVideoContent = findViewById(R.id.videoVideoContent);
                videoVideoContent.addView(videoview);

                String filesPath = getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(video_url)) {
                    mAdsShowed = true;
                    // Same naming rule as isVideoAvailable, so the checked file is the one played.
                    String video_file_name = MD5Util.getValueEncodeByMD5(video_url) + getCustomCrossAdFileExt(video_url);
                    String videoPath = filesPath + File.separator + video_file_name;

                    videoview.setVideoPath(videoPath);
                    videoview.start();
                    startTime = System.currentTimeMillis();

                    videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Returns true only for the first rendered frame; other info codes are
                            // left unhandled.
                            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                @Override
                                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                    return what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START;
                                }
                            });

                            // onResume seeks back to the saved position; this listener restarts
                            // playback only when onPause had paused it, then clears the flag.
                            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    if (isVideoPaused) {
                                        videoview.start();
                                        isVideoPaused = false;
                                    }
                                }
                            });
                        }
                    });

                    // Playback loops, because each completion seeks back to the start.
                    videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            //循环播放
                            replay();
                        }
                    });

                    // Returning true marks every error as handled, so VideoView neither shows its
                    // error dialog nor calls the completion listener.
                    videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return true;
                        }
                    });
                    // Makes the video panel visible and sends the video showed event.
                    hideOrShowAdView(3, View.VISIBLE, videoAdsContainer);
                }
            }

            //图片展示处理
            if (bImageAvailable) {
                String image_url = dfpCustomPromo.getImageDownloadUrl();
                imageName = getCustomCrossAdFileName(image_url);
                rankName = "-" + dfpCustomPromo.getRank();
                //图片Close 事件监听
                imageCloseBtn = tmpAdsContainer.findViewById(R.id.imageClose);
                // Closing the image sends the image closed event with its view time and finishes.
                imageCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        directlyCloseEvent(4);
                        finish();
                    }
                });

                //图片广告的点击事件
                imageAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        imageAdsContainer.setClickable(false);
                        String targetUrl = dfpCustomPromo.getImageClickUrl();
                        if (!TextUtils.isEmpty(targetUrl)) {
                            TLog.i(TAG, "target Url :", targetUrl);
                            AppUtils.openAppStore(getApplicationContext(), targetUrl);

                            if (bean != null && bean.getListener() != null) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("name", imageName);

                            String viewtime = "";
                            if (getValidImageViewTime() != -1) {
                                viewtime = "" + getValidImageViewTime();
                            }
                            if (!TextUtils.isEmpty(viewtime)) {
                                TLog.d(TAG, "Valid View time = ", viewtime, "s");
                            } else {
                                TLog.d(TAG, "InValid View time , Image resumed more times");
                            }
                            bundle.putString("view_time", viewtime);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_image_clicked", bundle);
                            closedByClickAd();
                        } else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                imageView = findViewById(R.id.imageView);
                String filesPath = getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(image_url)) {
                    mAdsShowed = true;
                    String image_file_ext = getCustomCrossAdFileExt(image_url);
                    String image_file_name = MD5Util.getValueEncodeByMD5(image_url) + image_file_ext;
                    String imagePath = filesPath + File.separator + image_file_name;
                    startTime = System.currentTimeMillis();
                    // Glide loads the cached file from the same MD5-named path that
                    // isImageAvailable checks.
                    Glide.with(this).load(new File(imagePath)).into(imageView);
                    // When a video exists, the image waits until the video is closed, clicked or
                    // backed out of.
                    if (!bVideoAvailable) {
                        showImageAdViewWithAnimation();
                    }
                }
            }
        }
    }

    /**
     * Hides the video panel, which sends the video closed event and resets resumeCounter, then 100
     * ms later shows the image panel, releases the video and slides the image up from one own
     * height below over 200 ms.
     */
    private void showImageAdViewWithAnimation() {
        hideOrShowAdView(3, View.GONE, videoAdsContainer);

        TranslateAnimation ctrlAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        ctrlAnimation.setDuration(200);
        imageAdsContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOrShowAdView(4, View.VISIBLE, imageAdsContainer);
                // Only an image-only ad hides the image close button and starts its delay here;
                // after a video, the image close button keeps its layout visibility.
                if (!bVideoAvailable) {
                    imageCloseBtn.setVisibility(View.GONE);
                    delayShowCloseBtn(4);
                }
                releaseVideoView();
                imageAdsContainer.startAnimation(ctrlAnimation);
            }
        }, 100);
    }

    /**
     * 显示/隐藏图片和视频广告
     *
     * @param adFlag  广告类型（图片或视频）
     * @param goneOrShow 显示或隐藏
     * @param container  容器
     */
    private void hideOrShowAdView(int adFlag, int goneOrShow, View container) {
        // Sets the visibility first, then reports: flag 3 with a video sends showed or closed
        // events, and flags 1, 2 and 4 with an image do the same for the image.
        if (container == null) {
            return;
        }
        container.setVisibility(goneOrShow);

        if (adFlag == 3) {
            if (bVideoAvailable) {
                //展示时上报事件
                if (goneOrShow == View.VISIBLE) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", mAdUnitID);
                    bundle.putString("name", videoName + rankName);
                    AdsMsg.sendAdsEventWithExtra("moki_vitial_video_showed", bundle);
                    showFileNameForTest(videoName);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", mAdUnitID);
                    bundle.putString("name", videoName);

                    String viewtime = "";
                    if (getValidVideoViewTime() != -1) {
                        viewtime = "" + getValidVideoViewTime();
                    }
                    if (!TextUtils.isEmpty(viewtime)) {
                        TLog.d(TAG, "Valid View time = ", viewtime, "s");
                    } else {
                        TLog.d(TAG, "InValid View time , Video resumed more times");
                    }
                    bundle.putString("view_time", viewtime);
                    AdsMsg.sendAdsEventWithExtra("moki_vitial_video_closed", bundle);
                    // Resetting the counter lets the image that follows report a valid view time
                    // even if the video was interrupted.
                    resumeCounter = 0;
                }
            }
        }
        if (adFlag == 1 || adFlag == 2 || adFlag == 4) {
            if (bImageAvailable) {
                if (goneOrShow == View.VISIBLE) {
                    // The image view time is measured from here, replacing the start time set for
                    // the video.
                    startTime = System.currentTimeMillis();
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", mAdUnitID);
                    bundle.putString("name", imageName + rankName);
                    AdsMsg.sendAdsEventWithExtra("moki_vitial_image_showed", bundle);
                    showFileNameForTest(imageName);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", mAdUnitID);
                    bundle.putString("name", imageName);

                    String viewtime = "";
                    if (getValidImageViewTime() != -1) {
                        viewtime = "" + getValidImageViewTime();
                    }
                    if (!TextUtils.isEmpty(viewtime)) {
                        TLog.d(TAG, "Image View time = ", viewtime, "s");
                    } else {
                        TLog.d(TAG, "InValid View time , Image resumed more times");
                    }
                    bundle.putString("view_time", viewtime);
                    AdsMsg.sendAdsEventWithExtra("moki_vitial_image_closed", bundle);
                }

            }
        }
    }

    /**
     * Sends the same closed events as hideOrShowAdView without changing any visibility, for paths
     * that finish the activity directly.
     */
    private void directlyCloseEvent(final int adFlag) {

        if (adFlag == 3) {
            Bundle bundle = new Bundle();
            bundle.putString("ads_id", mAdUnitID);
            bundle.putString("name", videoName);

            String viewtime = "";
            if (getValidVideoViewTime() != -1) {
                viewtime = "" + getValidVideoViewTime();
            }
            if (!TextUtils.isEmpty(viewtime)) {
                TLog.d(TAG, "Valid View time = ", viewtime, "s");
            } else {
                TLog.d(TAG, "InValid View time , Video resumed more times");
            }
            bundle.putString("view_time", viewtime);
            AdsMsg.sendAdsEventWithExtra("moki_vitial_video_closed", bundle);
        }
        if (adFlag == 1 || adFlag == 2 || adFlag == 4) {
            Bundle bundle = new Bundle();
            bundle.putString("ads_id", mAdUnitID);
            bundle.putString("name", imageName);

            String viewtime = "";
            if (getValidImageViewTime() != -1) {
                viewtime = "" + getValidImageViewTime();
            }
            if (!TextUtils.isEmpty(viewtime)) {
                TLog.d(TAG, "Image View time = ", viewtime, "s");
            } else {
                TLog.d(TAG, "InValid View time , Image resumed more times");
            }
            bundle.putString("view_time", viewtime);
            AdsMsg.sendAdsEventWithExtra("moki_vitial_image_closed", bundle);
        }
    }


    @Override
    public void onBackPressed() {
        // Back is ignored until a close button is visible: while the video shows with its close
        // button, back finishes or moves on to the image, just as the close button does.
        if (videoAdsContainer != null && videoAdsContainer.getVisibility() == View.VISIBLE) {
            if (videoCloseBtn != null && videoCloseBtn.getVisibility() == View.VISIBLE) {
                if (!bImageAvailable) {
                    super.onBackPressed();
                    directlyCloseEvent(3);
                } else {
                    showImageAdViewWithAnimation();
                }
                return;
            }
        }

        // The image close button's visibility is not checked here, so back closes a visible image
        // panel even during its delay.
        if (bImageAvailable && imageAdsContainer != null && imageAdsContainer.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            directlyCloseEvent(4);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after creation makes the counter 1; any later one makes both view-time
        // getters return -1.
        resumeCounter++;
        if (currentViewTime > 0 && videoview != null) {
            TLog.d(TAG, "Seek to ", currentViewTime / 1000, "s");
            videoview.seekTo(currentViewTime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoview != null) {
            // The position is saved before pausing, so onResume can seek back to it.
            currentViewTime = videoview.getCurrentPosition();
            videoview.pause();
            isVideoPaused = true;
        }
        // Only closes caused by an ad click clear the activity manager record.
        if (bDirectlyClose) {
            CustomActivityManager.getInstance().clearRecord();
        }
    }

    @Override
    protected void onDestroy() {
        // Reports whether the close came from an ad click before the views are torn down.
        if (bean != null && bean.getListener() != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("clickClose", bDirectlyClose);
            bean.getListener().onCustomCrossAdsClose(mAdUnitID, bundle);
        }
        releaseVideoView();
        if (adViewContainer != null) {
            adViewContainer.removeAllViews();
        }
        // Removing the queued messages and runnables stops a pending 80001 or 80003 from reaching
        // the finished activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroy();
    }

    private void removeAdview() {

    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Audio and input method services are taken from the application context, so these
        // long-lived services are not bound to this activity's context.
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name) || Context.INPUT_METHOD_SERVICE.equals(name)) {
                    return getApplicationContext().getSystemService(name);
                }
                return super.getSystemService(name);
            }
        });
    }


    /**
     * Suspends playback, drops the listeners, empties the video's parent frame and clears the
     * field, so later pause, resume and replay calls skip the video; a second call does nothing.
     */
    private void releaseVideoView() {
        if (videoview != null) {
            videoview.suspend();
            videoview.setOnErrorListener(null);
            videoview.setOnPreparedListener(null);
            videoview.setOnCompletionListener(null);
            ((ViewGroup) videoview.getParent()).removeAllViews();
            videoview = null;
        }
    }

    /**
     * @return 视频的有效播放时长
     */
    private long getValidVideoViewTime() {
        // Returns whole seconds since startTime, for example 12.9 s as 12, or -1 when the window
        // has been resumed twice or more or timing never started.
        if (resumeCounter < 2 && startTime != 0) {
            long cuTime = System.currentTimeMillis();
            long time = (cuTime - startTime) / 1000;
            TLog.d(TAG, "video view total time = ", time, "s");
            return time;
        } else {
            return -1;
        }
    }

    /**
     * 循环播放
     */
    private void replay() {
        if (videoview != null) {
            TLog.d(TAG, "Video replayed!");
            // The current position is added before seeking back to 0 and restarting.
            totalViewTime += videoview.getCurrentPosition();
            videoview.seekTo(0);
            videoview.start();
        }
    }

    /**
     * @return 图片的有效播放时长
     */
    private long getValidImageViewTime() {
        // Same rule as the video getter and shares startTime, which the image panel resets when it
        // is shown.
        if (resumeCounter < 2 && startTime != 0) {
            long cuTime = System.currentTimeMillis();
            long time = (cuTime - startTime) / 1000;
            TLog.d(TAG, "Image view total time = ", time, "s");
            return time;
        } else {
            return -1;
        }
    }

    private void showFileNameForTest(String fileName) {
        // Debug builds only: pads the name with '=' up to 40 characters, appends frequency, shown
        // count and rank, logs it on one line with commas, and shows it on the label with the
        // padding removed.
        if (AppUtils.isDebug()) {
            label = findViewById(R.id.label);
            label.setVisibility(View.VISIBLE);
            if (bean.getDfpCustomPromo() != null) {
                int len = fileName.length();
                for (int i = 0; i < (40 - len); i++) {
                    fileName += "=";
                }
                fileName += "\n Frequency:" + bean.getDfpCustomPromo().getFrequency() + "\n showed count:" + bean.getDfpCustomPromo().getShowedCounter() + "\n rank:" + bean.getDfpCustomPromo().getRank();
            }
            TLog.e(TAG, "Promo Vitial:", fileName.replace("\n", ","));
            label.setText(fileName.replace("=", ""));
        }
    }

    /**
     * Holds the activity weakly so delayed messages do not keep it alive; 80001 shows the close
     * button for the flag in msg.obj and 80003 finishes, and messages are dropped once the
     * activity is gone.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DfpCustomCrossVideoInterstitialActivity> mActivty;

        public MyHandler(DfpCustomCrossVideoInterstitialActivity activity) {
            mActivty = new WeakReference<DfpCustomCrossVideoInterstitialActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DfpCustomCrossVideoInterstitialActivity activity = mActivty.get();
            if (activity != null) {
                if (msg.what == 80001) {
                    TLog.d("House", "received MSG_VIDEO_ADS_SHOW_CLOSE");
                    activity.showCloseBtn((Integer) msg.obj);
                } else if (msg.what == 80003) {
                    activity.finish();
                }
            }
        }
    }
}
