/*
 * Keeps named textures in a map and a stack of texture unit numbers. loadTextures asks OpenGL ES
 * for the maximum texture size and unit count, so it must run where a GL context is current. It
 * pushes units 0 to n-1, leaving the highest unit on top; with 8 units the first pop would give 7.
 * It then decodes three drawables into clamp-to-edge textures stored under the names title, relax
 * and game. getTexture returns null for a name that was never stored, and removeTexture ignores
 * one.
 */
package cz.syvarex.bubblewrap;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Stack;

public class TextureLoader {

    private GlLimits limits;
    private HashMap<String, Texture> textures;
    private Stack<Integer> unitStack;

    public TextureLoader() {
        this.limits = new GlLimits();
        this.textures = new HashMap<>();
        this.unitStack = new Stack<>();
    }

    /**
     * Unload particular texture.
     */
    void removeTexture(String name) {
        if (!textures.containsKey(name)) return;
        textures.remove(name);
    }

    /**
     * Returns a loaded Texture from the manager, or null if
     * no Texture has been loaded under that name.
     *
     * @param name
     */
    Texture getTexture(String name) {
        if (!textures.containsKey(name)) return null;
        return textures.get(name);
    }

    void loadTextures(BubbleRenderer renderer, Context context) {
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, limits.textureSize, 0);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, limits.textureUnits, 0);

        for(int i = 0; i < limits.textureUnits[0]; i++) {
            unitStack.push(i);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Stores into the textures map of the renderer's textures field, using the options above
        // with dithering turned off.
        renderer.textures.textures.put("title", new Texture(BitmapFactory.decodeResource(context.getResources(), R.drawable.title, options) , GLES20.GL_CLAMP_TO_EDGE));
        renderer.textures.textures.put("relax", new Texture(BitmapFactory.decodeResource(context.getResources(), R.drawable.relax, options), GLES20.GL_CLAMP_TO_EDGE));
        renderer.textures.textures.put("game", new Texture(BitmapFactory.decodeResource(context.getResources(), R.drawable.game, options), GLES20.GL_CLAMP_TO_EDGE));

    }
}
