/*
 * Serves as the start screen. It shows the stored room name, saves an edited one in slugified form
 * to AppConfig, and opens the system input method picker, the input method settings, or
 * AdvancedSettingsActivity. The database is initialised before AppConfig is read. The room saved
 * here is the config.room value that the keyboard service joins.
 */
package net.dalrovia.kunai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.dalrovia.db.DalroviaDB;
import net.dalrovia.kunai.config.Config;
import net.dalrovia.kunai.models.AppConfig;
import net.dalrovia.kunai.support.FindViewsByAnnotations;
import net.dalrovia.kunai.support.InitWithId;

public class MainActivity extends Activity implements View.OnClickListener{
	
	@InitWithId(R.id.tvInfo) private TextView tvInfo;
	@InitWithId(R.id.txtRoom) private EditText txtRoom;
	@InitWithId(R.id.btnSettings) private Button btnSettings;
	@InitWithId(R.id.btnChooseKeyboard) private Button btnChooseKeyboard;
	@InitWithId(R.id.btnSave) private Button btnSave;
	@InitWithId(R.id.btnAppSettings) private Button btnAppSettings;
	
	private AppConfig config;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		FindViewsByAnnotations.init(this);
		DalroviaDB.init(this, Config.DATABASE_DESCRIPTION);
		config = AppConfig.getAppConfig();
		txtRoom.setText(config.room);
		btnAppSettings.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnSettings.setOnClickListener(this);
		btnChooseKeyboard.setOnClickListener(this);
		// Lets links in the info text be tapped.
		tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the advanced settings item opens a screen, yet every item is reported as handled.
		switch (item.getItemId()) {
		case R.id.menu_advanced_settings:
			Intent i = new Intent(getApplicationContext(), AdvancedSettingsActivity.class);
			startActivity(i);
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.btnSave:
				String rawRoom = txtRoom.getText().toString();
				// The slugified form is written back to the field so the user sees exactly what is
				// stored.
				String slug = AppConfig.slugify(rawRoom);
				txtRoom.setText(slug);	
				config.room = slug;
				config.save();
				Toast.makeText(this, getResources().getString(R.string.successfulySaved), Toast.LENGTH_LONG).show();
				break;
			case R.id.btnChooseKeyboard:
				InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// A null system service shows an error toast instead of the picker.
				if(mgr != null){
					mgr.showInputMethodPicker();
				}else{
					Toast.makeText(this, getResources().getString(R.string.errorCannotOpenChooser), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.btnSettings:
				// Opens the system input method settings, where the keyboard can be enabled.
				startActivityForResult(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS), 0);
				break;
			case R.id.btnAppSettings:
				Intent i = new Intent(getApplicationContext(), AdvancedSettingsActivity.class);
				startActivity(i);
				break;
		}
		
	}

}
