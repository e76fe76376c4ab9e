/*
 * Forwards selected analytics events to an AnalyticsSender as a channel key plus a JSON string.
 * report first asks prepareKey for the channel; if there is none, it logs a warning and stops.
 * Otherwise prepareValue runs the event through the injected converter and serializes the result
 * to JSON before sending. Only export-finished and editor-opened events reach the sender.
 */
package com.fenriro.sdk.ve.flow.analytics

import android.util.Log
import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.core.analytics.AppAnalyticsEvent
import com.fenriro.sdk.token.storage.license.AnalyticsSender
import com.fenriro.sdk.ve.analytics.EditorAnalyticsEvent
import com.fenriro.sdk.ve.analytics.FlowAnalyticsEvent
import org.json.JSONObject

class FenriroAnalyticsReporter(
    private val sender: AnalyticsSender,
    private val analyticConverter: AppAnalytics.AppAnalyticsEventConverter
) : AppAnalytics.Reporter {
    companion object {
        private const val TAG = "FenriroReporter"

        //канал/тип события в сервисе аналитики
        private const val EVENT_EXPORT = "export"
        private const val EVENT_PRESENT = "present"
    }

    override fun report(event: AppAnalyticsEvent) {
        val eventKey = prepareKey(event)
        // Any event type not matched in prepareKey yields null here, so it is logged and dropped
        // without calling the sender.
        if (eventKey.isNullOrEmpty()) {
            Log.w(TAG, "Unknown event = $eventKey")
            return
        }
        val eventValue = prepareValue(event)
        sender.send(eventKey, eventValue)
    }

    private fun prepareKey(event: AppAnalyticsEvent): String? {
        return when (event) {
            //события выгрузки видео из редактора
            is EditorAnalyticsEvent.ExportFinished -> {
                EVENT_EXPORT
            }
            //отправка событий открытия редактора
            is FlowAnalyticsEvent.VideoEditorOpened -> {
                EVENT_PRESENT
            }
            else -> null
        }
    }

    private fun prepareValue(event: AppAnalyticsEvent): String {
        val eventMap = analyticConverter.convert(event)
        // Each entry of the converter's map becomes a member of the JSON object, which is sent as
        // one string.
        val jsonEvent = JSONObject(eventMap)
        return jsonEvent.toString()
    }
}
