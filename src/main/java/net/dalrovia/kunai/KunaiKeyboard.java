/*
 * Acts as an input method that types text coming from a socket.io server into the focused field.
 * When its input view starts fresh, it connects to the host in AppConfig and joins the room named
 * by config.room. It then commits received characters or text, or sends Enter and Delete key
 * events. Connection progress is shown in txtStatus through a main-thread Handler. The socket is
 * disconnected when the input view finishes and reconnected by the retry button, and an ad banner
 * is shown unless adState is 333.
 */
package net.dalrovia.kunai;

import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import net.dalrovia.db.DalroviaDB;
import net.dalrovia.kunai.config.Config;
import net.dalrovia.kunai.models.AppConfig;
import net.dalrovia.kunai.support.FindViewsByAnnotations;
import net.dalrovia.kunai.support.InitWithId;
import net.dalrovia.kunai.support.SocketEvents;

import org.json.JSONException;
import org.json.JSONObject;

public class KunaiKeyboard extends InputMethodService implements View.OnClickListener{

	static final String LOG_TAG = "dalrovia.kunai.log";
	
	
	/**
	 * Bound to the main looper in onCreate; updateStatus posts every status change through it.
	 */
	private Handler uiThreadHandler;
	
	/**
	 * Replaced by each initSocket call; null until the first input view starts.
	 */
	private Socket socket;
	
	@InitWithId(R.id.txtRoom) private TextView txtRoom;
	@InitWithId(R.id.txtStatus) private TextView txtStatus;
	@InitWithId(R.id.btnRetry) private ImageButton btnRetry;
	
	private AppConfig config;
	
	private AdView adView;
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.uiThreadHandler = new Handler(getMainLooper());
		DalroviaDB.init(this, Config.DATABASE_DESCRIPTION);
		this.config = AppConfig.getAppConfig();
		
	}
	
	private void initAdMob(){
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	

	/**
	 * msgId is a string resource id; posting keeps the TextView update on the main thread whatever
	 * thread the socket listener runs on.
	 */
	private void updateStatus(final int msgId){
		uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				txtStatus.setText(msgId);
			}
		});
	}
	
	private void initSocket(){
		
		updateStatus(R.string.connecting);
		
		// A connected earlier socket is closed before a new one is created, so it stops delivering
		// events.
		if(socket != null && socket.connected()){
			socket.disconnect();
		}
		
		Log.v(LOG_TAG, "connecting to " + config.getHost());
		
		try {
			// A host that is not a valid URI shows error_url, and no new socket is connected.
			socket = IO.socket(config.getHost());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			updateStatus(R.string.error_url);
			return;
		}
		
		socket
		.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// On connect the room join is sent with r as the room name and t set to "d".
				JSONObject data = new JSONObject();
				try {
					data.put("r", config.room);
					data.put("t", "d");
					socket.emit("joinRoom", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
		}).on(SocketEvents.SUCCESSFULY_JOINED, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				updateStatus(R.string.waitingForSecond);
			}
		}).on(SocketEvents.ROOM_UPDATE, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				
				int length = args.length;
				
				try{
					if(length > 0){
						// The first argument is read as an int: 2 shows ready, any other value
						// such as 1 shows waitingForSecond; a non-Integer value throws and is only
						// logged.
						if((int)args[0] == 2){
							updateStatus(R.string.ready);
						}else{
							updateStatus(R.string.waitingForSecond);
						}
						Log.v(LOG_TAG, "room update"+args[0]);
					}
				}catch(Exception e){
					e.printStackTrace();
					Log.v(LOG_TAG, "room update error"+args[0]);
				}
			}
		}).on(SocketEvents.RECEIVE_BACKSPACE, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				triggerBackspace();
			}
		}).on(SocketEvents.RECEIVE_ENTER_KEY, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				triggerEnter();
			}
		}).on(SocketEvents.RECEIVE_SINLGE_CHAR, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if(args.length > 0){
					try{
						// Committing with cursor position 1 places the cursor after the text; a
						// non-String argument or a missing input connection throws and is only
						// logged.
						String txt = (String) args[0];
						getCurrentInputConnection().commitText(txt, 1);	
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}).on(SocketEvents.RECEIVE_FULL_TEXT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if(args.length > 0){
					try{
						// Handled like a single character, with the whole string committed at
						// once.
						String txt = (String) args[0];
						getCurrentInputConnection().commitText(txt, 1);	
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}).on(SocketEvents.LOGIC_ERROR, new Emitter.Listener() {
			@Override
			public void call(Object...args){
				updateStatus(R.string.errorRoomInUse);
			}
		})
		.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				Log.v(LOG_TAG, "DISCONNECTED"+args);
				updateStatus(R.string.disconnected);
			}
		})
		.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				Log.v(LOG_TAG, "CONNECT ERROR"+args);
				updateStatus(R.string.disconnected);
			}
		});
		socket.connect();

	}
	
	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		// A restart on the same editor keeps the current socket; only a fresh start reconnects.
		if(!restarting){
			initSocket();
		}
	}
	
	@Override
	public void onFinishInputView(boolean finishingInput) {
		
		// Hiding the keyboard drops the connection; it is rebuilt on the next fresh
		// onStartInputView.
		if(socket != null){
			try{
				socket.disconnect();
			}catch(NullPointerException e){}
		}
		
		
	}

	@Override
	public View onCreateInputView() {
		View v = View.inflate(this, R.layout.keyboard_view, null);
		// Annotated fields are filled from the new view here, before btnRetry and txtRoom are used
		// below.
		FindViewsByAnnotations.init(this, v);
		adView = (AdView) v.findViewById(R.id.ad);
		btnRetry.setOnClickListener(this);
		
		txtRoom.setText(getResources().getString(R.string.roomWithVal, config.room));
		
		// adState 333 means ads have been removed
		if(config.adState != 333 ){
			initAdMob();
		}else{
			adView.setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public void onClick(View v) {
		// The retry button starts a new connection, closing any existing socket first.
		if(socket != null){
			try{
				socket.disconnect();
			}catch(NullPointerException e){}
		}
		
		initSocket();
	}
	
	
	
	private void triggerEnter(){
		// sendDownUpKeyEvents delivers a key down and key up pair: Enter here, and Delete for a
		// backspace below.
		sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
	}
	
	private void triggerBackspace(){
		sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
	}

}
