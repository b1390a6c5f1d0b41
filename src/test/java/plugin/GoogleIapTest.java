package plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import br.com.draderex.love.LuaGame;

import com.android.vending.billing.PlayBillingService;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleIapTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A game whose store lists products p1..p25, with billing started. */
	private LuaGame startBilling() throws Exception {
		StringBuilder products = new StringBuilder("[");
		for (int i = 1; i <= 25; i++) {
			// Each product's price in micros is i * 1000000 + 990000; for example, p2 gets
			// 2990000, matching its "$2.99".
			products.append(i > 1 ? "," : "").append("{\"productId\":\"p" + i + "\",\"type\":\"inapp\",\"title\":\"Coins " + i
					+ "\",\"description\":\"A bag\",\"price\":\"$" + i + ".99\",\"price_amount_micros\":" + (i * 1000000 + 990000)
					+ ",\"price_currency_code\":\"USD\"}");
		}
		try (FileWriter writer = new FileWriter(folder.newFile("products.json"))) {
			writer.write(products.append("]").toString());
		}
		try (FileWriter writer = new FileWriter(folder.newFile("config.lua"))) {
			writer.write("application = {license = {google = {key = 'PLACEHOLDER'}}}");
		}
		System.setProperty("store.products", new File(folder.getRoot(), "products.json").getPath());
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Billing"), new PlayBillingService());

		LuaGame game = new LuaGame();
		game.lua("package.path = '" + folder.getRoot() + "/?.lua' store = {}"
				+ " iap = require 'plugin.tpngoogleiap' iap.init(function(e) store[#store + 1] = e end)");
		game.until("true");
		return game;
	}

	@Test
	public void loadProductsAsksInBatchesAndListsWhatTheStoreHas() throws Exception {
		LuaGame game = startBilling();
		game.lua("ids = {} for i = 1, 26 do ids[i] = 'p' .. i end iap.loadProducts(ids, function(e) products = e.products end)");
		game.until("products ~= nil");
		assertEquals("25 p1 p25", game.eval("#products .. ' ' .. products[1].productIdentifier .. ' ' .. products[25].productIdentifier"));
		assertEquals("Coins 2|A bag|2.99|$2.99|2990000|USD", game.eval("(function(p) return table.concat({p.title, p.description,"
				+ " p.price, p.localizedPrice, p.priceAmountMicros, p.priceCurrencyCode}, '|') end)(products[2])"));
	}

	@Test
	public void theUnpaidStoreRefusesAPurchase() throws Exception {
		LuaGame game = startBilling();
		game.lua("iap.purchase('p1')");
		game.until("#store == 1");
		assertEquals("storeTransaction failed 101 An error has occurred during your purchase. Code: 101", game.eval("store[1].name .. ' '"
				+ " .. store[1].transaction.state .. ' ' .. store[1].transaction.errorType .. ' ' .. store[1].transaction.errorString"));
	}

	@Test
	public void restoreAndConsumeFindNothingOwned() throws Exception {
		LuaGame game = startBilling();
		game.lua("iap.restore() iap.consumePurchase('p1') iap.finishTransaction() iap.purchaseSubscription('p2')");
		game.until("#store > 0");
		game.until("true");
		assertEquals("1 failed", game.eval("#store .. ' ' .. store[1].transaction.state"));
	}
}
