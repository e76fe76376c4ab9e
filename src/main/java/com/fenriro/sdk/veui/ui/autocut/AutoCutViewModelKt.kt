/*
 * Supplies the fixed list of five theme names shown by the auto-cut screen.
 */
@file:JvmName("AutoCutViewModelKt")

package com.fenriro.sdk.veui.ui.autocut

internal fun getAutoCutThemes(): List<String> {
    return listOf(
        "theme1","th2","long theme 3","theme4","theme5"
    )
}
