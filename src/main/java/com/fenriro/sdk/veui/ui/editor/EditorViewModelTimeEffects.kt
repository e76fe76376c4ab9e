package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.ext.buildResourceUri

internal fun EditorViewModel.buildTimeEffects(): List<Effect> =
    editorEffects.time.map {
        // Every time effect gets the same id, 2002; the source entry is kept as provider.
        Effect(
            name = context.getString(it.nameRes),
            id = 2002,
            tint = it.colorRes,
            icon = context.buildResourceUri(it.iconRes),
            provider = it
        )
    }
