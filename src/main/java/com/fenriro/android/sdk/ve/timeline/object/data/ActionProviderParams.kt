/*
 * Parameters passed to the action provider for building the editor action list.
 */
package com.fenriro.android.sdk.ve.timeline.`object`.data

data class ActionProviderParams(val enableCaptions: Boolean)
