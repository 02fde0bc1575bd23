/*
 * Draws one board cell as a 2×2 quad at a world position computed from its grid x and y. Each
 * render calls getMyColor, which picks a colour from the static COLOR_SCHEME, the team, the
 * falling flag and the row parity. It then applies gray, fade and flash effects before passing the
 * result to setColor and RenderObject's drawing. Game code changes the public flags between
 * frames, and update copies the icon fields onto the owned TexturedRenderObject.
 */
package tv.zalvetra.tacograveyard.duplicity;

import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class Tetragon extends RenderObject {

	/**
	 * Holds the last colour returned by getMyColor, which the fade effect uses as its starting
	 * point on the next call.
	 */
	public int myColor;
	public boolean falling;
	public boolean frozen;
    public boolean flash;
	public boolean freshlyLocked;
    public boolean fade;

	public int y;

	public int x;
	private static final int c_teamLeft		= -1;
	private static final int c_teamRight	= 1;
    public int teamId;
    public int nextTeamId;
    public static int COLOR_SCHEME = 0; // 0 = default, 1 and 2 = alternative themes
    private TexturedRenderObject icon;
    
    public boolean showIcon = false;
    public boolean grayed;
    public Integer iconId = TexturedRenderObject.ICON_BOMB;


	public Tetragon(int aTeamId, int x, int y) {
        super(15f);
        teamId = aTeamId;
        nextTeamId = aTeamId;
		this.x = x;
		this.y = y;
		
		// Cells sit 2 units apart, matching the quad's width of 2. For example, grid x 3 maps to
		// 3·2 − 1.5 = 4.5. The y axis is also shifted by a quarter of GameRenderer.BOARD_HEIGHT.
		translation.x = x * 2f - 1.5f;
		translation.y = y * 2f + (GameRenderer.BOARD_HEIGHT * 0.25f) - 1.5f;

		int color = Color.rgb(138, 191, 156);
		if (aTeamId == c_teamRight) {
			color = Color.rgb(242, 237, 167);
		}

		myColor = color;
        icon = new TexturedRenderObject(TexturedRenderObject.ICON_BOMB);
        icon.visible = false;
	}
	
	public void init(int aTeamId) {
		this.teamId = aTeamId;
	}

	@Override
	protected void initModel() {
		float size = 1f;
		
		short _indices[] = new short[6];
		_indices[0] = 0;
		_indices[1] = 1;
		_indices[2] = 2;
		_indices[3] = 0;
		_indices[4] = 3;
		_indices[5] = 2;

	     ByteBuffer vbb = ByteBuffer.allocateDirect(_indices.length * 3 * 4);
	     vbb.order(ByteOrder.nativeOrder());
	     vertexBuffer = vbb.asFloatBuffer();
	 					 					 					 
	     ByteBuffer ibb = ByteBuffer.allocateDirect(_indices.length * 2);
	     ibb.order(ByteOrder.nativeOrder());
	     indexBuffer = ibb.asShortBuffer();

		float _vertices[] = {
				// Vertices according to faces
				-size, -size, 0.0f, // vertex 0
				size, -size, 0.0f, // vertex 1
				size, size, 0.0f, // vertex 2
				-size, size, 0.0f, // vertex 3
		};	

	     vertexBuffer.put(_vertices);
	     indexBuffer.put(_indices);
		
	     ((Buffer) vertexBuffer).position(0);
	     ((Buffer) indexBuffer).position(0);

	}

	/**
	 * Returns the colour to draw this frame and stores it in myColor. It also has side effects: it
	 * clears flash and may clear fade, so every call moves those effects forward one step.
	 */
	public int getMyColor() {
		int color;
        if (COLOR_SCHEME == 1)
        {
            if (teamId == c_teamRight)
            {
                color = Color.rgb(224, 71, 135);
                if (falling)
                {
                    color = Color.rgb(204, 65, 123);
                }
                else if (y % 2 == 0)
                {
                    color = Color.rgb(212, 67, 128);
                }
            }
            else
            {
                color = Color.rgb(168, 37, 125);
                if (falling)
                {
                    color = Color.rgb(148, 33, 110);
                }
                else if (y % 2 == 0)
                {
                    color = Color.rgb(156, 34, 116);
                }
            }
        }
        else if (COLOR_SCHEME == 2)
        {
            if (teamId == c_teamRight)
            {
                color = Color.rgb(227, 205, 164);
                if (falling)
                {
                    color = Color.rgb(207, 187, 149);
                }
                else if (y % 2 == 0)
                {
                    color = Color.rgb(214, 193, 155);
                }
            }
            else
            {
                color = Color.rgb(199, 121, 102);
                if (falling)
                {
                    color = Color.rgb(179, 109, 91);
                }
                else if (y % 2 == 0)
                {
                    color = Color.rgb(186, 113, 95);
                }
            }
        }
        else
        {
            // Default Theme Colors
            if (teamId == c_teamRight)
            {
                color = Color.rgb(242, 237, 167);
                if (falling)
                {
                    color = Color.rgb(222, 217, 153);
                }
                else if (y % 2 == 0)
                {
                    color = Color.rgb(230, 225, 158);
                }
            }
            else
            {
                color = Color.rgb(138, 191, 156);
                if (falling)
                {
                    color = Color.rgb(123, 171, 140);
                }
                else if (y % 2 == 0)
                {
                    color = Color.rgb(129, 179, 146);
                }
            }
        }

		
		if (grayed) {
			// The gray value is the plain average of the three channels.
			int c = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
			color = Color.rgb(c,c,c);
		}

        if (fade) {
            int curRed = Color.red(myColor);
            int curGreen = Color.green(myColor);
            int curBlue = Color.blue(myColor);

            // Each channel moves a fifth of the way from last frame's colour toward the target,
            // truncated to an integer. For example, red going from 100 to 200 steps by 20, then by
            // 16. A channel snaps to the target once its step is under 2, which means a remaining
            // gap under 10.
            int deltaRed = (int)((Color.red(color) - curRed) / 5f);
            curRed += deltaRed;
            if (Math.abs(deltaRed) < 2) {
                curRed = Color.red(color);
            }

            int deltaGreen = (int)((Color.green(color) - curGreen) / 5f);
            curGreen += deltaGreen;
            if (Math.abs(deltaGreen) < 2) {
                curGreen = Color.green(color);
            }

            int deltaBlue = (int)((Color.blue(color) - curBlue) / 5f);
            curBlue += deltaBlue;
            if (Math.abs(deltaBlue) < 2) {
                curBlue = Color.blue(color);
            }

            color = Color.rgb(curRed,curGreen,curBlue);

            // Fading ends once the channel sum changes by less than 6 between calls, but never on
            // a frame that also flashes.
            if (!flash) {
                int curTotalChange = Color.red(myColor) + Color.green(myColor) + Color.blue(myColor);
                int newTotalChange = curRed + curGreen + curBlue;
                if (Math.abs(curTotalChange - newTotalChange) < 6) {
                    fade = false;
                }
            }
        }

        if (flash) {
            int curRed = Color.red(color);
            int curGreen = Color.green(color);
            int curBlue = Color.blue(color);

            // Brightens each channel by 30%, capped at 255. Because flash is then cleared and the
            // result is stored in myColor, the bright colour lasts one frame, and a running fade
            // starts back from it.
            curRed = (int) Math.min(255, curRed * 1.3);
            curGreen = (int) Math.min(255, curGreen * 1.3);
            curBlue = (int) Math.min(255, curBlue * 1.3);


            color = Color.rgb(curRed,curGreen,curBlue);
            flash = false;
        }
		
		myColor = color;
		return color;
	}


	@Override
	protected void update() {
		super.update();
		// This assigns the same translation object, so the icon follows any later change to this
		// cell's position.
		icon.translation = translation;
        icon.visible = showIcon;
        icon.textureResourceId = iconId;
	}

	@Override
	protected void doRender(GL10 gl) {
		int color = getMyColor();
		setColor(gl, color);
		super.doRender(gl);
	}
}
