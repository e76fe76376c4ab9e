package com.fenriro.sdk.core.pip.params

/** The camera, or the extra video played beside it. */
enum class PiPParamsSourceType {
    CAMERA,
    EXTRA
}
