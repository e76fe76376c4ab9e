/*
 * Serializes one blur twice into a JSON array and strips endTime from the second copy. It then
 * checks that extractBlurData returns only the intact blur, so an incomplete entry is skipped
 * rather than failing the whole read.
 */
package com.fenriro.sdk.ve.flow.export

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportBlurSerializerTest {

    @Test
    fun blursRoundTripAndBrokenEntriesAreSkipped() {
        val blur = ExportBlurData(
            "id-1", "circle", 1000L, 3000L,
            ExportBlurData.CoordinateParams(50f, 25f, 1920f, 1080f, 10.5f)
        )
        val array = JSONArray()
            .put(ExportBlurSerializer.createExportBlurDataJsonObject(blur))
            .put(ExportBlurSerializer.createExportBlurDataJsonObject(blur).apply { remove("endTime") })

        assertEquals(listOf(blur), ExportBlurSerializer.extractBlurData(array))
    }
}
