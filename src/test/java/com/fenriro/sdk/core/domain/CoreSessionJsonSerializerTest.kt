/*
 * Checks the CameraRecordings helpers, which keep camera recordings as a JSON array under
 * CameraRecordings.KEY in a session object. Recordings are added, read back, listed by effect and
 * removed by uri. Malformed entries are tested for what survives reading.
 */
package com.fenriro.sdk.core.domain

import com.fenriro.sdk.core.domain.CoreSessionJsonSerializer.CameraRecordings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreSessionJsonSerializerTest {

    /**
     * The two fixtures differ in every field, so a swapped or dropped value shows up in the
     * comparison.
     */
    private val first = SerializableCameraRecording("/a.mp4", listOf("mask:1"), false, VideoSourceType.CAMERA)
    private val second = SerializableCameraRecording("/b.mp4", listOf("color:2"), true, VideoSourceType.PIP)

    @Test
    fun recordingsAreWrittenAndReadBack() {
        val recordings = CameraRecordings.createCameraRecordingsJsonArray(first)
        CameraRecordings.addCameraRecordingToJsonArray(recordings, second)
        // Round-tripping through text proves the array survives serialization, not just as
        // in-memory objects.
        val session = JSONObject(JSONObject().put(CameraRecordings.KEY, recordings).toString())

        assertEquals(listOf(first, second), CameraRecordings.deserializeList(session))
        // Effects are flattened in recording order.
        assertEquals(listOf("mask:1", "color:2"), CameraRecordings.getCameraEffects(recordings))

        // Removal matches on the uri string.
        CameraRecordings.removeCameraRecordingFromJsonArray(recordings, "/a.mp4")
        assertEquals(listOf(second), CameraRecordings.deserializeList(JSONObject().put(CameraRecordings.KEY, recordings)))
    }

    @Test
    fun entriesWithoutUriAreDroppedAndUnknownTypeIsCamera() {
        val session = JSONObject().put(
            CameraRecordings.KEY,
            JSONArray("""[{"effects": ["x"]}, {"uri": "/c.mp4", "type": "NOPE", "effects": ["", "y"]}]""")
        )
        // The first entry lacks a uri and is dropped. The second keeps its uri, turns the unknown
        // type into CAMERA, loses the empty effect string and defaults the missing flag to false.
        assertEquals(
            listOf(SerializableCameraRecording("/c.mp4", listOf("y"), false, VideoSourceType.CAMERA)),
            CameraRecordings.deserializeList(session)
        )
        // A session without the key reads as an empty list, not an error.
        assertEquals(emptyList<SerializableCameraRecording>(), CameraRecordings.deserializeList(JSONObject()))
    }
}
