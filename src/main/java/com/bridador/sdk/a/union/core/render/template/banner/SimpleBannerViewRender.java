/*
 * Builds a plain LinearLayout ad view through the BannerViewRender chain. image() creates the root
 * view, so size() must come before it, and text() and creativeBtnStyle() after it, with text()
 * before creativeBtnStyle(), because each later step adds to or styles views that an earlier one
 * made. startLoadImage downloads the first image URL on a new thread and posts the bitmap to the
 * main looper. destroyView sets the volatile destroyed flag that the posted task checks, so a
 * bitmap that arrives late is not shown.
 */
package com.bridador.sdk.a.union.core.render.template.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridador.sdk.a.union.core.util.BTUnionLog;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * The plainest render: image, then title and description, then a call-to-action word, in a row
 * when the ad is wider than high and in a column otherwise. Clicks are left to the parent view.
 */
public class SimpleBannerViewRender implements BannerViewRender {
    /**
     * Width and height as given to size(); they choose a row (width > height) or a column in
     * image() and text().
     */
    private int width;
    private int height;
    private LinearLayout rootView;
    private ImageView imageView;
    private TextView actionView;
    private List<String> imageUrls;
    /**
     * Set by destroyView and read by the runnable posted from the image thread.
     */
    private volatile boolean destroyed = false;

    @Override
    public BannerViewRender size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    @Override
    public BannerViewRender image(Context context, List<String> imageUrls, int imageWidth, int imageHeight,
                                  int viewHeight, int scaleType, int cornerRadius, boolean blurBackground) {
        this.imageUrls = imageUrls;
        rootView = new LinearLayout(context);
        // Needs size() first: while both values are still 0 the layout is a column.
        rootView.setOrientation(width > height ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        rootView.setGravity(Gravity.CENTER_VERTICAL);
        rootView.setBackgroundColor(Color.WHITE);
        imageView = new ImageView(context);
        imageView.setScaleType(scaleType == 2 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // Keeps the image's aspect ratio at viewHeight: a 600×300 image at viewHeight 100 is 200
        // wide. An imageHeight of 0 falls back to a square viewHeight wide.
        int imageViewWidth = imageHeight > 0 ? viewHeight * imageWidth / imageHeight : viewHeight;
        if (width > height) {
            // In a row the image is capped at a third of the width, e.g. 300 for a width of 900.
            rootView.addView(imageView, new LinearLayout.LayoutParams(Math.min(imageViewWidth, width / 3), viewHeight));
        } else {
            // In a column the image spans the width, is at most as high as it is wide, and takes
            // spare height with weight 1.
            rootView.addView(imageView, new LinearLayout.LayoutParams(width, Math.min(viewHeight, width), 1));
        }
        return this;
    }

    @Override
    public BannerViewRender text(Context context, String title, String description) {
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(16, 8, 16, 8);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(titleView);
        TextView descriptionView = new TextView(context);
        descriptionView.setText(description);
        descriptionView.setTextColor(Color.DKGRAY);
        texts.addView(descriptionView);
        // In a row the texts get width 0 and weight 1, so they fill whatever the image and the
        // action word leave. In a column they span the width and wrap their height.
        rootView.addView(texts, width > height ? new LinearLayout.LayoutParams(0, height, 1)
                : new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        actionView = new TextView(context);
        // The label is fixed, whatever the ad holds.
        actionView.setText("Open");
        actionView.setGravity(Gravity.CENTER);
        actionView.setPadding(24, 12, 24, 12);
        rootView.addView(actionView);
        return this;
    }

    @Override
    public BannerViewRender creativeBtnStyle(int backgroundStyle, int textStyle) {
        // The accent is rgb(21, 101, 192) with white text; any other backgroundStyle gives light
        // gray with black text.
        actionView.setBackgroundColor(backgroundStyle == 1 ? Color.rgb(21, 101, 192) : Color.LTGRAY);
        actionView.setTextColor(backgroundStyle == 1 ? Color.WHITE : Color.BLACK);
        actionView.setTypeface(textStyle == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return this;
    }

    @Override
    public int getRenderWidth() {
        return width;
    }

    @Override
    public int getRenderHeight() {
        return height;
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void startLoadImage() {
        // Nothing is fetched when there are no URLs; with several, only the first is shown.
        if (imageUrls == null || imageUrls.isEmpty()) {
            return;
        }
        final String url = imageUrls.get(0);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream returns null for data it cannot decode, and that null then
                    // clears the image view.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped after destroyView, so a slow download cannot touch a
                            // destroyed view.
                            if (!destroyed) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Failures are only logged, and only in debug; the image view stays empty.
                    BTUnionLog.e("load image error " + url, e);
                }
            }
        }).start();
    }

    @Override
    public void destroyView() {
        // The flag is set first, so any bitmap still in flight is dropped; the root view stays but
        // is emptied. Needs image() to have run, since rootView is made there.
        destroyed = true;
        rootView.removeAllViews();
    }
}
