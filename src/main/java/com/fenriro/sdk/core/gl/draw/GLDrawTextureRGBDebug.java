package com.fenriro.sdk.core.gl.draw;

/**
 * GLDrawTextureRGB that marks what it draws: the image is tinted red and framed by a red border,
 * so frames taking the RGB path are told apart on screen.
 */
public class GLDrawTextureRGBDebug extends GLDrawTextureRGB {

    private static final String SHADER_FRAG_DEBUG =
            "   precision mediump float;                             \n"
                    + "  varying vec2 v_texCoord;                             \n"
                    + "  uniform sampler2D s_baseMap;                         \n"
                    + "  void main()                                          \n"
                    + "  {                                                    \n"
                    + "     vec4 color = texture2D(s_baseMap, v_texCoord);    \n"
                    + "     vec2 edge = min(v_texCoord, 1.0 - v_texCoord);    \n"
                    + "     if (min(edge.x, edge.y) < 0.02) {                 \n"
                    + "         color = vec4(1.0, 0.0, 0.0, 1.0);             \n"
                    + "     }                                                 \n"
                    + "     gl_FragColor = mix(color, vec4(1.0, 0.0, 0.0, 1.0), 0.2); \n"
                    + "  }                                                    \n";

    public GLDrawTextureRGBDebug(final boolean externalTexture) {
        super(externalTexture);
    }

    @Override
    protected String getShaderFrag() {
        return SHADER_FRAG_DEBUG;
    }
}
