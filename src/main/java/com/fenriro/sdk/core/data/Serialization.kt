/*
 * Builds effect identifiers by joining a fixed key from Keys to a name with a colon; the prepare
 * functions differ only in their key. For example, prepareLutEffect("warm") gives "color:warm",
 * and stickers use the key "gif".
 */
package com.fenriro.sdk.core.data

/**
 * Prepares effect strings in the "key:name" form
 */
object Serialization {
    /**
     * A name that itself contains a colon is kept unchanged, so parsing these strings must split
     * on the first colon only.
     */
    object Keys {
        const val KEY_MASK = "mask"
        const val KEY_STICKER = "gif"
        const val KEY_COLOR = "color"
        const val KEY_TEXT = "text"
        const val KEY_TIME = "time"
        const val KEY_FX = "fx"
        const val KEY_TRANSITION = "transition"
        const val KEY_BLUR = "blur"
        const val KEY_CAMERA_TIMER = "timer"
        const val KEY_CAMERA_SPEED = "speed"
        const val KEY_MUSIC_EFFECTS = "audio"
    }

    fun prepareMaskEffect(name: String): String = "${Keys.KEY_MASK}:$name"

    fun prepareBlurEffect(name: String): String = "${Keys.KEY_BLUR}:$name"

    fun prepareStickerEffect(name: String): String = "${Keys.KEY_STICKER}:$name"

    fun prepareLutEffect(name: String): String = "${Keys.KEY_COLOR}:$name"

    fun prepareTextEffect(name: String): String = "${Keys.KEY_TEXT}:$name"

    fun prepareTimeEffect(name: String): String = "${Keys.KEY_TIME}:$name"

    fun prepareFxEffect(name: String): String = "${Keys.KEY_FX}:$name"

    fun prepareTransitionEffect(name: String): String = "${Keys.KEY_TRANSITION}:$name"

    fun prepareCameraTimer(name: String): String = "${Keys.KEY_CAMERA_TIMER}:$name"

    fun prepareCameraSpeed(name: String): String = "${Keys.KEY_CAMERA_SPEED}:$name"

    fun prepareMusicEffect(name: String): String = "${Keys.KEY_MUSIC_EFFECTS}:$name"
}
