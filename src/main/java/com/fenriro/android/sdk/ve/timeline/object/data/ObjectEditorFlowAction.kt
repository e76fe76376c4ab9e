/*
 * Flow step requests for the object editor, currently only effect creation.
 */
package com.fenriro.android.sdk.ve.timeline.`object`.data

internal sealed class ObjectEditorFlowAction {
    object CreateEffect : ObjectEditorFlowAction()
}
