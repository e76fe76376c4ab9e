/*
 * Three states of the auto-cut screen: loading, error, or showing theme names.
 */
package com.fenriro.sdk.veui.ui.autocut

internal sealed class AutoCutState {
    object LOADING : AutoCutState()
    object ERROR : AutoCutState()
    class PRESENTING(val autoCutThemes: List<String>) : AutoCutState()
}
