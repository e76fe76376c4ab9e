package com.fenriro.sdk.veui.ui.widget

import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.InteractionRole
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.interaction.OnInteractionReadyListener

/**
 * What the interaction editor asks of each interaction view (poll, question, interest, quiz):
 * its params as typed, the role it is shown for, editing, validation before it is put on the
 * video, and an optional change of look.
 */
interface InteractionOnVideoCallback {
    var params: InteractionParams
    var userRole: InteractionRole

    fun setOnInteractionReadyListener(listener: OnInteractionReadyListener)

    fun startEdit()

    fun finishEdit()

    /** Calls [doOnSuccess] when the interaction may be put on the video, else [doOnFailure] with the reason. */
    fun validate(doOnSuccess: () -> Unit, doOnFailure: (String) -> Unit)

    /** Views with one fixed look ignore it. */
    fun setAppearanceParams(params: InteractionOnVideoAppearanceParams) = Unit
}
