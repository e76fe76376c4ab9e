package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.SessionJsonSerializerHelper
import com.fenriro.sdk.veui.domain.effects.ObjectEffect

internal fun EditorViewModel.writeObjectEffect(effect: ObjectEffect) {
    with(sessionHelper) {
        val paramsFile = sessionParamsFile
        // A null result from preparation skips the write; paramsFile is read first because apply
        // rebinds this.
        SessionJsonSerializerHelper.prepareObjectEffectForSerialization(effect, this)?.apply {
            SessionJsonSerializer.serializeObjectEffect(
                paramsFile,
                this
            )
        }
    }
}
