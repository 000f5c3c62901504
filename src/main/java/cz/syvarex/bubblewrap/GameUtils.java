/*
 * Static helpers that keep no state between calls; loadNick opens and closes its own GameDatabase
 * on each read.
 */
package cz.syvarex.bubblewrap;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class GameUtils {
	
	public static void showToast(Context ctx, String message)
	{
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Converts 20 dp to pixels with rounding: at density 2.0 this is 20*2+0.5 = 40.5,
		// truncated to 40.
		int topPadding = (int)(20*scale+0.5f);
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout= inflater.inflate(R.layout.oem_toast, null);
		TextView textMessage = (TextView) layout.findViewById(R.id.toastText);
		textMessage.setText(message);		
		Toast toast = new Toast(ctx.getApplicationContext());		
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, topPadding);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Returns a compiled shader handle or throws. A failed compile is logged with the driver's
	 * info log, and its shader is deleted before the throw.
	 */
	static int compileShader(int type, String shaderCode) {
        int shaderHandle = GLES20.glCreateShader(type);

        if (shaderHandle != 0) {
            GLES20.glShaderSource(shaderHandle, shaderCode);
            GLES20.glCompileShader(shaderHandle);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0) {
                Log.e("ShaderHelper", "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderHandle));
                GLES20.glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }

        if (shaderHandle == 0) {
            throw new RuntimeException("Error creating shader.");
        }

        return shaderHandle;
    }

    static String loadNick(Context ctx) {
        String nick = "";
        GameDatabase gameDatabase = new GameDatabase(ctx);
        try{
            nick = gameDatabase.getValue("lastNick", "").toString();
        } finally {
            gameDatabase.close();
        }
        return nick;
    }

    static float randomRange(float min, float max) {
        // Uniform in [min, max): min 2, max 5 and a random 0.5 give 3.5.
        return (float) ((max - min)*Math.random()  + min);
    }

}
