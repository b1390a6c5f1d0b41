/*
 * Connects an ad SDK to the TPN ad-network framework by covering banners, interstitials and
 * rewarded video. It forwards activity lifecycle calls to the SDK. init reads ad unit ids from a
 * Bundle and builds the SDK objects on the UI thread. Each SDK listener reports events into one of
 * the three wrappers that addWrappers stores in fields. The listeners dereference those wrapper
 * fields, so addWrappers must have run before any ad event fires. Cache, show and readiness calls
 * do nothing, report closed or return false until init's UI-thread runnable has set the
 * interstitial and the rewarded-video flag.
 */
package plugin.tpnmopub;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import br.com.draderex.tpnads.BannerWrapper;
import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNBannerNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubView;
import com.naef.jnlua.LuaState;

import java.util.Set;

@SuppressWarnings("unused")
public class LuaLoader extends TPNAdNetwork  implements
        TPNBannerNetwork,
        TPNInterstitialNetwork,
        TPNIncentivizedInterstitialNetwork
{

    /**
     * Assigned only in addWrappers, and every SDK callback in this class reports through one of
     * them.
     */
    private BannerWrapper bannerWrapper;
    private InterstitialWrapper interstitialWrapper;
    private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;

    /**
     * Read only inside ShowBannerPoster.run, so a change affects the banner on the next showBanner
     * call and not a banner that is already loading.
     */
    private boolean autoRefreshEnabled;

    /**
     * banner_layout and banner_view are created together by ShowBannerPoster and cleared together
     * by hideBanner. Both are touched only on the UI thread.
     */
    private RelativeLayout banner_layout;
    private MoPubView banner_view;
    private MoPubInterstitial interstitial;
    private MoPubRewardedVideoListener rewardedVideoListener;

    /**
     * A null incentivizedInterstitialToken means no rewarded id was given, and rewarded video is
     * then never set up.
     */
    private String interstitialToken;
    private String incentivizedInterstitialToken = null;
    /**
     * Set to true only on the UI thread, after the rewarded listener has been registered. The
     * cache, show and ready methods check it before they use the token.
     */
    private boolean incentivizedInterstitialInitialized = false;
    /**
     * Holds whether the video that is playing has earned its reward. It is reset on start, on
     * playback error and after close, so a result never carries over to the next video.
     */
    private boolean giveReward = false;

    /* Lifecycle */
    @Override
    public void onCreate() {
        // Each lifecycle callback forwards the current activity to the matching SDK call.
        MoPub.onCreate(TPNEnvironment.getActivity());
    }

    @Override
    public void onStart() {
        MoPub.onStart(TPNEnvironment.getActivity());
    }

    @Override
    public void onResume() {
        MoPub.onResume(TPNEnvironment.getActivity());
    }

    @Override
    public void onPause() {
        MoPub.onPause(TPNEnvironment.getActivity());
    }

    @Override
    public void onStop() {
        MoPub.onStop(TPNEnvironment.getActivity());
    }

    @Override
    public void onDestroy() {
        // Both ad objects are destroyed and nulled before the SDK's own onDestroy. Later show,
        // cache or ready calls then see null and skip the ad.
        if(interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
        if(banner_view != null) {
            banner_view.destroy();
            banner_view = null;
        }
        MoPub.onDestroy(TPNEnvironment.getActivity());
    }

    @Override
    protected void init(Bundle data) {
        // Without an interstitialId nothing is created at all, not even rewarded video, because
        // the rewarded id is read only inside this branch.
        if(data.containsKey("interstitialId")) {
            interstitialToken = data.getString("interstitialId");
            if(data.containsKey("incentivizedInterstitialId")) {
                incentivizedInterstitialToken = data.getString("incentivizedInterstitialId");
            }

            // The SDK objects are built later on the UI thread, so for a short time after init the
            // interstitial is still null and hasInterstitialReady returns false.
            TPNEnvironment.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // create an interstitial object that will display ads
                    Activity ac = TPNEnvironment.getActivity();
                    interstitial = new MoPubInterstitial(ac, interstitialToken);
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialShown(MoPubInterstitial interstitial) {
                            //Ad shown
                        }

                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            //ad loaded
                            interstitialWrapper.notifyInterstitialLoaded(true);
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                            interstitialWrapper.notifyInterstitialLoaded(false);
                            Log.d( "draderex", "onInterstitialFailed -- MoPubInterstitial: "+interstitial.toString()+" MoPubErrorCode: "+errorCode.toString());
                        }

                        @Override
                        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                            interstitialWrapper.notifyInterstitialClosed();
                        }

                        @Override
                        public void onInterstitialClicked(MoPubInterstitial interstitial) {
                            interstitialWrapper.notifyClicked();
                        }
                    });

                    // Rewarded video is set up only when its id was supplied. The rewarded SDK is
                    // initialized before the SDK's onCreate runs again and before the listener is
                    // registered.
                    if(incentivizedInterstitialToken != null) {
                        MoPub.initializeRewardedVideo(ac);
                        MoPub.onCreate(ac);
                        rewardedVideoListener = new MoPubRewardedVideoListener() {
                            @Override
                            public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                                Log.d("Corona", "LuaLoader - onRewardedVideoLoadSuccess");
                                incentivizedInterstitialWrapper.notifyLoaded(true);
                            }

                            @Override
                            public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                                Log.d("Corona", "LuaLoader - onRewardedVideoLoadFailure " + errorCode);
                                incentivizedInterstitialWrapper.notifyLoaded(false);
                            }

                            @Override
                            public void onRewardedVideoStarted(@NonNull String adUnitId) {
                                Log.d("Corona", "LuaLoader - onRewardedVideoStarted");
                                // Clears any reward left from an earlier video as soon as a new
                                // one begins.
                                giveReward = false;
                                notifyVideoStarted();
                            }

                            @Override
                            public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                                Log.d("Corona", "LuaLoader - onRewardedVideoPlaybackError " + errorCode);
                                giveReward = false;
                            }

                            @Override
                            public void onRewardedVideoClosed(@NonNull String adUnitId) {
                                Log.d("Corona", "LuaLoader - onRewardedVideoClosed");
                                notifyVideoEnded();
                                // The close event carries the reward flag. For example, a
                                // completed video with a successful reward sets giveReward to
                                // true, the close passes true, and the flag then returns to false.
                                incentivizedInterstitialWrapper.notifyClosed(giveReward);
                                giveReward = false;
                            }

                            @Override
                            public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                                Log.d("Corona", "LuaLoader - onRewardedVideoCompleted " + reward);
                                // Completion only records the result. The wrapper hears about it
                                // when the video closes.
                                giveReward = reward.isSuccessful();
                            }
                        };

                        MoPub.setRewardedVideoListener(rewardedVideoListener);

                        incentivizedInterstitialInitialized = true;
                    }

                    // An app-open report is sent each time init's runnable runs.
                    MoPubConversionTracker mTracker = new MoPubConversionTracker();
                    mTracker.reportAppOpen(ac);
                }
            });
        }
    }

    /* Interstitial Overrides */

    @Override
    public void showInterstitial(final String screen) {
        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When no interstitial is ready, the wrapper gets a close event at once, without
                // an ad having been shown.
                if(interstitial != null && interstitial.isReady()) {
                    interstitial.show();
                }
                else {
                    interstitialWrapper.notifyInterstitialClosed();
                }
            }
        });
    }

    @Override
    public void cacheInterstitial(final String screen) {
        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(interstitial != null) {
                    // The outcome of the load arrives later through onInterstitialLoaded or
                    // onInterstitialFailed.
                    interstitial.load();
                }
            }
        });
    }

    @Override
    public boolean hasInterstitialReady(String screen) {
        // Runs on the caller's thread rather than being posted to the UI thread.
        return (interstitial != null && interstitial.isReady());
    }

    /* Banner Overrides */

    @Override
    public void setAutorefresh(boolean autorefresh) {
        autoRefreshEnabled = autorefresh;
    }

    @Override
    public void showBanner(LuaState L) {
        // Reads Lua arguments 1 to 4 in order. Each check call raises a Lua error if the argument
        // has the wrong type, and nothing is posted in that case.
        int x = L.checkInteger(1);
        int y = L.checkInteger(2);
        String id = L.checkString(3);
        boolean landscape = L.checkBoolean(4);
        TPNEnvironment.runOnUiThread(new ShowBannerPoster(x, y, id, landscape));
    }

    @Override
    public void hideBanner() {
        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes the layout from the content view and destroys the view. Nulling both
                // fields makes the next showBanner build a fresh banner.
                if (banner_layout != null)
                    TPNEnvironment.getActivity().getContentView().removeView(banner_layout);
                if (banner_view != null)
                    banner_view.destroy();
                banner_layout = null;
                banner_view = null;
            }
        });
    }

    @Override
    protected void addWrappers() {
        // Each wrapper is added to the inherited wrappers list and is also kept in a field for the
        // listeners to use.
        wrappers.add( bannerWrapper = new BannerWrapper(this) );
        wrappers.add( interstitialWrapper = new InterstitialWrapper(this) );
        wrappers.add( incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this) );
    }

    /* Incentivized Interstitial Overrides */

    @Override
    public void cacheIncentivizedInterstitial() {
        // Does nothing until init's UI runnable has run with a rewarded id. The load result comes
        // back through onRewardedVideoLoadSuccess or onRewardedVideoLoadFailure.
        if(incentivizedInterstitialInitialized) {
            MoPub.loadRewardedVideo(incentivizedInterstitialToken);
        }
    }

    @Override
    public void showIncentivizedInterstitial() {
        if(incentivizedInterstitialInitialized) {
            MoPub.showRewardedVideo(incentivizedInterstitialToken);
        }
    }

    @Override
    public boolean hasIncentivizedInterstitialReady() {
        // Returns false until rewarded video has been set up.
        return (incentivizedInterstitialInitialized ? MoPub.hasRewardedVideo(incentivizedInterstitialToken) : false);
    }

    /* Run on UI Thread Stuff */

    private class ShowBannerPoster implements Runnable {
        int width;
        int height;
        FrameLayout coronaView;
        private int x;
        private int y;
        private String id;

        /**
         * Stores the position and ad unit id that run applies.
         */
        private ShowBannerPoster(final int x, final int y, final String id, boolean landscape) {
            this.x = x;
            this.y = y;
            this.id = id;
        }

        @Override
        public void run() {
            Activity ac = TPNEnvironment.getActivity();
            // The view and its layout are built only once. Later calls reuse them and only
            // reposition and reload.
            if (banner_view == null) {
                banner_view = new MoPubView(ac);
                banner_view.setBannerAdListener(new MoPubView.BannerAdListener() {
                    @Override
                    public void onBannerLoaded(MoPubView banner) {
                        bannerWrapper.notifyBannerLoaded(true);
                    }

                    @Override
                    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                        bannerWrapper.notifyBannerLoaded(false);
                    }
                });
                banner_layout = new RelativeLayout(ac);
                banner_layout.addView(banner_view);
                TPNEnvironment.getActivity().getContentView().addView(banner_layout);
            }
            // Position, ad unit id and the current autorefresh setting are applied on every call,
            // and then a new ad is requested.
            banner_view.setX(x);
            banner_view.setY(y);
            banner_view.setAdUnitId(id);
            banner_view.setAutorefreshEnabled(autoRefreshEnabled);
            banner_view.loadAd();
        }
    }
}
