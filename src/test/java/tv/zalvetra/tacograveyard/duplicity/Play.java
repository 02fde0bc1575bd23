package tv.zalvetra.tacograveyard.duplicity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: starts screens as the launcher does, stands in for GL, presses controller keys
 * and reads the board.
 */
final class Play {

	/** The GL10 stand-in: no GL thread runs under Robolectric. It keeps the colour of each draw and names each texture. */
	final List<Integer> drawn = new ArrayList<Integer>();
	final List<String> calls = new ArrayList<String>();
	private int color;
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				calls.add(method.getName());
				if (method.getName().equals("glColor4f")) {
					color = Color.argb(Math.round((Float) args[3] * 255), Math.round((Float) args[0] * 255),
							Math.round((Float) args[1] * 255), Math.round((Float) args[2] * 255));
				} else if (method.getName().equals("glDrawElements")) {
					drawn.add(color);
				} else if (method.getName().equals("glGenTextures")) {
					((int[]) args[1])[(Integer) args[2]] = calls.size();
				}
				return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
			});

	final GameActivity activity;
	final GameRenderer renderer;

	/** Clicks a launcher button that opens a game, and opens the screen it asked for. */
	Play(int launcherButton) {
		activity = Robolectric.buildActivity(GameActivity.class, startedBy(launcherButton)).setup().get();
		renderer = GameRenderer.s_instance;
		renderer.manualUpdate = true;
		renderer.onSurfaceCreated(gl, null);
		frame();
	}

	static Intent startedBy(int launcherButton) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(launcherButton).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Draws one frame and answers the colour of each thing drawn, in order. */
	List<Integer> frame() {
		drawn.clear();
		renderer.onDrawFrame(gl);
		return new ArrayList<Integer>(drawn);
	}

	void key(int action, int device, int code) {
		KeyEvent e = new KeyEvent(0, 0, action, code, 0, 0, device, 0);
		if (action == KeyEvent.ACTION_DOWN) {
			activity.onKeyDown(code, e);
		} else {
			activity.onKeyUp(code, e);
		}
	}

	void press(int device, int code) {
		key(KeyEvent.ACTION_DOWN, device, code);
		key(KeyEvent.ACTION_UP, device, code);
	}

	/** Whether column x holds a locked cell of the team's. */
	boolean hasLocked(int team, int x) {
		for (int y = 0; y < GameRenderer.GRID_HEIGHT; ++y) {
			Tetragon t = renderer.atPosition(x, y);
			if (t.teamId == team && !t.falling) {
				return true;
			}
		}
		return false;
	}

	/** The cells of the team's falling pieces, zero-based. */
	List<Point> falling(int team) {
		List<Point> cells = new ArrayList<Point>();
		for (int x = 0; x < GameRenderer.GRID_WIDTH; ++x) {
			for (int y = 0; y < GameRenderer.GRID_HEIGHT; ++y) {
				Tetragon t = renderer.atPosition(x, y);
				if (t.falling && t.teamId == team) {
					cells.add(new Point(x, y));
				}
			}
		}
		return cells;
	}
}
