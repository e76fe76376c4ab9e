/*
 * Wraps a non-null Boolean in an Event; a null input throws a NullPointerException.
 */
package com.fenriro.sdk.cameraui.ui

import androidx.arch.core.util.Function
import com.fenriro.sdk.core.ui.Event

private class BooleanToEventMapper : Function<Boolean, Event<Boolean>> {
    override fun apply(input: Boolean?): Event<Boolean> = input!!.let(::Event)
}
