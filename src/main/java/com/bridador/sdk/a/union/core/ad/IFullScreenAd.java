/*
 * Shared base of the interstitial and rewarded ads. loadAd checks the config, keeps it, builds a
 * TrackTask from the WebView user agent and starts a KwaiOpenRtbLoader for the subclass's
 * template, with this object as the listener. A successful load keeps the first AdData. show then
 * builds the ad view inside a black FrameLayout with a top-right close button, appends it to the
 * activity, fires impression trackers and calls the onShown hook. A click opens the click URL and
 * fires click trackers, and closing removes the layout before calling the onClosed hook. loadAd
 * must succeed before show, because show and click use btAdConfig, trackTask and adData.
 */
package com.bridador.sdk.a.union.core.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bridador.sdk.a.union.api.config.BTAdConfig;
import com.bridador.sdk.a.union.api.config.BTAdPlatform;
import com.bridador.sdk.a.union.api.listener.BTInterstitialAdListener;
import com.bridador.sdk.a.union.core.load.IAdLoadListener;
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

/**
 * Loads one ad for a full-screen template and shows it over an activity with a close button.
 * Codes as in IBannerAd: 1 for a null config or unknown platform, 3 when the load cannot start.
 */
public abstract class IFullScreenAd implements IAdLoadListener {
    /**
     * The close button's side, in dp.
     */
    protected static final int CLOSE_BTN_SIZE = 24;

    protected final Context context;
    protected final BTInterstitialAdListener listener;
    /**
     * Protected so subclasses can read their durations; set only once a config passes the checks.
     */
    protected BTAdConfig btAdConfig;
    protected ImageView closeButton;
    /**
     * Sent to the loader: 2 for interstitial, 3 for rewarded, as the subclasses pass it.
     */
    private final int template;
    /**
     * Null until a load succeeds; show checks it before building anything.
     */
    private AdData adData;
    private TrackTask trackTask;
    /**
     * render and adLayout are created by show and used again by close.
     */
    private BannerViewRender render;
    private FrameLayout adLayout;

    protected IFullScreenAd(Context context, BTInterstitialAdListener listener, int template) {
        this.context = context;
        this.listener = listener;
        this.template = template;
    }

    public void loadAd(BTAdConfig btAdConfig) {
        try {
            // Code 1 covers two messages: "ad config is null" and, for any platform other than
            // KWAI, "ad platform error".
            if (btAdConfig == null || btAdConfig.getAdPlatform() != BTAdPlatform.KWAI) {
                if (listener != null) {
                    listener.onAdFailed(1, btAdConfig == null ? "ad config is null" : "ad platform error");
                }
                return;
            }
            // Stored before the load starts, because show reads its size and BTRewardAd its
            // durations.
            this.btAdConfig = btAdConfig;
            trackTask = new TrackTask(DeviceInfoUtil.getWebViewUserAgent(context));
            new KwaiOpenRtbLoader(template).loadAd(context, btAdConfig, this);
        } catch (Exception e) {
            if (listener != null) {
                listener.onAdFailed(3, "ad platform error");
            }
        }
    }

    @Override
    public void onLoadSuccess(List<AdData> adDataList) {
        // Only the first ad is kept, and a later successful load replaces it.
        adData = adDataList.get(0);
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public void onLoadFailed(int errorCode, String errorMsg) {
        if (listener != null) {
            listener.onAdFailed(errorCode, errorMsg);
        }
    }

    /**
     * Shows the loaded ad over the activity, fires its impression trackers and reports onAdShow.
     */
    protected void show(Activity activity) {
        // Code 0 is reported when no ad has loaded or the activity is null.
        if (adData == null || activity == null) {
            if (listener != null) {
                listener.onAdFailed(0, "show error");
            }
            return;
        }
        // Only the first image of the ad is shown.
        AdData.Image image = adData.getImageAds().get(0);
        // The view is sized to the config's width and height and given the image URL with its own
        // dimensions, plus the ad's title and description.
        render = new SimpleBannerViewRender()
                .size(btAdConfig.getWidth(), btAdConfig.getHeight())
                .image(activity, Collections.singletonList(image.getUrl()), image.getWidth(),
                        image.getHeight(), btAdConfig.getHeight(), 1, 0, false)
                .text(activity, adData.getAdTitle(), adData.getAdDescription())
                .creativeBtnStyle(1, 1);
        adLayout = new FrameLayout(activity);
        // The black background fills whatever the ad view leaves uncovered.
        adLayout.setBackgroundColor(Color.BLACK);
        adLayout.addView(render.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The whole ad view is clickable.
        render.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adClick();
            }
        });
        closeButton = new ImageView(activity);
        closeButton.setImageResource(R.mipmap.bt_ad_close_icon);
        int size = CommonUtil.dp2px(activity, CLOSE_BTN_SIZE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        // Added after the render view, so it draws on top and is child 1 of adLayout, the index
        // AdAdapterExample's closeButton relies on.
        adLayout.addView(closeButton, params);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        // addContentView appends the layout over the activity's existing content instead of
        // replacing it.
        activity.addContentView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        render.startLoadImage();
        // Impression trackers fire on each call to show, tagged "imp".
        trackTask.trackUrls(adData.getImpressionTrackers(), "imp");
        if (listener != null) {
            listener.onAdShow();
        }
        // Called last, when closeButton already exists, so a subclass can change it; BTRewardAd
        // hides it.
        onShown();
    }

    /**
     * Called once the ad is on screen.
     */
    protected void onShown() {
    }

    /**
     * Called once the ad is off screen; reports onAdClosed.
     */
    protected void onClosed() {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    private void adClick() {
        // With a null or empty click URL nothing opens, but the click trackers and onAdClicked
        // still fire.
        if (!TextUtils.isEmpty(adData.getClickUrl())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adData.getClickUrl()));
            // Uses the Context given to the constructor, which may not be an activity, so a new
            // task is requested.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        trackTask.trackUrls(adData.getClickTrackers(), "click fullscreen");
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    private void close() {
        // The parent check keeps a second close from failing when the layout has already been
        // removed.
        if (adLayout.getParent() != null) {
            ((ViewGroup) adLayout.getParent()).removeView(adLayout);
        }
        render.destroyView();
        onClosed();
    }
}
