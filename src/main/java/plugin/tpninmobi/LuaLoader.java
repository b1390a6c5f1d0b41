/*
 * Adapts InMobi banners and interstitials to the TPNAdNetwork interface. init reads "appId" from
 * the config bundle, then on the UI thread initializes the SDK and creates one interstitial.
 * Showing and hiding the banner post runnables to the UI thread that build or remove the banner
 * view. InMobi listener callbacks are forwarded to the banner and interstitial wrappers created in
 * addWrappers, which report load and close outcomes.
 */
package plugin.tpninmobi;

import android.os.Bundle;
import android.widget.RelativeLayout;

import br.com.draderex.tpnads.BannerWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNBannerNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.naef.jnlua.LuaState;

import java.util.Map;

/**
 * Implements the interface for the InMobi Ad network
 */
public class LuaLoader extends TPNAdNetwork implements
        TPNBannerNetwork,
        TPNInterstitialNetwork,
        IMBannerListener,
        IMInterstitialListener {

    /**
     * bannerView and bannerLayout are created together by ShowBannerPoster and cleared together by
     * HideBannerPoster.
     */
    private IMBanner bannerView;       // Banner object from InMobi
    private RelativeLayout bannerLayout;
    private IMInterstitial interstitial;

    private BannerWrapper bannerWrapper;
    private InterstitialWrapper interstitialWrapper;

    /**
     * False by default, so banners load with refresh turned off unless setAutorefresh(true) ran
     * before showBanner.
     */
    private boolean autorefreshEnabled;
    private String propertyId;


    /**
     * The first run creates the banner, wraps it in a layout and attaches it to the content view;
     * later runs reuse it and only reload.
     */
    private class ShowBannerPoster implements Runnable {

        public void run() {
            if (bannerView == null) {
                bannerView = new IMBanner(TPNEnvironment.getActivity(), propertyId);
                bannerView.setIMBannerListener(LuaLoader.this);
                bannerLayout = new RelativeLayout(TPNEnvironment.getActivity());
                bannerLayout.addView(bannerView);
                TPNEnvironment.getActivity().getContentView().addView(bannerLayout);
            }
            if (!autorefreshEnabled)
                bannerView.setRefreshInterval(IMBanner.REFRESH_INTERVAL_OFF);
            bannerView.loadBanner();
        }
    }

    /**
     * Nulling both fields makes the next show build a fresh banner and layout.
     */
    private class HideBannerPoster implements Runnable {

        public void run() {
            if (bannerLayout != null)
                TPNEnvironment.getActivity().getContentView().removeView(bannerLayout);
            bannerLayout = null;
            bannerView = null;
        }
    }

    @Override
    public void showBanner(LuaState L) {
        TPNEnvironment.getActivity().runOnUiThread(new ShowBannerPoster());
    }

    @Override
    public void hideBanner() {
        TPNEnvironment.getActivity().runOnUiThread(new HideBannerPoster());
    }

    @Override
    public void showInterstitial(String zone) {
        // Runs on the UI thread; when no ready interstitial exists, the wrapper is told it closed
        // at once so whatever waits for the close event is not left pending.
        TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 1st shows ad popup //
                if (interstitial != null && interstitial.getState() == IMInterstitial.State.READY)
                    interstitial.show();
                    // 2nd interstitial NOT REady to show//
                else
                    interstitialWrapper.notifyInterstitialClosed();
            }
        });
    }

    @Override
    public void cacheInterstitial(String zone) {
        // The zone is ignored, and nothing happens until init's UI task has created the
        // interstitial.
        if (interstitial != null)
            interstitial.loadInterstitial();
    }

    @Override
    public boolean hasInterstitialReady(String zone) {
        return interstitial != null && interstitial.getState() == IMInterstitial.State.READY;
    }

    @Override
    public void onBannerInteraction(IMBanner imBanner, Map<String, String> map) {
    }

    @Override
    public void onBannerRequestFailed(IMBanner imBanner, IMErrorCode imErrorCode) {
        // Banner load outcomes are reported only through the banner wrapper.
        bannerWrapper.notifyBannerLoaded(false);
    }

    @Override
    public void onBannerRequestSucceeded(IMBanner imBanner) {
        bannerWrapper.notifyBannerLoaded(true);
    }

    @Override
    public void onDismissBannerScreen(IMBanner imBanner) {
    }

    @Override
    public void onLeaveApplication(IMBanner imBanner) {
    }

    @Override
    public void onShowBannerScreen(IMBanner imBanner) {
        // Raised when the banner opens a full-screen view.
        this.notifyBlockInterface();
    }

    @Override
    public void onDismissInterstitialScreen(IMInterstitial imInterstitial) {
        interstitialWrapper.notifyInterstitialClosed();
    }

    @Override
    public void onInterstitialFailed(IMInterstitial imInterstitial, IMErrorCode imErrorCode) {
        // Both load outcomes pass null as the second argument.
        interstitialWrapper.notifyInterstitialLoaded(false, null);
    }

    @Override
    public void onInterstitialInteraction(IMInterstitial imInterstitial, Map<String, String> map) {
    }

    @Override
    public void onInterstitialLoaded(IMInterstitial imInterstitial) {
        interstitialWrapper.notifyInterstitialLoaded(true, null);
    }

    @Override
    public void onLeaveApplication(IMInterstitial imInterstitial) {
    }

    @Override
    public void onShowInterstitialScreen(IMInterstitial imInterstitial) {
    }

    @Override
    public void setAutorefresh(final boolean autorefresh) {
        autorefreshEnabled = autorefresh;
    }

    @Override
    protected void init(Bundle configs) {
        // Without an appId nothing is initialized, so interstitial stays null and the interstitial
        // methods fall back to their not-ready paths.
        propertyId = configs.getString("appId");

        if (propertyId != null) {// If user send a valid parameters. Let's inititalize everything

            TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /* Sends the property id to InMobi and sets up the interstitial*/

                    InMobi.initialize(TPNEnvironment.getActivity(), propertyId);
                    interstitial = new IMInterstitial(TPNEnvironment.getActivity(), propertyId);
                    interstitial.setIMInterstitialListener(LuaLoader.this);
                }
            });
        }
    }

    @Override
    protected void addWrappers() {

        // Each assignment keeps the wrapper for callbacks and also registers it in the inherited
        // wrappers list.
        wrappers.add(bannerWrapper = new BannerWrapper(this));
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
    }
}
