package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams

// Sort key for serialized timed effects
internal val typeSelector = SerializableTimedEffectParams::type
