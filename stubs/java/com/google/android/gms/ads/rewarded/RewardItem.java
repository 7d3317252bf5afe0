/* Stand-in for the mobile ads SDK's RewardItem; the mediation host is not served here. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
