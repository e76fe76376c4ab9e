/*
 * Narrows the base conversion to two events and returns an empty map for all others.
 */
package com.fenriro.sdk.ve.analytics

import com.fenriro.sdk.core.analytics.AppAnalyticsEvent
import com.fenriro.sdk.core.data.SessionSerializer
import com.fenriro.sdk.token.storage.ext.buildVideoEditorSdkInfo
import com.fenriro.sdk.ve.data.aspect.AspectsProvider

class FenriroAnalyticConverter(
    private val sessionSerializer: SessionSerializer,
    aspectsProvider: AspectsProvider
) : BaseAnalyticsConverter(aspectsProvider) {

    companion object {
        private const val KEY_CAMERA_EFFECTS = "camera_effects"
        private const val KEY_ENTRY_POINT = "entry_point"
    }

    override fun convert(event: AppAnalyticsEvent): Map<String, Any?> {
        val baseProperties = super.convert(event)

        return when (event) {
            is EditorAnalyticsEvent.ExportFinished -> {
                // Base properties sit on the right of the plus, so they win if they also hold
                // camera_effects.
                mapOf(KEY_CAMERA_EFFECTS to sessionSerializer.deserializeCameraEffects()
                    .toSet()) + baseProperties
            }

            is FlowAnalyticsEvent.VideoEditorOpened -> {
                // Base properties are dropped here; the entry point name is lowercased and merged
                // with the editor SDK info.
                mapOf(KEY_ENTRY_POINT to event.entryPoint.name.lowercase()) + buildVideoEditorSdkInfo()
            }

            else -> {
                // Any other event loses its base properties as well.
                emptyMap<String, Any>()
            }
        }
    }
}
