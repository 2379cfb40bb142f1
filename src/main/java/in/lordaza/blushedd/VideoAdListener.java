/*
 * Receives rewarded video ad events for ChatActivity. It tracks whether an ad is playing, and
 * after a reward or a no-fill failure it lets the chat move past its ad slot and requests the next
 * ad. State is shared with ChatActivity through its isAutoplaying and isShowingAd fields and the
 * dialog given to the constructor.
 */
package in.lordaza.blushedd;

import android.app.Dialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class VideoAdListener implements RewardedVideoAdListener {

    ChatActivity chatActivity;
    Dialog dialog;
    RewardedVideoAd rewardedVideoAd;
    /**
     * True from open or start until the video completes, the user leaves the app, loading fails,
     * or the ad closes.
     */
    public boolean isPlaying;
    boolean AdShowing=false;

    /**
     * Leaves chatActivity, dialog and rewardedVideoAd null. onRewarded does nothing when
     * chatActivity is null.
     */
    VideoAdListener(){}

    VideoAdListener(ChatActivity chatActivity, Dialog dialog, RewardedVideoAd rewardedVideoAd) {
        this.chatActivity = chatActivity;
        this.dialog = dialog;
        this.rewardedVideoAd = rewardedVideoAd;
        isPlaying = false;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        isPlaying = true;
        AdShowing = true;
    }

    @Override
    public void onRewardedVideoStarted() {
        isPlaying = true;
        AdShowing = true;
    }


    @Override
    public void onRewardedVideoAdClosed() {
        // Do what that should be done after ad is closed
        if (chatActivity.isAutoplaying && isPlaying)
            chatActivity.toggleAutoplay();
        if (dialog.isShowing())
            dialog.dismiss();
        if (chatActivity.isShowingAd)
            chatActivity.isShowingAd = false;

        isPlaying = false;
        AdShowing = false;
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        if (chatActivity != null) {
            // The chat advances only while it is waiting on an ad: the ad position moves on, the
            // next message appears, and the waiting flag is cleared.
            if (chatActivity.isShowingAd) {
                chatActivity.increaseAdLocation();
                chatActivity.showNextMessage();

                if (dialog.isShowing())
                    dialog.dismiss();
                chatActivity.isShowingAd = false;
            }
            // Load another ad
             rewardedVideoAd.loadAd(chatActivity.getString(R.string.test_ad_id),
                     new AdRequest.Builder().addTestDevice("5C810E5C26B180DE70F4F81B2799DEC3").build());
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        isPlaying = false;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // When no ad could be filled, the chat advances as if the ad had been watched. rewardItem
        // is unused, so passing null is accepted.
        if (i == AdRequest.ERROR_CODE_NO_FILL) {
            onRewarded(null);
        }
        isPlaying = false;
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoCompleted() {
        // Clearing the flag here means a close after a finished video leaves autoplay running.
        isPlaying = false;
    }
}
