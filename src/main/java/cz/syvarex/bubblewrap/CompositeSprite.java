/*
 * Draws its child sprites in list order and no quad of its own; get throws on an out-of-range
 * index.
 */
package cz.syvarex.bubblewrap;

import java.util.Vector;

public class CompositeSprite extends Sprite {
	Vector<Sprite> items;
	
	public CompositeSprite(){
		items = new Vector<Sprite>();
	}
	
	public void draw(BubbleRenderer renderer) {
		int childrenCount = items.size();
		for(int index = 0; index < childrenCount; index++){
			Sprite child = items.get(index);
			child.draw(renderer);
		}
	}
	
	Sprite get(int index){
		return items.get(index);
	}
}
