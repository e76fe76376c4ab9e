package com.fenriro.sdk.cameraui.domain

/** No room left on the storage for another photo clip. */
class TakePhotoNoSpaceException : Exception()

/** No time left on the timeline for another clip. */
class TakePhotoNoTimeException : Exception()

/** The picked background video can't be used. */
class BgEffectVideoException : Exception()
