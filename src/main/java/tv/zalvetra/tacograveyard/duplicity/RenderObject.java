package tv.zalvetra.tacograveyard.duplicity;

import android.graphics.Color;
import android.graphics.PointF;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Something GameRenderer draws: a model in vertexBuffer and indexBuffer, drawn at translation and
 * turned by rotation. Each new object hands itself to the current renderer, which takes it in on
 * its next frame.
 */
public abstract class RenderObject {

	public PointF translation = new PointF();
	public float rotation = 0.0f;
	protected FloatBuffer vertexBuffer;
	protected ShortBuffer indexBuffer;

	/**
	 * @param size not used for drawing: each model sets its own extent in initModel
	 */
	public RenderObject(float size) {
		initModel();
		if (GameRenderer.s_instance != null) {
			GameRenderer.s_instance.addRenderObject(this);
		}
	}

	/**
	 * Fills vertexBuffer and indexBuffer. Runs inside the constructor, before a subclass's own
	 * fields are set.
	 */
	protected abstract void initModel();

	protected void update() {
	}

	protected void doRender(GL10 gl) {
		gl.glPushMatrix();
		gl.glTranslatef(translation.x, translation.y, 0.0f);
		gl.glRotatef(rotation, 0.0f, 0.0f, 1.0f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.limit(), GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glPopMatrix();
	}

	protected void setColor(GL10 gl, int color) {
		gl.glColor4f(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
	}

	/**
	 * Builds a model of plain rectangles, one for each group of left, top, right and bottom.
	 */
	protected void makeRectangles(float... edges) {
		int count = edges.length / 4;
		ByteBuffer vbb = ByteBuffer.allocateDirect(count * 4 * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		ByteBuffer ibb = ByteBuffer.allocateDirect(count * 6 * 2);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		for (int i = 0; i < count; ++i) {
			float l = edges[i * 4], t = edges[i * 4 + 1], r = edges[i * 4 + 2], b = edges[i * 4 + 3];
			vertexBuffer.put(new float[] { l, t, 0.0f, r, t, 0.0f, r, b, 0.0f, l, b, 0.0f });
			short v = (short) (i * 4);
			indexBuffer.put(new short[] { v, (short) (v + 1), (short) (v + 2), v, (short) (v + 3), (short) (v + 2) });
		}
		((Buffer) vertexBuffer).position(0);
		((Buffer) indexBuffer).position(0);
	}
}
