/*
 * Wraps the Google Play in-app billing service (API version 3) for one activity. The constructor
 * binds the service. On connection it runs any item fetch that was requested while unbound, then
 * calls the ready callback. fetchItems loads item details in the background and sets ready once
 * they arrive. Until then mergePurchases, isPurchased and buyItem do nothing or return false.
 * destroy unbinds the service.
 */
package net.dalrovia.kunai.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BillingManager {
    /**
     * Item type passed to every billing call; "inapp" selects one-time products rather than
     * subscriptions.
     */
    private final String TYPE = "inapp";
    private Activity ctx;
    private ServiceConnection billingServiceConn;
    private IInAppBillingService billingService;
    /**
     * Together with backupedRequestedItemIds, this records a fetch requested before the service
     * connected, so onServiceConnected can replay it.
     */
    private boolean markedToFetch;
    private String[] backupedRequestedItemIds;
    private SupportedAndBound readyCallback;
    /**
     * SKUs owned by the user, filled by mergePurchases; it stays null until that call succeeds.
     */
    private ArrayList<String> purchasedItems;
    /**
     * Maps each SKU to its details JSON. mergePurchases removes owned SKUs from it, so only
     * unowned items stay buyable.
     */
    private HashMap<String, JSONObject> availableItems;
    /**
     * Set only by the fetch callback; it gates the purchase-related methods.
     */
    private boolean ready;

    public BillingManager(final Activity _ctx, final SupportedAndBound _readyCallback){
        ctx = _ctx;
        markedToFetch = false;
        ready = false;
        readyCallback = _readyCallback;

        billingServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With the binder cleared, a later fetchItems queues its request instead of using
                // a dead connection.
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                billingService = IInAppBillingService.Stub.asInterface(service);
                // markedToFetch is never reset, so each reconnect replays the same queued fetch.
                if(markedToFetch){
                    fetchItems(backupedRequestedItemIds);
                }
                // Runs after the fetch task starts, not after items arrive, so ready can still be
                // false inside goOn.
                readyCallback.goOn();

            }
        };

        Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes it explicit, so only that app's
        // billing service can bind.
        billingServiceIntent.setPackage("com.android.vending");
        ctx.bindService(billingServiceIntent, billingServiceConn, Context.BIND_AUTO_CREATE);
    }

    public boolean isSupported(){
        // Only supported is returned. Response code 0 means OK, and anything else yields false.
        int response = 99;
        boolean supported = false;

        try {
            response = billingService.isBillingSupported(3, ctx.getPackageName(), TYPE);
            if(response == 0){
                supported = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return supported;
    }

    public void mergePurchases(){
        if(ready){
            try {
                // The null continuation token reads the first page of owned items only.
                Bundle response = billingService.getPurchases(3, ctx.getPackageName(), TYPE, null);

                int responseCode = response.getInt("RESPONSE_CODE");
                if (responseCode == 0) {
                    purchasedItems = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    for(String item: purchasedItems){
                        availableItems.remove(item);
                    }
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false before ready, and relies on mergePurchases having filled purchasedItems.
     */
    public boolean isPurchased(String sku){
        boolean purchased = false;
        if(ready){
            if(purchasedItems.contains(sku)){
                purchased = true;
            }
        }
        return purchased;
    }

    public void buyItem(String id){
        // Only SKUs present in the fetched details and not removed as owned can start a purchase.
        if(ready && availableItems.containsKey(id)){
            try {
                // The final argument is the developer payload string, which the service returns
                // with the purchase data.
                Bundle buyIntentBundle = billingService.getBuyIntent(3, ctx.getPackageName(), id, TYPE, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                try {
                    // The result arrives in the activity's onActivityResult under request code
                    // 1001.
                    ctx.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void fetchItems(String ... itemIds){
        // While unbound only the latest ids are kept; a second call overwrites the first.
        if(billingService == null){
            backupedRequestedItemIds = itemIds;
            markedToFetch = true;
        } else{
            GetSKUDetailsAsyncTask fetchTask = new GetSKUDetailsAsyncTask(ctx, billingService, new OnIABItemsReceived() {
                @Override
                public void itemsReceived(HashMap<String, JSONObject> items) {
                    // Replaces the whole map, and ready becomes true even when the map is empty.
                    availableItems = items;
                    ready = true;
                }
            });
            fetchTask.execute(itemIds);
        }
    }

    public void destroy() {
        // Unbinding happens only while the binder is set.
        if (billingService != null) {
            ctx.unbindService(billingServiceConn);
        }
    }
}
