package com.fenriro.sdk.core.data

/**
 * Names the effects of a kind that the editor offers, by their effect ids; null offers every
 * effect that the licence allows.
 */
open class EnabledEffectsProvider {
    open fun provide(): List<Long>? = null
}
