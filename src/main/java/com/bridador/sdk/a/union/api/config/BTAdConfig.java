/*
 * Holds the settings for one ad request. Builder collects the values through chained setters, and
 * build copies them into a new config. The config has only getters, so Builder is the one place
 * that fills it in. Reward durations default to 5 and 15 through Builder but to 0 on an instance
 * made with new BTAdConfig().
 */
package com.bridador.sdk.a.union.api.config;

/**
 * The implicit public constructor allows new BTAdConfig(), which leaves every field at its
 * declared default and strings null.
 */
public class BTAdConfig {

    private String appId;
    private String placementId;
    /**
     * Width and height are handed to the banner renderer as its size; nothing here checks their
     * range.
     */
    private int width;
    private int height;
    /**
     * When true, IBannerAd.getEcpm reports the loaded ad's price, and otherwise 0.
     */
    private boolean isBidding;
    /**
     * Expected to hold a BTAdPlatform value; IBannerAd builds a loader only for KWAI and reports
     * any other value as failure code 1.
     */
    private int adPlatform;
    private boolean isTest = false;
    private String domain;
    private String storeUrl;
    private String gaid;
    private int restrictAdTracking = 0;
    /**
     * Stored as given; this class does not require it to be positive.
     */
    private long bidFloor;
    /**
     * These two 0 defaults apply only to configs made without Builder, whose own defaults are 5
     * and 15.
     */
    private int rewardShowCloseDuration = 0;
    private int rewardSuccessDuration = 0;


    public String getAppId() {
        return appId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isBidding() {
        return isBidding;
    }

    public int getAdPlatform() {
        return adPlatform;
    }

    public boolean isTest() {
        return isTest;
    }

    public String getDomain() {
        return domain;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getGaid() {
        return gaid;
    }

    public long getBidFloor() {
        return bidFloor;
    }

    public int getRestrictAdTracking() {
        return restrictAdTracking;
    }

    public int getRewardShowCloseDuration() {
        return rewardShowCloseDuration;
    }

    public int getRewardSuccessDuration() {
        return rewardSuccessDuration;
    }

    /**
     * Setters return the builder for chaining, and any setter left uncalled keeps the default
     * shown on its field.
     */
    public static class Builder {
        private String appId;
        private String placementId;
        private int width;
        private int height;
        private boolean isBidding;
        /**
         * Defaults here mirror the config fields except the two reward durations.
         */
        private boolean isTest = false;
        private int adPlatform;
        private String domain;
        private String storeUrl;
        private String gaid;
        private int restrictAdTracking = 0;
        private long bidFloor;
        private int rewardShowCloseDuration = 5;
        private int rewardSuccessDuration = 15;

        public Builder() {
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setTest(boolean test) {
            this.isTest = test;
            return this;
        }

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        /**
         * Both dimensions are set together, and without a call both stay 0.
         */
        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setBidding(boolean bidding) {
            isBidding = bidding;
            return this;
        }

        /**
         * The annotation marks the intended constants, but the value is stored unchecked.
         */
        public Builder setAdPlatform(@BTAdPlatform int adPlatform) {
            this.adPlatform = adPlatform;
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setStoreUrl(String storeUrl) {
            this.storeUrl = storeUrl;
            return this;
        }

        public Builder setGaid(String gaid) {
            this.gaid = gaid;
            return this;
        }

        /**
         * Stored as a plain int with no range check, default 0.
         */
        public Builder setRestrictAdTracking(int restrictAdTracking) {
            this.restrictAdTracking = restrictAdTracking;
            return this;
        }

        public Builder setBidFloor(long bidFloor) {
            this.bidFloor = bidFloor;
            return this;
        }

        public Builder setRewardShowCloseDuration(int rewardShowCloseDuration) {
            this.rewardShowCloseDuration = rewardShowCloseDuration;
            return this;
        }

        public Builder setRewardSuccessDuration(int rewardSuccessDuration) {
            this.rewardSuccessDuration = rewardSuccessDuration;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so the builder can be
         * changed and reused without altering configs built earlier.
         */
        public BTAdConfig build() {
            BTAdConfig btAdConfig = new BTAdConfig();
            btAdConfig.appId = appId;
            btAdConfig.placementId = placementId;
            btAdConfig.width = width;
            btAdConfig.height = height;
            btAdConfig.isBidding = isBidding;
            btAdConfig.adPlatform =adPlatform;
            btAdConfig.isTest = isTest;
            btAdConfig.domain = domain;
            btAdConfig.storeUrl = storeUrl;
            btAdConfig.gaid = gaid;
            btAdConfig.restrictAdTracking = restrictAdTracking;
            btAdConfig.bidFloor = bidFloor;
            btAdConfig.rewardShowCloseDuration = rewardShowCloseDuration;
            btAdConfig.rewardSuccessDuration = rewardSuccessDuration;
            return btAdConfig;
        }
    }
}
