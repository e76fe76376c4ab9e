/*
 * Checks the CoreExt helpers: fitting a size into a container, clipping a range, finding network
 * errors through causes, descriptions of track results, and EditText watchers that react only to
 * user edits.
 */
package com.fenriro.sdk.core.ext

import android.util.Size
import android.widget.EditText
import com.fenriro.sdk.arcloud.ext.ArCloudNetworkUnavailableException
import com.fenriro.sdk.core.data.TrackDataValidationResult
import com.fenriro.sdk.core.exception.VideoEditorNetworkUnavailableException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class CoreExtTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun fitSizeKeepsTheAspectWithinTheContainer() {
        // The width limits: 970 × 1080 / 1920 = 545.6, which rounds to 546.
        assertEquals(Size(970, 546), calculateFitSize(Size(1920, 1080), Size(970, 1911)))
        // The width limits here too: 540 wide gives 960 high, under the container's 1200.
        assertEquals(Size(540, 960), calculateFitSize(Size(1080, 1920), Size(540, 1200)))
        // A smaller source is scaled up until the width fills: 20 × 10 becomes 200 × 100.
        assertEquals(Size(200, 100), calculateFitSize(Size(20, 10), Size(200, 400)))
    }

    @Test
    fun rangeIsCutToItsBounds() {
        // The result is the overlap with the bounds; a range that misses them entirely gives an
        // empty range.
        assertEquals(0L..1_000L, (-500L..1_000L).containedIn(0L..3_000L))
        assertEquals(2_000L..3_000L, (2_000L..4_000L).containedIn(0L..3_000L))
        assertTrue((4_000L..5_000L).containedIn(0L..3_000L).isEmpty())
    }

    @Test
    fun networkErrorsAreFoundThroughTheCauses() {
        assertTrue(VideoEditorNetworkUnavailableException().isNetworkUnavailableError())
        // The network error sits only as a cause, so the check must walk the cause chain.
        assertTrue(IllegalStateException(ArCloudNetworkUnavailableException).isNetworkUnavailableError())
        assertFalse(IOException("disk").isNetworkUnavailableError())
    }

    @Test
    fun onlyUnusableTracksHaveADescription() {
        assertNull(TrackDataValidationResult.ACCEPTABLE.getDescription(context))
        TrackDataValidationResult.values().filter { it != TrackDataValidationResult.ACCEPTABLE }.forEach {
            // The value's name is the failure message, so a missing description names its value.
            assertTrue(it.name, it.getDescription(context).orEmpty().isNotBlank())
        }
    }

    @Test
    fun onlyUserEditsReachTheLastWatcher() {
        val field = EditText(context)
        val first = mutableListOf<String>()
        val edits = mutableListOf<String>()
        field.afterTextChangedByUser { first += it }
        // Text set this way must reach neither watcher.
        field.setTextWithoutTriggeringTextWatcher("from code")
        field.afterTextChangedByUser { edits += it }
        // append counts as a user edit and reaches only the watcher registered last; the first
        // list staying empty shows that the later registration replaced it.
        field.append("!")
        assertEquals(emptyList<String>(), first)
        assertEquals(listOf("from code!"), edits)
    }
}
