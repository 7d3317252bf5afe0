/*
 * Rewarded form of IFullScreenAd that overrides its two hooks. onShown posts two delayed tasks on
 * a main-looper Handler, one revealing the close button and one marking the reward earned.
 * onClosed cancels whichever tasks are still pending and picks the callback from the rewarded
 * flag.
 */
package com.bridador.sdk.a.union.api.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bridador.sdk.a.union.api.listener.BTRewardAdListener;
import com.bridador.sdk.a.union.core.ad.IFullScreenAd;

/**
 * The close button shows after rewardShowCloseDuration seconds; after rewardSuccessDuration
 * seconds on screen the reward is earned. Closed before that, the ad reports onRewardFailed
 * instead of onAdClosed.
 */
public class BTRewardAd extends IFullScreenAd {
    // 3: reward template
    private static final int TEMPLATE = 3;

    private final BTRewardAdListener rewardAdListener;
    /**
     * The posted tasks run on the main thread, where the close button's view lives.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by the reward task and read on close.
     */
    private boolean rewarded = false;

    public BTRewardAd(Context context, BTRewardAdListener listener) {
        super(context, listener, TEMPLATE);
        this.rewardAdListener = listener;
    }

    public void showRewardAd(Activity activity) {
        show(activity);
    }

    @Override
    protected void onShown() {
        // closeButton and btAdConfig are already set here, because show calls onShown last, after
        // a successful loadAd.
        closeButton.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeButton.setVisibility(View.VISIBLE);
            }
        }, btAdConfig.getRewardShowCloseDuration() * 1000L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewarded = true;
                if (rewardAdListener != null) {
                    rewardAdListener.onVideoComplete();
                    rewardAdListener.onRewardSuccess();
                }
            }
        }, btAdConfig.getRewardSuccessDuration() * 1000L);
    }

    @Override
    protected void onClosed() {
        // A null token removes every pending task of this handler. For example, with a 30 s reward
        // delay a close at 10 s drops the reward task, so onRewardFailed follows.
        handler.removeCallbacksAndMessages(null);
        if (rewarded) {
            // The base class reports onAdClosed.
            super.onClosed();
        } else if (rewardAdListener != null) {
            rewardAdListener.onRewardFailed();
        }
    }
}
