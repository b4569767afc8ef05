/*
 * Answers the in-app billing interface as for a user who owns nothing, with fixed bundles built
 * from the arguments. Unlike the real service, isBillingSupported always answers 0 whatever the
 * version or type. The methods after getPurchases throw UnsupportedOperationException instead of
 * answering.
 */
package net.dalrovia.kunai.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Store's in-app billing service, which these machines lack; tests bind it
 * where the device would. It answers unpaid: billing is supported, every product asked for is
 * offered, no purchase is ever reported, and the buy flow it hands out never pays.
 */
public class UnpaidPlayStore extends IInAppBillingService.Stub {
	private final Context ctx;

	public UnpaidPlayStore(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			// Each requested id comes back as JSON with only productId and type, without the price
			// and title fields the real service includes.
			details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\"}");
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putStringArrayList("DETAILS_LIST", details);
		return response;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent flow = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putParcelable("BUY_INTENT", PendingIntent.getActivity(ctx, 0, flow, PendingIntent.FLAG_IMMUTABLE));
		return response;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		// Always an empty owned list; the purchase data and signature lists that the real service
		// also returns are left out.
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		return response;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int stub(int apiVersion, String packageName, String type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
			String type, String developerPayload) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
			String developerPayload, Bundle extraParams) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
			Bundle extraParams) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		throw new UnsupportedOperationException();
	}
}
