/*
 * Drives the main and advanced settings screens through Robolectric with clicks and lifecycle
 * steps, then checks the stored AppConfig, the started intents, the toasts and the LocalHost rows.
 * Before each test the database handle is set to null and the billing bind action is made
 * unbindable. The shadowed input method manager records whether the keyboard picker was asked for.
 */
package net.dalrovia.kunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import net.dalrovia.db.DalroviaDB;
import net.dalrovia.db.support.InternalDalroviaDBAccess;
import net.dalrovia.kunai.models.AppConfig;
import net.dalrovia.kunai.models.LocalHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

/** The two screens, started as the system starts them; the device has no billing service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PickerShadow.class)
public class AppTest {

	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		/**
		 * Static because Robolectric builds the shadow itself, so the test can only read the flag
		 * through the class.
		 */
		static boolean pickerShown;

		@Implementation
		protected void showInputMethodPicker() {
			pickerShown = true;
		}
	}

	@Before
	public void noDatabaseNoBilling() {
		InternalDalroviaDBAccess.setDb(null);
		// With this action unbindable, binding the billing service fails, so neither screen gets a
		// billing connection.
		shadowOf(RuntimeEnvironment.getApplication())
				.declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
	}

	@Test
	public void mainScreenShowsAndSavesTheRoom() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		EditText room = a.findViewById(R.id.txtRoom);
		// The field shows the stored room, which is five characters long.
		assertEquals(5, room.getText().length());
		assertEquals(AppConfig.getAppConfig().room, room.getText().toString());

		room.setText("My Room!");
		a.findViewById(R.id.btnSave).performClick();
		// Saving rewrites the entered text before storing it: "My Room!" comes back as "My-Room"
		// in both the field and AppConfig, and a success toast follows.
		assertEquals("My-Room", room.getText().toString());
		assertEquals("My-Room", AppConfig.getAppConfig().room);
		assertEquals(a.getString(R.string.successfulySaved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainScreenOpensPickerSettingsAndAdvancedSettings() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		a.findViewById(R.id.btnChooseKeyboard).performClick();
		assertTrue(PickerShadow.pickerShown);

		a.findViewById(R.id.btnSettings).performClick();
		// This button starts the input method settings screen for a result, so it is read with
		// getNextStartedActivityForResult.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
				shadowOf(a).getNextStartedActivityForResult().intent.getAction());

		a.findViewById(R.id.btnAppSettings).performClick();
		assertEquals(AdvancedSettingsActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The options menu is built by hand into a RoboMenu so that its advanced settings item can
		// be selected; it must open the same activity as the button.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.menu_advanced_settings));
		assertEquals(AdvancedSettingsActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void advancedSettingsShowsStoresAndResetsTheHost() {
		ActivityController<AdvancedSettingsActivity> c = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup();
		AdvancedSettingsActivity a = c.get();
		EditText host = (EditText) a.findViewById(R.id.txtHost);
		EditText port = (EditText) a.findViewById(R.id.txtPort);
		assertEquals(AppConfig.HOST, host.getText().toString());
		// A fresh screen shows AppConfig.HOST and port 443.
		assertEquals("443", port.getText().toString());

		host.setText("http://127.0.0.1");
		port.setText("3000");
		c.pause();
		assertEquals("http://127.0.0.1:3000", AppConfig.getAppConfig().getHost());

		c.resume();
		// The default host button puts AppConfig.HOST with port 443 into the config, while the
		// host field shows the address without a port.
		a.findViewById(R.id.btnDefaultHost).performClick();
		assertEquals("https://sio.kunai.dalrovia.net:443", AppConfig.getAppConfig().getHost());
		assertEquals("https://sio.kunai.dalrovia.net", host.getText().toString());

		// Home finishes the screen, and a later pause with an empty port field still leaves the
		// stored address at port 443.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		port.setText("");
		c.pause();
		assertEquals("https://sio.kunai.dalrovia.net:443", AppConfig.getAppConfig().getHost());
	}

	@Test
	public void advancedSettingsSavesLoadsAndDeletesHosts() {
		AdvancedSettingsActivity a = Robolectric.setupActivity(AdvancedSettingsActivity.class);
		saveHost(a, "http://one", "81", "first");
		saveHost(a, "http://two", "82", "second");
		List<LocalHost> stored = DalroviaDB.findAll(LocalHost.class);
		assertEquals(2, stored.size());
		// Both saves land in LocalHost, and findAll lists the later one first, the same order
		// OrmTest sees for an unordered findAll.
		assertEquals("second", stored.get(0).name);
		assertEquals("http://two:82", stored.get(0).host + ":" + stored.get(0).port);

		a.findViewById(R.id.btnLoadHost).performClick();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(2, list.getAdapter().getCount());
		// The load dialog lists the hosts in that same order, so position 1 is "first", which
		// becomes the current host together with its port.
		list.performItemClick(null, 1, 0);
		assertEquals("http://one:81", AppConfig.getAppConfig().getHost());
		assertEquals("http://one", ((EditText) a.findViewById(R.id.txtHost)).getText().toString());

		// Row 0 is "second"; its delete button removes that host from both the dialog's adapter
		// and the table.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnDeleteHost).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("first", DalroviaDB.findAll(LocalHost.class).get(0).name);
		assertEquals(1, DalroviaDB.findAll(LocalHost.class).size());
		saveHost(a, "http://three", "", "third");
		// After a save with an empty port field, the first host listed still has port 81.
		assertEquals(81, DalroviaDB.findAll(LocalHost.class).get(0).port);
	}

	private void saveHost(AdvancedSettingsActivity a, String host, String port, String alias) {
		((EditText) a.findViewById(R.id.txtHost)).setText(host);
		((EditText) a.findViewById(R.id.txtPort)).setText(port);
		a.findViewById(R.id.btnSaveHost).performClick();
		// The save button opens a dialog that asks for an alias, and that dialog is the latest
		// one.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txtHostAlias)).setText(alias);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the positive click posted before the caller reads
		// the table.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
