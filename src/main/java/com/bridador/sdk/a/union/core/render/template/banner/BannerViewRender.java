package com.bridador.sdk.a.union.core.render.template.banner;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Builds an ad's view: set size, image, text and button style in a chain, then take getView.
 */
public interface BannerViewRender {
    BannerViewRender size(int width, int height);

    /**
     * imageWidth and imageHeight are the image's own size; the image is shown viewHeight high
     * (as wide as its height in a vertical layout). scaleType 2 crops to fill, any other fits.
     * cornerRadius and blurBackground are for renders that draw them.
     */
    BannerViewRender image(Context context, List<String> imageUrls, int imageWidth, int imageHeight,
                           int viewHeight, int scaleType, int cornerRadius, boolean blurBackground);

    BannerViewRender text(Context context, String title, String description);

    /**
     * backgroundStyle 1 fills the call-to-action with the accent colour; textStyle 1 makes its word
     * bold.
     */
    BannerViewRender creativeBtnStyle(int backgroundStyle, int textStyle);

    int getRenderWidth();

    int getRenderHeight();

    View getView();

    /**
     * Fetches the first image off the main thread and shows it.
     */
    void startLoadImage();

    void destroyView();
}
