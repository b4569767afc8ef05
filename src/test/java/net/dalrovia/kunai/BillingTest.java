/*
 * Binds UnpaidPlayStore, or a subclass that changes one answer, wherever the app binds the billing
 * action. Each test then checks the purchase button text, AppConfig.adState and whether a buy flow
 * was started. AsyncTasks run inline on the calling thread, and open idles the main looper, so the
 * binding and the billing answers have landed before a test looks.
 */
package net.dalrovia.kunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;

import net.dalrovia.db.DalroviaDB;
import net.dalrovia.db.support.InternalDalroviaDBAccess;
import net.dalrovia.kunai.config.Config;
import net.dalrovia.kunai.models.AppConfig;
import net.dalrovia.kunai.stubs.UnpaidPlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Remove ads, with the Play Store stand-in bound where the device would hand it over. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private Application app;

	@Before
	public void setUp() {
		InternalDalroviaDBAccess.setDb(null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
	}

	private AdvancedSettingsActivity open(UnpaidPlayStore store) {
		// The app's bind intent, matched by its action and package, is served by this store's
		// binder under the component name given here.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Billing"), store);
		AdvancedSettingsActivity a = Robolectric.setupActivity(AdvancedSettingsActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private String purchaseButton(Activity a) {
		return ((Button) a.findViewById(R.id.btnPurchaseRemoveADs)).getText().toString();
	}

	@Test
	public void unpaidClickStartsTheBuyFlow() {
		AdvancedSettingsActivity a = open(new UnpaidPlayStore(app));
		a.findViewById(R.id.btnPurchaseRemoveADs).performClick();
		// With nothing owned, a click starts the buy flow through an intent sender with request
		// code 1001 and leaves adState unchanged.
		assertEquals(1001, shadowOf(a).getLastIntentSenderRequest().requestCode);
		assertEquals(0, AppConfig.getAppConfig().adState);
	}

	@Test
	public void purchaseResultRemovesAdsOnlyForRemoveAds() {
		AdvancedSettingsActivity a = open(new UnpaidPlayStore(app));
		// Neither a different productId nor a payload that isn't JSON counts as a purchase: each
		// one shows the error toast and leaves adState at 0, for two toasts in all.
		for (String data : new String[] { "{\"productId\":\"other\"}", "not json" }) {
			a.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data));
			assertEquals("Error during purchase...", ShadowToast.getTextOfLatestToast());
			assertEquals(0, AppConfig.getAppConfig().adState);
		}
		assertEquals(2, ShadowToast.shownToastCount());

		a.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"remove_ads\"}"));
		// Only a remove_ads product sets adState to 333 and switches the button to the ads-removed
		// text.
		assertEquals(333, AppConfig.getAppConfig().adState);
		assertEquals(a.getString(R.string.iab_ads_removed), purchaseButton(a));
	}

	@Test
	public void alreadyPurchasedRemovesAdsWithoutBuyFlow() {
		AdvancedSettingsActivity a = open(new UnpaidPlayStore(app) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				// Starts from the unpaid answer and adds only remove_ads to the owned items.
				Bundle paid = super.getPurchases(apiVersion, packageName, type, token);
				paid.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("remove_ads")));
				return paid;
			}
		});
		a.findViewById(R.id.btnPurchaseRemoveADs).performClick();
		assertEquals(333, AppConfig.getAppConfig().adState);
		assertEquals(a.getString(R.string.iab_ads_removed), purchaseButton(a));
		// Owning remove_ads is enough, so no intent sender request was made.
		assertNull(shadowOf(a).getLastIntentSenderRequest());
	}

	@Test
	public void unsupportedBillingIsShown() {
		AdvancedSettingsActivity a = open(new UnpaidPlayStore(app) {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// A nonzero answer to the support check makes the button show the not-supported
				// text.
				return 3;
			}
		});
		assertEquals(a.getString(R.string.iab_not_supported), purchaseButton(a));
	}

	@Test
	public void removedAdsBindNoBilling() {
		DalroviaDB.init(app, Config.DATABASE_DESCRIPTION);
		AppConfig config = AppConfig.getAppConfig();
		config.adState = 333;
		// Because adState 333 is saved before the screen opens, the screen shows ads removed at
		// once and binds no service.
		config.save();
		AdvancedSettingsActivity a = open(new UnpaidPlayStore(app));
		assertEquals(a.getString(R.string.iab_ads_removed), purchaseButton(a));
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}
}
