/*
 * Banner operations a network provides for BannerWrapper to call from Lua.
 */
package br.com.draderex.tpnads;

import com.naef.jnlua.LuaState;

public interface TPNBannerNetwork {
	void showBanner(LuaState L);

	void hideBanner();

	void setAutorefresh(boolean autorefresh);
}
