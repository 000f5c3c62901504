/*
 * Draws one textured quad per call with OpenGL ES 2.0, using buffers, shader handles and matrices
 * owned by BubbleRenderer. resolveTexture has to run after type is set and before drawing, because
 * it fills the texture id that draw binds. Each draw binds the atlas if needed and sets a constant
 * color. It then points texture coordinates at the region for the type and builds the
 * model-view-projection matrix from position, offset, scale and rotation. Last, it draws six
 * vertices as two triangles. The renderer's model and MVP matrices are overwritten on every draw.
 */
package cz.syvarex.bubblewrap;

import android.opengl.GLES20;
import android.opengl.Matrix;

import util.StateMapper;

/**
 * Textured quad drawn with GLES20. StateMapper.stateIndex(type) picks both the texture atlas and the
 * UV region.
 */
public class Sprite {
	/**
	 * Chooses between two UV regions for state indices 29 to 33. draw reads it on every call, so
	 * flipping it switches frames without changing type.
	 */
	public boolean alternateFrame = false;
	/**
	 * Base position; draw adds offsetX and offsetY to it, so an offset shifts the sprite without
	 * moving its base.
	 */
	float posX = 0;
	float posY = 0;
	float offsetX = 0;
	float offsetY = 0;
	float amplitude = 0;
	/**
	 * RGBA values passed as a constant vertex attribute, so all six vertices of the quad share one
	 * color.
	 */
	float[] color = {1,1,1,1};
	/**
	 * When false, draw returns before touching any GL state.
	 */
	boolean enabled = true;
	/**
	 * Stays 0 until resolveTexture finds an atlas for this sprite's state index.
	 */
	private int textureId;
	boolean active = true;
	/**
	 * Selects the strip buffer for state indices 3 and 28, and must be a valid index into the
	 * renderer array for that index.
	 */
	int bufferIndex = 0;
	/**
	 * Scratch matrices reused on every draw, so drawing allocates nothing.
	 */
	private float[] rotationMatrix=new float[16];
	/**
	 * Raw type; both methods map it through StateMapper.stateIndex before choosing anything.
	 */
	int type;
	/**
	 * Scale factors applied in the model matrix; 1 leaves the quad at its vertex size.
	 */
	float scaleX = 1;
	float scaleY = 1;
	/**
	 * Degrees about the z axis, passed to Matrix.setRotateM.
	 */
	float rotation;
	float angle;
	boolean fadingIn = false;
	float height = 0;
	float width = 0;
	private final float[] modelMatrix = new float[16];
	float shrinkRate;
	boolean animating = true;
	boolean growing = false;

	/**
	 * Looks up one of three atlases by name from the renderer's texture loader. A state index with
	 * no case returns early and leaves textureId unchanged.
	 */
	void resolveTexture(BubbleRenderer renderer) {
		TextureLoader loader;
		String textureName;
		switch(StateMapper.stateIndex(type)) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
			loader = renderer.textures;
			textureName = "title";
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 12:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
			loader = renderer.textures;
			textureName = "game";
			break;
		case 11:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
			loader = renderer.textures;
			textureName = "relax";
			break;
		default: 
			return;
		}

		// getId is called on the result at once, so the name has to resolve to a texture.
		Texture anim = loader.getTexture(textureName);
		textureId = anim.getId();
	}
	
	public void draw(BubbleRenderer renderer){
		if(!enabled)
			return;

		// boundTextureId caches the last bound texture id, so runs of sprites sharing an atlas skip
		// glBindTexture. Any other code that binds textures has to keep this cache in step.
		if (textureId != renderer.boundTextureId) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			renderer.boundTextureId = textureId;
		}
		
		GLES20.glVertexAttrib4f(renderer.colorHandle, color[0], color[1], color[2], color[3]);
		
		// Each branch rewinds its buffer to position 0 first, because glVertexAttribPointer reads
		// from the buffer's current position, two floats per vertex. A state index with no case
		// leaves the texture-coordinate pointer as the previous draw set it.
		switch(StateMapper.stateIndex(type)){
		case 0:
			renderer.uvRegionH0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionH0);
			break;
		case 1:
			renderer.uvRegionD0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionD0);
			break;
		case 2:
			renderer.uvRegionF0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionF0);
			break;
		case 3:
			// Picks one bar strip from an array by bufferIndex, so one type can show several
			// strips.
			renderer.uvBarStrips[bufferIndex].position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvBarStrips[bufferIndex]);
			break;
		case 4:
			renderer.uvRegionG0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionG0);
			break;
		case 5:
			renderer.uvRegionE0Small.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionE0Small);
			break;
		case 6:
			renderer.uvRegionI.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionI);
			break;
		case 7:
			renderer.uvRegionJ.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionJ);
			break;
		case 8:
			renderer.uvRegionK.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionK);
			break;
		case 9:
			renderer.uvRegionL.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionL);
			break;
		case 10:
			renderer.uvRegionM.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionM);
			break;
		case 11:
			renderer.uvRegionC0Alt.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionC0Alt);
			break;
		case 12:
			renderer.uvRegionH.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionH);
			break;
		case 13:
			renderer.uvRegionN.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionN);
			break;
		case 14:
			renderer.uvRegionO.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionO);
			break;
		case 15:
			renderer.uvRegionP.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionP);
			break;
		case 16:
			renderer.uvRegionQ.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionQ);
			break;
		case 17:
			renderer.uvRegionR.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionR);
			break;
		case 18:
			renderer.uvRegionS.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionS);
			break;
		case 19:
			renderer.uvRegionT.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionT);
			break;
		case 20:
			renderer.uvRegionU.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionU);
			break;
		case 21:
			renderer.uvRegionV.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionV);
			break;
		case 22:
			renderer.uvRegionW.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionW);
			break;
		case 23:
			renderer.uvRegionX.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionX);
			break;
		case 24:
			renderer.uvRegionY.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionY);
			break;
		case 25:
			renderer.uvRegionZ.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionZ);
			break;
		case 26:
			renderer.uvRegionA0Alt.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionA0Alt);
			break;
		case 27:
			renderer.uvRegionB0Alt.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionB0Alt);
			break;
		case 28:
			// Digit strips are picked the same way by bufferIndex, so one type can show any strip
			// held in the array.
			renderer.uvDigitStrips[bufferIndex].position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvDigitStrips[bufferIndex]);
			break;
		case 29:
			// Two-frame state: a true alternateFrame shows the second region and false shows the
			// first, and indices 30 to 33 follow the same pattern.
			if(alternateFrame)
			{
				renderer.uvRegionR0.position(0);
				GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionR0);
			}
			else
			{
				renderer.uvRegionQ0.position(0);
				GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionQ0);
			}
			break;
		case 30:
			if(alternateFrame)
			{
				renderer.uvRegionT0.position(0);
				GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionT0);
			}
			else
			{
				renderer.uvRegionS0.position(0);
				GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionS0);
			}
			break;
		case 31:
			if(alternateFrame)
			{
				renderer.uvRegionV0.position(0);
				GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionV0);
			}
			else
			{
				renderer.uvRegionU0.position(0);
				GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionU0);
			}
			break;
		case 32:
			if(alternateFrame)
			{
				renderer.uvRegionX0.position(0);
				GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionX0);
			}
			else
			{
				renderer.uvRegionW0.position(0);
				GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionW0);
			}
			break;
		case 33:
			if(alternateFrame)
			{
				renderer.uvRegionZ0.position(0);
				GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionZ0);
			}
			else
			{
				renderer.uvRegionY0.position(0);
				GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionY0);
			}
			break;
		case 34:
			renderer.uvRegionJ0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionJ0);
			break;
		case 35:
			renderer.uvRegionK0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionK0);
			break;
		case 36:
			renderer.uvRegionL0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionL0);
			break;
		case 37:
			renderer.uvRegionO0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionO0);
			break;
		case 38:
			renderer.uvRegionP0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionP0);
			break;
		case 39:
			renderer.uvRegionN0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionN0);
			break;
		case 40:
			renderer.uvRegionM0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionM0);
			break;
		case 41:
			renderer.uvRegionA0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionA0);
			break;
		case 42:
			renderer.uvRegionD0Alt.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionD0Alt);
			break;
		case 43:
			renderer.uvRegionB0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionB0);
			break;
		case 44:
			renderer.uvRegionC0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionC0);
			break;
		case 45:
			renderer.uvRegionE0.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionE0);
			break;
		case 46:
			renderer.uvRegionG0Alt.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionG0Alt);
			break;
		case 47:
			renderer.uvRegionF0Alt.position(0);
			GLES20.glVertexAttribPointer(renderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, renderer.uvRegionF0Alt);
			break;
				
		}
		// Three floats per vertex from the renderer's quad buffer, which every sprite shares.
		GLES20.glVertexAttribPointer(BubbleRenderer.positionHandle, 3, GLES20.GL_FLOAT, false, 0, renderer.quadVertices);
		GLES20.glEnableVertexAttribArray(BubbleRenderer.positionHandle);
		// create the model matrix
		Matrix.setIdentityM(modelMatrix, 0);
		// The product is built as T·S and then multiplied by R, so a vertex is rotated first,
		// scaled next and translated last. Example: vertex (1,0), rotation 90, scaleX 2, scaleY 3,
		// posX 1, offsetX 0.5 and posY 0. Rotation gives (0,1), scaling gives (0,3) and
		// translation gives (1.5,3).
		Matrix.translateM(modelMatrix, 0, posX + offsetX, posY + offsetY, 0.0f);
		Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, 1.0f);
		Matrix.setRotateM(rotationMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
		// renderer.modelMatrix is scratch shared by all sprites and holds this sprite's full model
		// transform only until the next draw.
		Matrix.multiplyMM(renderer.modelMatrix, 0, modelMatrix, 0, rotationMatrix, 0);		
		
		// The sprite's own model matrix, done with, holds view·model, so no product writes over
		// one of its inputs.
		Matrix.multiplyMM(modelMatrix, 0, renderer.viewMatrix, 0, renderer.modelMatrix, 0);
		// The final product is projection·view·model, uploaded untransposed because
		// android.opengl.Matrix stores matrices column-major, as GL expects.
		Matrix.multiplyMM(renderer.mvpMatrix, 0, renderer.projectionMatrix, 0, modelMatrix, 0);		
		GLES20.glUniformMatrix4fv(renderer.mvpLocation, 1, false, renderer.mvpMatrix, 0);		
		// Draws six vertices as two triangles, starting at the first vertex of the bound arrays.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}
