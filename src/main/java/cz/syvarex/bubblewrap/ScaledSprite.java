/*
 * Places a sprite with its scale set to half its width and height, so width 4 gives scaleX 2, then
 * resolves its texture.
 */
package cz.syvarex.bubblewrap;

public class ScaledSprite extends Sprite {

	public ScaledSprite(BubbleRenderer renderer, int type, float x, float y, float width, float height) {
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		this.scaleX = width / 2f;
		this.scaleY = height / 2f;
		this.type = type;
		resolveTexture(renderer);		
	}
}
