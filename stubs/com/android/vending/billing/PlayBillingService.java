// Stand-in for Google Play's billing service, which anjlab's BillingProcessor binds to. It answers as
// the store does for an unpaid user: billing is supported, the products come from the JSON array of
// sku details in the file named by the system property "store.products" (at most 20 ids a call), every
// buy intent is cancelled by the user, nothing is owned and nothing can be consumed. The host (the
// runner, or a test) registers it for the bind intent.
package com.android.vending.billing;

import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int DEVELOPER_ERROR = 5;
	private static final int ERROR = 6;
	private static final int ITEM_NOT_OWNED = 8;

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return OK;
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return OK;
	}

	@Override
	public int stub(int apiVersion, String packageName, String type) {
		return OK;
	}

	/**
	 * The type argument is ignored, so every listed product answers both inapp and subs queries;
	 * the Play service answers each type from its own products.
	 */
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		List<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids == null || ids.size() > 20) {
			return response(DEVELOPER_ERROR);
		}
		ArrayList<String> details = new ArrayList<String>();
		try {
			JSONArray products = new JSONArray(new String(Files.readAllBytes(new File(System.getProperty("store.products", "")).toPath()), "UTF-8"));
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				if (ids.contains(product.getString("productId"))) {
					details.add(product.toString());
				}
			}
		} catch (Exception e) {
			return response(ERROR);
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		return getPurchases(apiVersion, packageName, type, continuationToken);
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return ITEM_NOT_OWNED;
	}
}
