/*
 * Checks the helpers around VideoRecordRange. These cover trimmed durations and their sum, how the
 * picture-in-picture flag changes the reported source type, and the source-type and entry-point
 * predicates. They also cover clockwise rotation and a VideoRangeList surviving a round trip
 * through a Parcel. Each range is a 5000 ms gallery clip at speed 1 unless the arguments trim or
 * retype it.
 */
package com.fenriro.sdk.ve.domain

import android.net.Uri
import android.os.Parcel
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.domain.VideoSourceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoRecordRangeTest {

    private fun range(from: Long = 0, to: Long = 5000, type: VideoSourceType = VideoSourceType.GALLERY, pip: Boolean = false) =
        VideoRecordRange(durationMs = 5000, speed = 1f, sourceUri = Uri.parse("file:///a.mp4"), playFromMs = from, playToMs = to, type = type, pipApplied = pip)

    @Test
    fun durationsAreTheTrimmedLengths() {
        val ranges = listOf(range(), range(1000, 4000))
        // At speed 1 a duration is playToMs − playFromMs. So 1000..4000 gives 3000, the two ranges
        // sum to 8000, and an empty list sums to 0.
        assertEquals(5000L, range().providePlaybackDurationMs())
        assertEquals(listOf(5000L, 3000L), ranges.toDurationList())
        assertEquals(8000L, ranges.calculateDuration())
        assertEquals(0L, emptyList<VideoRecordRange>().calculateDuration())
    }

    @Test
    fun pipAndSourceTypeRules() {
        // A camera range with PiP applied reports PIP as its source type.
        assertEquals(VideoSourceType.PIP, range(type = VideoSourceType.CAMERA, pip = true).infoSourceType())
        // A slideshow keeps its own type even with PiP applied.
        assertEquals(VideoSourceType.CAMERA_SLIDESHOW, range(type = VideoSourceType.CAMERA_SLIDESHOW, pip = true).infoSourceType())
        assertTrue(VideoSourceType.CAMERA_SLIDESHOW.isTrackApplicable() && VideoSourceType.CAMERA_SLIDESHOW.isSlideshow())
        assertFalse(VideoSourceType.GALLERY.isTrackApplicable() || VideoSourceType.PIP.isSlideshow())
        assertFalse(VideoRangeList(listOf(range())).containsPipVideo())
        // One PiP range among two is enough for the list to contain PiP video.
        assertTrue(VideoRangeList(listOf(range(), range(pip = true))).containsPipVideo())
        assertTrue(EntryPoint.DRAFTS.isDrafts() && !EntryPoint.EDITOR.isDrafts())
    }

    @Test
    fun rotationTurnsClockwiseAndListSurvivesParcel() {
        // Three turns from 0 reach 270 and a fourth wraps back to 0, so each call adds 90 degrees
        // clockwise.
        val turned = range().apply { repeat(3) { rotate() } }
        assertEquals(Rotation.ROTATION_270, turned.rotation)
        turned.rotate()
        assertEquals(Rotation.ROTATION_0, turned.rotation)

        val list = VideoRangeList(listOf(range(1000, 4000), range(pip = true)))
        // setDataPosition(0) rewinds the parcel so the read starts at what was just written. The
        // list read back must equal the written one, including the trim and PiP flag.
        val parcel = Parcel.obtain().apply { writeParcelable(list, 0); setDataPosition(0) }
        assertEquals(list, parcel.readParcelable<VideoRangeList>(VideoRangeList::class.java.classLoader))
    }
}
