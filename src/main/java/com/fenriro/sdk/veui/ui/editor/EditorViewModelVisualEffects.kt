package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.ext.buildResourceUri

internal fun EditorViewModel.buildVisualEffects(): List<Effect> =
    editorEffects.visual.map {
        // Every visual effect gets id 2001, unlike the 2002 used for time effects.
        Effect(
            name = context.getString(it.nameRes),
            id = 2001,
            tint = it.colorRes,
            icon = context.buildResourceUri(it.iconRes),
            provider = it
        )
    }
