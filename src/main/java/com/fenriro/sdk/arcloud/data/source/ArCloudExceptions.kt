package com.fenriro.sdk.arcloud.data.source

/** The server has no such effect: a 4xx answer to the effect download. */
class MaskNotFoundException(val code: Int) : Exception("Mask is not found, HTTP $code")

/** The server failed: a 5xx answer to the effect download. */
class EffectsServerException(val code: Int) : Exception("Effects server error, HTTP $code")

/** The effects storage has less free space than the archive needs. */
class NotEnoughDiskSpaceException : Exception("Not enough disk space for the effect")

/** The local store has no effect with this name. */
class EffectNotFoundException(name: String) : Exception("Effect $name is not found")
