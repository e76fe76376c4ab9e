package com.fenriro.sdk.ve.di

/** Makes the decoders of animated GIF stickers drawn with GL. */
internal class GLGifDecoderFactory

/** Holds the GIF decoder factory that the GL recorder uses. */
internal object GLMinicapRecorder {
    @Volatile
    var gifDecoderFactory: GLGifDecoderFactory? = null
        private set

    fun setGifDecoderFactory(factory: GLGifDecoderFactory) {
        gifDecoderFactory = factory
    }
}
