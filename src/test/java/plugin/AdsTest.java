/*
 * Runs each ad plugin through Lua in a LuaGame, checking the adsRequest events its listener hears,
 * the banner views added to the content view, and the log lines the plugin writes. init requires
 * the plugin and gives it a listener that records each event as "type phase" plus error and reward
 * flags. events runs Lua, then runs frames until events arrive, and returns them joined. The three
 * tests cover interstitials, banners, rewarded videos and lifecycle forwarding for the InMobi,
 * MoPub and Vungle plugins.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import br.com.draderex.love.LuaGame;

import com.inmobi.monetization.IMBanner;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private final LuaGame game = new LuaGame();
	/**
	 * The content view where the plugins add banner containers, read after showBanner and
	 * hideBanner.
	 */
	private final ViewGroup content = game.activity.getContentView();

	/** Starts the ad plugin with a listener that notes each event. */
	private void init(String plugin, String params) {
		// The listener formats an event such as {type = 'banner', phase = 'loaded', isError =
		// false} as "banner loaded error=false", and adds reward only when it is present.
		game.lua("seen = {} ads = require 'plugin." + plugin + "' ads.init(function(e) seen[#seen + 1] = e.type .. ' ' .. e.phase"
				+ " .. (e.isError ~= nil and ' error=' .. tostring(e.isError) or '') .. (e.reward ~= nil and ' reward=' .. tostring(e.reward) or '')"
				+ " end, " + params + ")");
	}

	/** Runs Lua, then frames until its events have come, and gives them. */
	private String events(String lua) throws InterruptedException {
		game.lua("seen = {} " + lua);
		game.until("#seen > 0");
		// One more frame collects events that arrive a frame after the first one.
		game.until("true");
		return game.eval("table.concat(seen, ', ')");
	}

	private String log(String tag) {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			log.append(item.msg).append(", ");
		}
		return log.toString();
	}

	@Test
	public void inMobiInterstitialsAndBanners() throws Exception {
		init("tpninmobi", "{appId = 'property'}");
		// Showing before anything is cached yields only a closed event.
		assertEquals("interstitial closed", events("ads.showInterstitial()"));
		assertEquals("interstitial loaded error=false", events("ads.cacheInterstitial('menu')"));
		// After caching the 'menu' zone, the call with no zone reports ready.
		assertEquals("true", game.eval("ads.hasInterstitialReady()"));
		assertEquals("interstitial closed", events("ads.showInterstitial('menu')"));

		assertEquals("banner loaded error=false", events("ads.setAutorefresh(false) ads.showBanner()"));
		// The banner is the first child of a container added last to the content view.
		assertTrue(((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0) instanceof IMBanner);
		// setAutorefresh(false) must show up in the log as refresh interval -1.
		assertTrue(log("InMobi").contains("banner refresh interval -1"));
		game.lua("ads.hideBanner()");
		// hideBanner removes the container, leaving the content view empty.
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void moPubInterstitialsBannersRewardedVideosAndLifecycle() throws Exception {
		init("tpnmopub", "{interstitialId = 'interstitial', incentivizedInterstitialId = 'rewarded'}");
		assertEquals("interstitial loaded error=false", events("ads.cacheInterstitial()"));
		assertEquals("interstitial closed", events("ads.showInterstitial()"));

		// The arguments are x, y, ad unit and autorefresh; x and y become the view position 5.0
		// and 6.0.
		assertEquals("banner loaded error=false", events("ads.setAutorefresh(true) ads.showBanner(5, 6, 'banner', false)"));
		MoPubView banner = (MoPubView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("5.0 6.0", banner.getX() + " " + banner.getY());
		assertTrue(log("MoPub").contains("banner ad unit banner, banner autorefresh true"));
		game.lua("ads.hideBanner()");
		assertEquals(0, content.getChildCount());

		assertEquals("incentivizedInterstitial loaded error=false", events("ads.cacheIncentivizedInterstitial()"));
		assertEquals("true", game.eval("ads.hasIncentivizedInterstitialReady()"));
		// A rewarded video yields started, ended and then closed with reward=true, in that order.
		assertEquals("video started, video ended, incentivizedInterstitial closed reward=true", events("ads.showIncentivizedInterstitial()"));
		// Showing uses up the cached rewarded ad, so it is no longer ready.
		assertEquals("false", game.eval("ads.hasIncentivizedInterstitialReady()"));

		// A pause and resume of the activity must reach the network, which logs them last.
		game.controller.pause().resume();
		assertTrue(log("MoPub").endsWith("onPause, onResume, "));
	}

	@Test
	public void vungleVideosAndLifecycle() throws Exception {
		init("tpnvungle", "{appId = 'app'}");
		// This plugin reports availabilityChanged right after init, with no request made.
		game.until("#seen > 0");
		assertEquals("incentivizedInterstitial availabilityChanged", game.eval("seen[1]"));
		assertEquals("interstitial loaded error=false", events("ads.cacheInterstitial()"));
		assertEquals("true true", game.eval("tostring(ads.hasInterstitialReady()) .. ' ' .. tostring(ads.hasIncentivizedInterstitialReady())"));
		// Here the closed event comes before the video ended event, the opposite of the MoPub
		// order.
		assertEquals("video started, interstitial closed, video ended", events("ads.showInterstitial()"));
		assertEquals("incentivizedInterstitial loaded error=false", events("ads.cacheIncentivizedInterstitial()"));
		assertEquals("video started, incentivizedInterstitial closed reward=true, video ended", events("ads.showIncentivizedInterstitial()"));

		game.controller.pause().resume();
		assertTrue(log("Vungle").endsWith("onPause, onResume, "));
	}
}
