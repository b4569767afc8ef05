/*
 * Callback receiving fetched item details, keyed by product id, on the main thread.
 */
package net.dalrovia.kunai.billing;

import java.util.HashMap;

import org.json.JSONObject;

public interface OnIABItemsReceived {
    void itemsReceived(HashMap<String, JSONObject> items);
}
