/*
 * Lets the user edit the server host and port stored in AppConfig, save them under an alias as
 * LocalHost rows, pick a saved row back from a list dialog, or reset to a built-in default, and
 * offers an in-app purchase that removes ads. Host and port changes reach config.save() either at
 * once through applyConfig or when the screen pauses. Billing is set up only while ads are not yet
 * removed. A confirmed purchase, found either on button press or in the purchase result, sets
 * adState to 333 and saves it.
 */
package net.dalrovia.kunai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.dalrovia.db.DalroviaDB;
import net.dalrovia.kunai.billing.BillingManager;
import net.dalrovia.kunai.billing.SupportedAndBound;
import net.dalrovia.kunai.config.Config;
import net.dalrovia.kunai.models.AppConfig;
import net.dalrovia.kunai.models.LocalHost;
import net.dalrovia.kunai.support.FindViewsByAnnotations;
import net.dalrovia.kunai.support.InitWithId;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedSettingsActivity extends ActionBarActivity implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

	@InitWithId(R.id.txtHost) private EditText txtHost;
	@InitWithId(R.id.txtPort) private EditText txtPort;
	@InitWithId(R.id.txtAdvances) private TextView tvInfo; 
	@InitWithId(R.id.btnPurchaseRemoveADs) private Button btnPurchase;
	@InitWithId(R.id.btnDefaultHost) private Button btnDefaultHost;
	@InitWithId(R.id.btnSaveHost) private Button btnSaveHost;
	@InitWithId(R.id.btnLoadHost) private Button btnLoadHost;
	
	/**
	 * Both dialogs are built on first use and reused afterwards; txtHostAlias belongs to the save
	 * dialog's view, so it is null until that dialog has been shown once.
	 */
	private AlertDialog saveDialog;
	private EditText txtHostAlias;
	private AlertDialog loadDialog;
	
	private BillingManager billingManager;
	/**
	 * Product id passed to the billing manager and compared with the productId of a returned
	 * purchase.
	 */
	private final String IAB_SKU = "remove_ads";
	private AppConfig config;
	
	/**
	 * Null until the load dialog is first built, so saving a host refreshes the list only after
	 * that.
	 */
	private HostConfigListAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_settings);
		// Runs after setContentView and before any annotated view field is read below.
		FindViewsByAnnotations.init(this);
		DalroviaDB.init(this, Config.DATABASE_DESCRIPTION);
		
		// The database is initialised first; the stored host and port are then copied into the
		// edit fields.
		config = AppConfig.getAppConfig();
		txtHost.setText(config.host);
		txtPort.setText(String.valueOf(config.port));
		
		
		btnSaveHost.setOnClickListener(this);
		btnLoadHost.setOnClickListener(this);
		btnDefaultHost.setOnClickListener(this);
		
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// adState 333 means ads have been removed
		if(config.adState != 333 ){
			// The purchase button gets this activity as its click listener only inside this
			// callback, and only when billing reports support.
			billingManager = new BillingManager(this, new SupportedAndBound() {
				@Override
				public void goOn() {
					if(billingManager.isSupported()){
						billingManager.fetchItems(IAB_SKU);
						btnPurchase.setOnClickListener(AdvancedSettingsActivity.this);
					}else{
						btnPurchase.setText(R.string.iab_not_supported);
					}
				}
			} );	
		}else{
			btnPurchase.setText(R.string.iab_ads_removed);
		}
	}
	
	/**
	 * ActionBar up-navigation
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item finishes the activity, returning to the previous screen.
		finish();
	    return true;
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.btnSaveHost:
				showSaveDialog();
				break;
			case R.id.btnLoadHost:
				showLoadDialog();
				break;
			case R.id.btnDefaultHost:
				applyConfig("https://sio.kunai.dalrovia.net", 443);
				break;
			case R.id.btnPurchaseRemoveADs:
				// Purchases are merged before the ownership check; an owned SKU is recorded
				// locally as adState 333, otherwise buyItem starts a purchase.
				billingManager.mergePurchases();
				if(billingManager.isPurchased(IAB_SKU)){
					
					config.adState = 333;
					config.save();
					btnPurchase.setText(R.string.iab_ads_removed);
					
				}else{
					billingManager.buyItem(IAB_SKU);	
				}
				break;
		}
		
	}
	
	private void showSaveDialog(){
		if(saveDialog == null){
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.saveHost);
			b.setNegativeButton(android.R.string.cancel, this);
			b.setPositiveButton(android.R.string.ok, this);
			View v = View.inflate(this, R.layout.dialog_save_host, null);
			txtHostAlias = (EditText) v.findViewById(R.id.txtHostAlias);
			b.setView(v);
			saveDialog = b.create();
		}
		
		saveDialog.show();
	}
	
	private void showLoadDialog(){
		if(loadDialog == null){
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.loadHost);
			b.setNegativeButton(android.R.string.cancel, this);
			adapter = new HostConfigListAdapter(this);
			b.setAdapter(adapter, this);
			loadDialog = b.create();
			// Replacing the list view's item listener sends row taps to onItemClick, which applies
			// the chosen host and dismisses the dialog.
			loadDialog.getListView().setOnItemClickListener(this);
		}
		loadDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the save dialog acts on a positive button; the load dialog has none, and its rows
		// are handled by onItemClick.
		if(which == AlertDialog.BUTTON_NEGATIVE){
			dialog.dismiss();
		}else{
			if(dialog.equals(saveDialog)){
				LocalHost host = new LocalHost();
				// The new entry takes the host and port currently typed in the main fields; only
				// the alias comes from the dialog.
				host.host = txtHost.getText().toString();
				host.port = enteredPort();
				host.name = txtHostAlias.getText().toString();
				host.save();
				if(adapter != null){
					adapter.refresh();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results with other request codes, without an Intent, or with any result code other than
		// RESULT_OK are ignored.
		if(requestCode == 1001 && data != null){
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if(resultCode == RESULT_OK){
				try {
					// The purchase extra is parsed as JSON; a different productId or unparsable
					// data shows an error toast instead of removing ads.
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					if(IAB_SKU.equals(sku)){
						config.adState = 333;
						config.save();
						btnPurchase.setText(R.string.iab_ads_removed);
					}else{
						Toast.makeText(this, "Error during purchase...", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(this, "Error during purchase...", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// position indexes the adapter's current list, which the dialog shows in the same order.
		LocalHost host = (LocalHost) adapter.getItem(position);
		applyConfig(host.host, host.port);
		loadDialog.dismiss();
	}
	
	private void applyConfig(String host, int port){
		// Saved immediately and echoed into the fields, so the next onPause writes the same values
		// back.
		config.host = host;
		config.port = port;
		config.save();
		txtHost.setText(config.host);
		txtPort.setText(""+config.port);
	}

	@Override
	protected void onPause() {
		// persist the entered host and port whenever the activity leaves the foreground
		config.host = txtHost.getText().toString();
		config.port = enteredPort();
		config.save();
		super.onPause();
	}
	
	// an empty or non-numeric port field keeps the stored port
	private int enteredPort(){
		try{
			// For example "8080" yields 8080, while "" or "80a" falls back to config.port.
			return Integer.parseInt(txtPort.getText().toString());
		}catch(NumberFormatException e){
			return config.port;
		}
	}

	@Override
	protected void onDestroy() {
		// Null when adState was already 333 at creation, because billing was never set up then.
		if(billingManager != null){
			billingManager.destroy();	
		}
		super.onDestroy();
	}
}
