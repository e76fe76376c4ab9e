/*
 * Reads the currently bound framebuffer with glReadPixels and writes it as a PNG to the app's
 * external files directory. The overload taking a Size unpacks it and delegates.
 */
package com.fenriro.sdk.core.gl.draw.debug;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;

public class BnBGLDebugUtils {

  public static void frameBuffer2File(Context context, int txtWidth, int txtHeight, String name) {
    int[] b = new int[txtWidth * txtHeight];
    IntBuffer ib = IntBuffer.wrap(b);
    // Rows come back bottom-to-top and are copied unchanged, so the PNG's first row is the
    // framebuffer's bottom row.
    GLES20.glReadPixels(0, 0, txtWidth, txtHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
    Bitmap bitmap = Bitmap.createBitmap(txtWidth, txtHeight, Bitmap.Config.ARGB_8888);
    bitmap.copyPixelsFromBuffer(ib);
    File file = new File(context.getExternalFilesDir(null), name + ".png");
    try (
        FileOutputStream out = new FileOutputStream(file);
    ) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void frameBuffer2File(Context context, Size textureSize, String name) {
    frameBuffer2File(context, textureSize.getWidth(), textureSize.getHeight(), name);
  }
}
