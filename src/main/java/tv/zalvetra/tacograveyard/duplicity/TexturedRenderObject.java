/*
 * Draws a textured, alpha-blended square, used as the icon overlaid on board cells. Textures are
 * uploaded once per drawable resource id and kept in the static TEXTURE_CACHE, which
 * preloadTextures must create on the GL thread before any loadTexture call. At draw time,
 * updateTexture switches to the cached texture for the current textureResourceId, but only if that
 * id is already cached. All instances share the cache, so they reuse the same GL texture names.
 */
package tv.zalvetra.tacograveyard.duplicity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class TexturedRenderObject extends RenderObject
{
    private int[] textures = new int[1];
    public boolean visible = true;
    protected FloatBuffer textureBuffer;
    /**
     * The resource id the icon should show. activeTextureResourceId is the id whose texture is
     * currently held in textures.
     */
    Integer textureResourceId;
    Integer activeTextureResourceId;

    public static Integer ICON_BOMB = R.drawable.powerup_test;

    /**
     * Stays null until preloadTextures runs. Its arrays are shared with every instance that loads
     * the same id.
     */
    public static Map<Integer, int[]> TEXTURE_CACHE = null;
    public static boolean preloaded = false;
    
    public TexturedRenderObject(Integer texResourceId) {
        super(15f);
        this.textureResourceId = texResourceId;
    }
    
    public void loadTexture(GL10 gl, Context context)
    {
        // A cache hit reuses the existing texture name and only resets its filtering. A miss
        // decodes the bitmap, uploads it and caches the new name, so each resource id is uploaded
        // once.
        if (TEXTURE_CACHE.containsKey(this.textureResourceId)) {
            this.textures = TEXTURE_CACHE.get(this.textureResourceId);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        } else {
            // Load the texture
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), this.textureResourceId);


            this.textures = new int[1];
            gl.glGenTextures(1, this.textures, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[0]);


            // Create Nearest Filtered Texture
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            // Uses nearest sampling when the texture is shrunk and linear sampling when it is
            // enlarged.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

            // Clean up
            bitmap.recycle();

            // The bitmap has already been uploaded to GL by texImage2D, so recycling it above does
            // not affect the cached texture.
            TEXTURE_CACHE.put(this.textureResourceId, this.textures);
        }
        this.activeTextureResourceId = this.textureResourceId;
    }

    /**
     * Runs only once for the whole process. It also overwrites this instance's textureResourceId
     * with ICON_BOMB before loading that texture.
     */
    public void preloadTextures(GL10 gl, Context context) {
        if (!preloaded) {
            TEXTURE_CACHE = new HashMap<Integer, int[]>();

            this.textureResourceId = ICON_BOMB;
            this.loadTexture(gl, context);

            preloaded = true;
        }
    }

    public void updateTexture(GL10 gl) {

        // If the requested id is not in the cache, nothing changes and the previous texture keeps
        // being drawn.
        if (this.activeTextureResourceId != this.textureResourceId) {
            if (TEXTURE_CACHE.containsKey(this.textureResourceId)) {
                this.textures = TEXTURE_CACHE.get(this.textureResourceId);
                this.activeTextureResourceId = this.textureResourceId;
            }
        }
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

		
		// Maps each corner of the quad to the matching corner of the texture. Vertex 0 at (-1,-1)
		// gets (0,0) and vertex 2 at (1,1) gets (1,1).
		float _textureCoord[] = {		
				0,0,
				1,0,
				1,1,
				0,1			
		};
		
	     ByteBuffer tbb = ByteBuffer.allocateDirect(_textureCoord.length * 4);
	     tbb.order(ByteOrder.nativeOrder());

	     textureBuffer = tbb.asFloatBuffer();
	     textureBuffer.put(_textureCoord);
	     ((Buffer) textureBuffer).position(0);
	}

	@Override
	protected void doRender(GL10 gl) {
        // An invisible object draws nothing, so its texture is not refreshed until it becomes
        // visible.
        if (this.visible) {
            this.updateTexture(gl);
            gl.glPushMatrix();

            // Enable Texture Mapping
            gl.glEnable(GL10.GL_TEXTURE_2D);

            // Bind the Texture
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[0]);

            // Standard alpha blending lets the transparent parts of the icon show the cell
            // underneath.
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            // The object is drawn at depth 5 inside a pushed matrix, so its translation and
            // rotation do not affect later draws.
            gl.glTranslatef(this.translation.x, this.translation.y, 5.0f);
            gl.glRotatef(this.rotation, 0.0f, 0.0f, 1.0f);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

            // The index buffer's limit is its full capacity of 6 shorts, which draws both
            // triangles.
            gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.limit(), GL10.GL_UNSIGNED_SHORT, indexBuffer);

            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            // Disable Texture Mapping
            gl.glDisable(GL10.GL_TEXTURE_2D);
            // Texturing, blending and the texture-coordinate array are all switched off again, so
            // plain coloured quads drawn afterwards are unaffected.
            gl.glDisable(GL10.GL_BLEND);

            gl.glPopMatrix();
        }
	}
}
