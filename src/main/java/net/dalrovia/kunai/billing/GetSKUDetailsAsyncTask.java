/*
 * Fetches SKU details from the billing service off the main thread and delivers them to a callback
 * on the main thread. doInBackground wraps the requested ids in an ITEM_ID_LIST bundle and calls
 * getSkuDetails. onPostExecute checks the response code and parses each DETAILS_LIST string into
 * JSON, keyed by productId. The callback is never called on failure.
 */
package net.dalrovia.kunai.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSKUDetailsAsyncTask extends AsyncTask<String, Void, Bundle> {
    private IInAppBillingService billingService;
    private Context ctx;
    private OnIABItemsReceived callback;

    public GetSKUDetailsAsyncTask(Context _ctx, IInAppBillingService service, OnIABItemsReceived onIABItemsReceived) {
        billingService = service;
        ctx = _ctx;
        callback = onIABItemsReceived;
    }

    @Override
    protected Bundle doInBackground(String ... skus) {
        Bundle querySkus = null;
        ArrayList<String> skuList = new ArrayList<String> ();
        // The bundle key takes an ArrayList, so the varargs array is copied into one.
        for (int i = 0; i < skus.length; i++) {
            skuList.add(skus[i]);
        }

        querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = null;
        try {
            skuDetails = billingService.getSkuDetails(3,
                    ctx.getPackageName(), "inapp", querySkus);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Stays null after a RemoteException, which onPostExecute treats as a failed query.
        return skuDetails;
    }

    @Override
    protected void onPostExecute(Bundle skuDetails) {
        super.onPostExecute(skuDetails);
        // The query failed in the background
        if (skuDetails == null) {
            return;
        }
        int response = skuDetails.getInt("RESPONSE_CODE");
        JSONObject jObject;
        // Any nonzero response code skips the callback silently.
        if (response == 0) {

            // A JSONException on any single entry skips the callback for the whole batch, so
            // partial results are never delivered.
            try {

                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                HashMap<String, JSONObject> items = new HashMap<String, JSONObject>();

                for (String thisResponse : responseList) {
                    jObject = new JSONObject(thisResponse);
                    // If two entries share a productId, the later one wins.
                    items.put(jObject.getString("productId"), jObject);
                }

                callback.itemsReceived(items);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
