/*
 * Mutable holder for one ad: its images, title, description, click URL, three tracker lists and
 * price. The list fields are final with no setters, and their getters hand out the live lists, so
 * whoever fills an AdData adds to them directly. IFullScreenAd reads the first image, the texts,
 * the click URL and the impression and click trackers; the error trackers and price are not read
 * there.
 */
package com.bridador.sdk.a.union.core.load.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the exchange returned it.
 */
public class AdData {
    /**
     * IFullScreenAd uses only index 0 of this list.
     */
    private final List<Image> imageAds = new ArrayList<>();
    private String adTitle;
    private String adDescription;
    private String clickUrl;
    private final List<String> clickTrackers = new ArrayList<>();
    private final List<String> impressionTrackers = new ArrayList<>();
    private final List<String> errorTrackers = new ArrayList<>();
    /**
     * 0.0 until setPrice is called.
     */
    private double price;

    public List<Image> getImageAds() {
        return imageAds;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public List<String> getClickTrackers() {
        return clickTrackers;
    }

    public List<String> getImpressionTrackers() {
        return impressionTrackers;
    }

    public List<String> getErrorTrackers() {
        return errorTrackers;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Immutable: a URL with the width and height given for that image.
     */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
