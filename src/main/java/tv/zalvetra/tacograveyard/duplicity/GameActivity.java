package tv.zalvetra.tacograveyard.duplicity;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import tv.zalvetra.console.api.OuyaController;

/**
 * The game screen: a GameRenderer on the 36 × 11 board, fed the controllers' keys.
 */
public class GameActivity extends Activity {

	private GLSurfaceView view;
	private GameRenderer renderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);
		SFX.init(this);
		GameRenderer.context = this;
		OuyaController.init(this);

		renderer = new GameRenderer();
		// Each Tetragon hands itself to the renderer, which puts it in the grid on its first frame.
		// They are one-based and laid out as GameRenderer.reset lays them.
		int handicap = Options.getInstance().getHandicap().getHandicapValue();
		for (int x = 1; x <= GameRenderer.GRID_WIDTH; ++x) {
			for (int y = 1; y <= GameRenderer.GRID_HEIGHT; ++y) {
				new Tetragon(x - 1 < 18 + handicap ? -1 : 1, x, y);
			}
		}

		view = findViewById(R.id.game_view);
		view.setRenderer(renderer);
	}

	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		OuyaController.onKeyDown(keyCode, event);
		return renderer.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		OuyaController.onKeyUp(keyCode, event);
		return renderer.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		renderer.onGenericMotionEvent(event);
		return true;
	}
}
