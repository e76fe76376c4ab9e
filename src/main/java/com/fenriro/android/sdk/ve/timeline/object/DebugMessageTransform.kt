/*
 * Formats a checkable caption as its text, a colon and its checked flag, for example "Hello :
 * true".
 */
package com.fenriro.android.sdk.ve.timeline.`object`

import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.veui.captions.CaptionsData

internal object DebugMessageTransform : (CheckableData<CaptionsData>) -> CharSequence {

    override fun invoke(item: CheckableData<CaptionsData>): CharSequence {
        return "${item.data.text} : ${item.checked}"
    }
}
