/*
 * Stand-in for the game console's controller API, which is outside code that can't be had here.
 * It keeps only what the game calls: a player number for each input device, in the order the
 * devices are first seen, and which buttons each one holds, fed by the game screen's key events.
 */
package tv.zalvetra.console.api;

import android.content.Context;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OuyaController {

	public static final int BUTTON_O = KeyEvent.KEYCODE_BUTTON_A;
	public static final int BUTTON_U = KeyEvent.KEYCODE_BUTTON_X;
	public static final int BUTTON_A = KeyEvent.KEYCODE_BUTTON_B;
	public static final int BUTTON_R1 = KeyEvent.KEYCODE_BUTTON_R1;
	public static final int BUTTON_DPAD_UP = KeyEvent.KEYCODE_DPAD_UP;
	public static final int BUTTON_DPAD_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int BUTTON_DPAD_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int BUTTON_DPAD_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

	private static final Map<Integer, OuyaController> byDevice = new HashMap<Integer, OuyaController>();
	private static final List<OuyaController> byPlayer = new ArrayList<OuyaController>();

	private final int playerNum;
	private final Set<Integer> held = new HashSet<Integer>();

	private OuyaController(int playerNum) {
		this.playerNum = playerNum;
	}

	/**
	 * Starts with no controllers seen, so the next device to press a key is player one.
	 */
	public static void init(Context context) {
		byDevice.clear();
		byPlayer.clear();
	}

	public static OuyaController getControllerByDeviceId(int deviceId) {
		OuyaController c = byDevice.get(deviceId);
		if (c == null) {
			c = new OuyaController(byPlayer.size());
			byDevice.put(deviceId, c);
			byPlayer.add(c);
		}
		return c;
	}

	public static OuyaController getControllerByPlayer(int playerNum) {
		return playerNum >= 0 && playerNum < byPlayer.size() ? byPlayer.get(playerNum) : null;
	}

	public static void onKeyDown(int keyCode, KeyEvent event) {
		getControllerByDeviceId(event.getDeviceId()).held.add(keyCode);
	}

	public static void onKeyUp(int keyCode, KeyEvent event) {
		getControllerByDeviceId(event.getDeviceId()).held.remove(keyCode);
	}

	public int getPlayerNum() {
		return playerNum;
	}

	public boolean getButton(int button) {
		return held.contains(button);
	}
}
