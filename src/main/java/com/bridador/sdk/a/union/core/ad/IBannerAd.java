/*
 * A FrameLayout that loads one banner ad per config through a platform loader, renders it, and
 * reports load, show, click, close and failure to a BTBannerAdListener. The calls go in this
 * order: set the listener, call startLoad, let the loader call back onLoadSuccess or onLoadFailed,
 * then call callShow to load the image and fire impressions. startLoad, onLoadSuccess and renderAd
 * set adData, image, trackTask and bannerViewRender, and the touch, show and eCPM methods read
 * them. The XML constructors always throw, so the view must be created in code.
 */
package com.bridador.sdk.a.union.core.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bridador.sdk.a.union.api.ad.base.IAd;
import com.bridador.sdk.a.union.api.ad.base.IBidding;
import com.bridador.sdk.a.union.api.config.BTAdConfig;
import com.bridador.sdk.a.union.api.config.BTAdPlatform;
import com.bridador.sdk.a.union.api.listener.BTBannerAdListener;
import com.bridador.sdk.a.union.core.load.IAdLoadListener;
import com.bridador.sdk.a.union.core.load.ILoader;
import com.bridador.sdk.a.union.core.load.data.AdData;
import com.bridador.sdk.a.union.core.load.openrtb.adn.kwai.KwaiOpenRtbLoader;
import com.bridador.sdk.a.union.core.render.template.banner.BannerViewRender;
import com.bridador.sdk.a.union.core.render.template.banner.SimpleBannerViewRender;
import com.bridador.sdk.a.union.core.util.CommonUtil;
import com.bridador.sdk.a.union.core.util.DeviceInfoUtil;
import com.bridador.sdk.a.union.core.util.TrackTask;
import com.bridador.sdk.a.union.demo.R;

import java.util.Collections;
import java.util.List;

public class IBannerAd extends FrameLayout implements IAd, IBidding,
        IAdLoadListener, View.OnTouchListener {

    /**
     * Used to start the click intent, build the renderer and create the close icon.
     */
    private Context context;

    protected BTBannerAdListener btBannerAdListener;

    private BTAdConfig btAdConfig;

    private int adPlatform;

    private AdData adData;

    /**
     * The first image of the loaded ad, or null when the ad has none.
     */
    protected AdData.Image image;

    protected static final int CLOSE_BTN_SIZE = 15;

    protected BannerViewRender bannerViewRender;

    /**
     * Rebuilt on every startLoad with a non-null config and null before that, so tracking calls
     * need a load to have started.
     */
    private TrackTask trackTask;

    public IBannerAd(Context context) {
        super(context);
        init(context, false, null);
    }

    /**
     * buildAdConfigByAttr throws before init runs, so inflating this view from XML always fails
     * with IllegalArgumentException.
     */
    public IBannerAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, true, buildAdConfigByAttr(attrs));
    }

    public IBannerAd(Context context,
                      AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, true, buildAdConfigByAttr(attrs));
    }

    private final BTAdConfig buildAdConfigByAttr(AttributeSet attributeSet) {
        throw new IllegalArgumentException("not support xml config, please create by code");
    }

    /**
     * Only the one-argument constructor gets here, with autoLoad false, so loading waits for an
     * explicit startLoad call.
     */
    private final void init(Context context, boolean autoLoad, BTAdConfig config) {
        this.context = context;
        if (autoLoad) {
            startLoad(config);
        }
    }


    /**
     * Set this before startLoad: failures inside startLoad are reported at once, and with a null
     * listener they are dropped silently.
     */
    public void setBtBannerAdListener(BTBannerAdListener btBannerAdListener) {
        this.btBannerAdListener = btBannerAdListener;
    }

    @Override
    public final void startLoad(BTAdConfig btAdConfig) {
        try {
            // Clears the previous banner and its ad even when this load then fails. Codes: 1 for a
            // null config or no loader, 3 for an exception while starting the load.
            removeAllViews();
            adData = null;
            image = null;
            if (btAdConfig == null) {
                if (btBannerAdListener != null) {
                    btBannerAdListener.onAdFailed(1, "ad config is null");
                }
                return;
            }
            trackTask = new TrackTask(DeviceInfoUtil.getWebViewUserAgent(context));

            // The config is stored only after the null check, so a null config leaves the previous
            // btAdConfig in place for getEcpm and renderAd.
            this.btAdConfig = btAdConfig;

            ILoader loader = createLoader(this.btAdConfig);
            if (loader == null) {
                if (btBannerAdListener != null) {
                    btBannerAdListener.onAdFailed(1,"ad platform error");
                }
                return;
            }
            // This view is the load listener, so results come back through onLoadSuccess or
            // onLoadFailed.
            loader.loadAd(context, this.btAdConfig, this);
        } catch (Exception e) {
            if (btBannerAdListener != null) {
                btBannerAdListener.onAdFailed(3, "ad platform error");
            }
        }
    }

    /**
     * Also records adPlatform. Any value other than KWAI, for example XX, returns null, and
     * startLoad reports that as code 1.
     */
    private ILoader createLoader(BTAdConfig btAdConfig) {
        adPlatform = btAdConfig.getAdPlatform();
        switch (adPlatform) {
            case BTAdPlatform.KWAI: {
                // 4: banner template
                return new KwaiOpenRtbLoader(4);
            }
        }
        return null;
    }

    @Override
    public void onLoadSuccess(List<AdData> adDataList) {
        // The list must not be empty. Only its first ad is used and the rest are ignored.
        adData = adDataList.get(0);
        if (adData.getImageAds() != null && !adData.getImageAds().isEmpty()) {
            image = adData.getImageAds().get(0);
        }
        // Rendering happens before onAdLoaded so that the listener can call callShow at once with
        // bannerViewRender already in place.
        renderAd();
        if (btBannerAdListener != null) {
            btBannerAdListener.onAdLoaded();
        }

    }

    @Override
    public void onLoadFailed(int errorCode, String errorMsg) {
        if (btBannerAdListener != null) {
            btBannerAdListener.onAdFailed(errorCode, errorMsg);
        }

        // adData is set only on success and cleared when a load starts, so a failed load sends no
        // error trackers of an earlier ad.
        if (trackTask != null && adData != null) {
            trackTask.trackUrls(adData.getErrorTrackers(), "track error");
        }
    }

    @Override
    public final void renderAd() {
        // The whole view takes touches, so a tap anywhere outside the close button counts as a
        // click.
        setOnTouchListener(this);

        bannerViewRender = new SimpleBannerViewRender();
        bannerViewRender.size(btAdConfig.getWidth(), btAdConfig.getHeight());

        // An ad without an image gets an empty image slot.
        List<String> imageUrls = image == null ? Collections.<String>emptyList()
                : Collections.singletonList(image.getUrl());
        bannerViewRender.image(context, imageUrls, image == null ? 0 : image.getWidth(),
                image == null ? 0 : image.getHeight(), btAdConfig.getHeight(), 2,
                0, false)
                .text(context, adData.getAdTitle(), adData.getAdDescription())
                .creativeBtnStyle(1,
                        1);

        // When the view already has layout params, their width and height are overwritten with the
        // render size; otherwise new params are created and set.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(bannerViewRender.getRenderWidth(),
                    bannerViewRender.getRenderHeight());
            setLayoutParams(params);
        } else {
            params.width = bannerViewRender.getRenderWidth();
            params.height =  bannerViewRender.getRenderHeight();
        }
        // The ad view is added before the close button, so the button is drawn on top and gets its
        // taps first.
        addView(bannerViewRender.getView(), bannerViewRender.getRenderWidth(), bannerViewRender.getRenderHeight());

        addCloseButton();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    adClick(adData.getClickUrl(), adData.getClickTrackers(), "adView");
                    break;
                default:
                    break;
            }
        } catch (Exception ignore) {
        }

        return true;
    }

    /**
     * Call after onLoadSuccess: starts the image load, fires impression trackers and reports
     * onAdShow. Any exception sends error trackers and onAdFailed with code 0.
     */
    public void callShow() {
        try {
            bannerViewRender.startLoadImage();
            trackTask.trackUrls(adData.getImpressionTrackers(), "imp");
            if (btBannerAdListener != null) {
                btBannerAdListener.onAdShow();
            }
        } catch (Exception e) {
            if (trackTask != null && adData != null) {
                trackTask.trackUrls(adData.getErrorTrackers(), "track error");
            }
            if (btBannerAdListener != null) {
                btBannerAdListener.onAdFailed(0, "show error");
            }
        }
    }

    /**
     * An empty click URL still fires the click trackers and onAdClicked. FLAG_ACTIVITY_NEW_TASK
     * lets the intent start from a context that is not an Activity.
     */
    private void adClick(String clickUrl, List<String> clickTrackers, String trackLog) {
        if (!TextUtils.isEmpty(clickUrl)) {
            Uri uri = Uri.parse(clickUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        trackTask.trackUrls(clickTrackers, "click " + trackLog);
        if (btBannerAdListener != null) {
            btBannerAdListener.onAdClicked();
        }
    }

    @Override
    public double getEcpm() {
        // Needs a config from an earlier startLoad. Example: a bidding config with a loaded ad
        // returns its price, while a bidding config whose load failed returns 0.
        if (btAdConfig.isBidding() && adData != null) {
            return adData.getPrice();
        }
        return 0;
    }

    @Override
    public void destroyAd() {
        // Exceptions are ignored. The touch listener goes, so the empty area no longer clicks; the
        // BTBannerAdListener and loaded ad data are kept.
        try {
            setOnTouchListener(null);
            if (bannerViewRender != null) {
                bannerViewRender.destroyView();
            }
            removeAllViews();
        } catch (Exception ignore) {
        }
    }

    /**
     * Protected so that a subclass can place the button elsewhere; it is sized from CLOSE_BTN_SIZE
     * in dp.
     */
    protected void addCloseButton() {
        // default: set close button on right-top
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.mipmap.bt_ad_close_icon);
        int size = CommonUtil.dp2px(context, CLOSE_BTN_SIZE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        addView(imageView, params);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the views before reporting onAdClose. The ad data stays, so another
                // startLoad is needed to show a new ad.
                destroyAd();
                if (btBannerAdListener != null) {
                    btBannerAdListener.onAdClose();
                }
            }
        });
    }
}
