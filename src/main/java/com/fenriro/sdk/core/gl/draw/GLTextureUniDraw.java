/*
 * Dispatches a texture draw to one of four drawers, chosen by whether the texture is external
 * (isExt) and whether a mask id is positive. The constructor only prepares an identity matrix.
 * glInit creates the drawers and must run before draw or drawRect. release frees whichever drawers
 * exist, so it can also run before glInit.
 */
package com.fenriro.sdk.core.gl.draw;

import android.opengl.Matrix;

import com.fenriro.sdk.core.media.ReleasableObject;

import java.nio.FloatBuffer;

public class GLTextureUniDraw implements ReleasableObject {

  /**
   * Always passed as the texture matrix, and also used as the vertex matrix when draw receives
   * null.
   */
  private final float[] mIdentity = new float[16];

  private GLDrawTextureRGB mDrawTexture;
  private GLDrawTextureRGB mDrawTextureExt;
  private GLDrawTextureRGBA mDrawTextureAlpha;
  private GLDrawTextureRGBA mDrawTextureAlphaExt;

  public GLTextureUniDraw() {
    Matrix.setIdentityM(mIdentity, 0);
  }

  public void glInit() {
    mDrawTexture = new GLDrawTextureRGB(false);
    mDrawTextureExt = new GLDrawTextureRGB(true);
    mDrawTextureAlpha = new GLDrawTextureRGBA(false);
    mDrawTextureAlphaExt = new GLDrawTextureRGBA(true);
  }

  /**
   * A mask id of zero or below counts as no mask and selects the RGB drawer; a positive id selects
   * the RGBA drawer with that mask.
   */
  public void draw(boolean isExt, boolean swapV, int inputTextureId, int maskTextureId,
      float[] vertexMatrix) {
    if (vertexMatrix == null) {
      vertexMatrix = mIdentity;
    }
    if (isExt) {
      if (maskTextureId > 0) {
        mDrawTextureAlphaExt.draw(swapV, inputTextureId, maskTextureId, vertexMatrix, mIdentity);
      } else {
        mDrawTextureExt.draw(swapV, inputTextureId, vertexMatrix, mIdentity);
      }
    } else {
      if (maskTextureId > 0) {
        mDrawTextureAlpha.draw(swapV, inputTextureId, maskTextureId, vertexMatrix, mIdentity);
      } else {
        mDrawTexture.draw(swapV, inputTextureId, vertexMatrix, mIdentity);
      }
    }
  }

  /**
   * Same four-way choice as draw, but the buffer, clip rect and viewport are passed through
   * unchanged with no null substitution.
   */
  public void drawRect(FloatBuffer buffer, float[] clipRect, float[] viewport, boolean isExt, boolean swapV,
      int inputTextureId, int maskTextureId) {
    if (isExt) {
      if (maskTextureId > 0) {
        mDrawTextureAlphaExt.drawRect(buffer, inputTextureId, maskTextureId, swapV, clipRect, viewport);
      } else {
        mDrawTextureExt.drawRect(buffer, inputTextureId, swapV, clipRect, viewport);
      }
    } else {
      if (maskTextureId > 0) {
        mDrawTextureAlpha.drawRect(buffer, inputTextureId, maskTextureId, swapV, clipRect, viewport);
      } else {
        mDrawTexture.drawRect(buffer, inputTextureId, swapV, clipRect, viewport);
      }
    }
  }

  @Override
  public void release() {
    // Null checks let release run even when glInit was never called.
    if (mDrawTexture != null) {
      mDrawTexture.release();
    }
    if (mDrawTextureExt != null) {
      mDrawTextureExt.release();
    }
    if (mDrawTextureAlpha != null) {
      mDrawTextureAlpha.release();
    }
    if (mDrawTextureAlphaExt != null) {
      mDrawTextureAlphaExt.release();
    }
  }
}
