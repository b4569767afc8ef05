package net.dalrovia.kunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.dalrovia.db.DalroviaDB;
import net.dalrovia.db.support.InternalDalroviaDBAccess;
import net.dalrovia.kunai.config.Config;
import net.dalrovia.kunai.models.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keyboard against the relay stand-in on 127.0.0.1; a plain Socket.IO client is the sending party. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	private static Process relay;
	private static int port;
	/**
	 * Holds every socket that join opens, so that leave can disconnect them all.
	 */
	private final List<Socket> parties = new ArrayList<Socket>();
	private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
	private KunaiKeyboard keyboard;
	private View view;

	@BeforeClass
	public static void startRelay() throws Exception {
		relay = new ProcessBuilder("node", "stubs/relay/server.js").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine();
		// The first output line must read "listening on <port>", so "listening on 41234" gives
		// 41234; any other first line, merged error output included, makes the parse throw.
		port = Integer.parseInt(line.substring("listening on ".length()));
	}

	@AfterClass
	public static void stopRelay() {
		relay.destroy();
	}

	@Before
	public void pointAtRelay() {
		InternalDalroviaDBAccess.setDb(null);
		DalroviaDB.init(RuntimeEnvironment.getApplication(), Config.DATABASE_DESCRIPTION);
		setConfig("http://127.0.0.1", 0);
	}

	@After
	public void leave() {
		for (Socket s : parties) {
			s.disconnect();
		}
		if (keyboard != null) {
			// Finishing the input view disconnects the keyboard, as keyboardJoinsWaitsAndIsReady
			// checks, so no connection carries over into the next test.
			keyboard.onFinishInputView(true);
		}
	}

	private void setConfig(String host, int adState) {
		AppConfig config = AppConfig.getAppConfig();
		config.host = host;
		// The port is always the relay's; only the host and adState differ between calls.
		config.port = port;
		config.adState = adState;
		config.save();
	}

	private void startKeyboard() {
		keyboard = Robolectric.buildService(KunaiKeyboard.class).create().get();
		view = keyboard.onCreateInputView();
		((TextView) view.findViewById(R.id.txtStatus)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			// Each change of the status text is appended in order, so statuses.get(0) is the first
			// status shown since the last clear.
			public void afterTextChanged(Editable s) {
				statuses.add(s.toString());
			}
		});
	}

	private Socket join(String type) throws Exception {
		Socket s = IO.socket("http://127.0.0.1:" + port);
		// The payload names the stored room and a type: "s" lets the keyboard become ready, while
		// "d", joined before the keyboard, makes it report the room as in use.
		JSONObject data = new JSONObject().put("r", AppConfig.getAppConfig().room).put("t", type);
		s.on(Socket.EVENT_CONNECT, args -> s.emit("joinRoom", data));
		parties.add(s);
		s.connect();
		return s;
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles on each round, so that anything posted to the main looper from socket threads
			// can run before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out; statuses " + statuses);
			}
			Thread.sleep(20);
		}
	}

	private void waitForStatus(int id) throws InterruptedException {
		waitFor(() -> statuses.contains(keyboard.getString(id)));
	}

	@Test
	public void inputViewShowsRoomAdAndRetry() {
		startKeyboard();
		assertEquals(keyboard.getString(R.string.roomWithVal, AppConfig.getAppConfig().room),
				((TextView) view.findViewById(R.id.txtRoom)).getText().toString());
		AdView ad = (AdView) view.findViewById(R.id.ad);
		// With adState 0 the ad is visible and loading; after 333 is saved, a new input view hides
		// it.
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(ad.isLoading());
		assertTrue(view.findViewById(R.id.btnRetry).hasOnClickListeners());

		setConfig("http://127.0.0.1", 333);
		startKeyboard();
		assertEquals(View.GONE, view.findViewById(R.id.ad).getVisibility());
	}

	@Test
	public void keyboardJoinsWaitsAndIsReady() throws Exception {
		startKeyboard();
		keyboard.onStartInputView(new EditorInfo(), false);
		waitForStatus(R.string.waitingForSecond);
		// Connecting is the first status after input starts, and the wait for a second party comes
		// before any other party joins.
		assertEquals(keyboard.getString(R.string.connecting), statuses.get(0));
		join("s");
		waitForStatus(R.string.ready);

		keyboard.onFinishInputView(true);
		waitForStatus(R.string.disconnected);
		statuses.clear();
		// Because statuses was cleared, the retry must again begin with connecting before it
		// reaches ready.
		view.findViewById(R.id.btnRetry).performClick();
		waitForStatus(R.string.ready);
		assertEquals(keyboard.getString(R.string.connecting), statuses.get(0));
	}

	@Test
	public void keyboardShowsRoomInUseAndBadUrl() throws Exception {
		Socket other = join("d");
		// The other party must be connected before the keyboard starts; otherwise the keyboard
		// could join first.
		waitFor(other::connected);
		startKeyboard();
		keyboard.onStartInputView(new EditorInfo(), false);
		waitForStatus(R.string.errorRoomInUse);

		// A host that contains a space gives the bad URL status.
		setConfig("http://bad host", 0);
		startKeyboard();
		keyboard.onStartInputView(new EditorInfo(), false);
		waitForStatus(R.string.error_url);
	}

	@Test
	public void keyboardTypesWhatTheSecondPartySends() throws Exception {
		List<String> typed = Collections.synchronizedList(new ArrayList<String>());
		startKeyboard();
		((InputMethod) keyboard.onCreateInputMethodInterface()).startInput(new BaseInputConnection(view, true) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				return typed.add(text.toString());
			}

			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				return typed.add(event.getAction() + ":" + event.getKeyCode());
			}
		}, new EditorInfo());
		keyboard.onStartInputView(new EditorInfo(), false);
		Socket second = join("s");
		waitForStatus(R.string.ready);

		second.emit("receiveFullText", "Hello there");
		second.emit("receiveSingleChar", "!");
		second.emit("receiveEnterTrigger");
		second.emit("receiveBackTrigger");
		// Full text and single characters are committed as sent, while enter and back each arrive
		// as a key down (0) and then up (1) of KEYCODE_ENTER (66) and KEYCODE_DEL (67).
		List<String> expected = Arrays.asList("Hello there", "!", "0:66", "1:66", "0:67", "1:67");
		// Waiting on the count first lets the order be checked in a single comparison.
		waitFor(() -> typed.size() == expected.size());
		assertEquals(expected, typed);
	}
}
