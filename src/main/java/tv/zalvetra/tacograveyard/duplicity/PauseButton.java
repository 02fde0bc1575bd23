/*
 * Draws the pause sign as two white bars while visible is set, and nothing otherwise.
 */
package tv.zalvetra.tacograveyard.duplicity;

import android.graphics.Color;

import javax.microedition.khronos.opengles.GL10;

/**
 * The pause sign, two white bars, drawn only while visible.
 */
public class PauseButton extends RenderObject {

	public boolean visible = false;

	public PauseButton(float x, float y) {
		super(15f);
		translation.x = x;
		translation.y = y;
	}

	@Override
	protected void initModel() {
		// Two rectangles given as left, top, right, bottom: x from -2 to -0.75 and from 0.75 to 2,
		// both with y from -3 to 3.
		makeRectangles(-2.0f, -3.0f, -0.75f, 3.0f, 0.75f, -3.0f, 2.0f, 3.0f);
	}

	@Override
	protected void doRender(GL10 gl) {
		if (visible) {
			setColor(gl, Color.WHITE);
			super.doRender(gl);
		}
	}
}
