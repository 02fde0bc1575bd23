package tv.zalvetra.tacograveyard.duplicity;

import android.graphics.Color;

import javax.microedition.khronos.opengles.GL10;

/**
 * The backdrop behind the cells, one colour over the whole board. A flash brightens it and each
 * update lets it fade back to its base colour.
 */
public class Wall extends RenderObject {

	private static final int BASE_COLOR = Color.rgb(30, 30, 38);
	private int glow = 0;

	public Wall(float x, float y) {
		super(15f);
		translation.x = x;
		translation.y = y;
	}

	@Override
	protected void initModel() {
		float halfWidth = GameRenderer.BOARD_WIDTH2 / 2;
		float halfHeight = GameRenderer.BOARD_HEIGHT / 2;
		makeRectangles(-halfWidth, -halfHeight, halfWidth, halfHeight);
	}

	// a piece locks
	public void flash() {
		glow = Math.max(glow, 30);
	}

	// a column clears
	public void bigFlash() {
		glow = Math.max(glow, 70);
	}

	// a combo
	public void biggestFlash() {
		glow = Math.max(glow, 120);
	}

	@Override
	protected void update() {
		glow = Math.max(0, glow - 1);
	}

	@Override
	protected void doRender(GL10 gl) {
		setColor(gl, Color.rgb(Color.red(BASE_COLOR) + glow, Color.green(BASE_COLOR) + glow, Color.blue(BASE_COLOR) + glow));
		super.doRender(gl);
	}
}
