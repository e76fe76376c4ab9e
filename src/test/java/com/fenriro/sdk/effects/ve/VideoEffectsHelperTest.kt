/*
 * Tests VideoEffectsHelper's catalogue and its licence checks. Tests grant a licence through
 * LicenseTestHelper, either the default grant or JSON listing ppEffects ids. tearDown resets the
 * grant so none leaks into the next test. Between them the tests cover the id and class mapping
 * both ways, effect classes whose construction throws when not granted, and the available lists
 * filtered by licence and by an optional enabled list. They also check the renderers that
 * transition drawables create.
 */
package com.fenriro.sdk.effects.ve

import android.content.Context
import android.util.Size
import org.robolectric.RuntimeEnvironment
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.effects.ve.equalizer.MegaphoneEqualizerEffect
import com.fenriro.sdk.effects.ve.speed.RapidEffectDrawable
import com.fenriro.sdk.effects.ve.speed.SlowMotionEffectDrawable
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.token.storage.license.LicenseJsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoEffectsHelperTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds licence JSON whose veSdk.ppEffects holds exactly the given ids; joinToString gives
     * the comma list, so grantEffects(201, 305) writes [201, 305].
     */
    private fun grantEffects(vararg ids: Long) =
        LicenseTestHelper.grant("""{"client_id": "test", "veSdk": {"ppEffects": [${ids.joinToString()}]}, "features": []}""")

    @After
    fun tearDown() = LicenseTestHelper.reset()

    @Test
    fun everyCatalogueClassRoundTripsThroughItsId() {
        LicenseTestHelper.grant()
        // Collects the class of each effect offered under the default grant, across all four
        // lists, in list order.
        val classes = VideoEffectsHelper.takeAvailableFxEffects(context).map { it.clazz } +
            VideoEffectsHelper.takeAvailableSpeedEffects(context).map { it.clazz } +
            VideoEffectsHelper.takeAvailableEqualizerEffects(context).map { it.clazz } +
            VideoEffectsHelper.takeAvailableTransitionEffects(context).map { it.clazz }
        val ids = classes.map { VideoEffectsHelper.getIdByEffectClass(it) }
        // Mapping each class to its id and back must give the same classes in the same order, and
        // no two classes may share an id.
        assertEquals(classes, ids.map { VideoEffectsHelper.getClassByEffectId(it) })
        assertEquals(ids.size, ids.toSet().size)
        // Licensed ids come from the licence's list; transitions are outside it.
        assertTrue(LicenseJsonParser.allPpEffects.containsAll(ids.filter { it < 400 }))
        // A class outside the catalogue gives id 0, and id 0 gives null, so 0 is the value for no
        // effect in both directions.
        assertEquals(0L, VideoEffectsHelper.getIdByEffectClass(String::class.java))
        assertEquals(null, VideoEffectsHelper.getClassByEffectId(0L))
        // The resource id is looked up by the class's simple name as a string, not by the Class
        // object.
        assertEquals("slowmo", VideoEffectsHelper.getResIdByEffectClass("SlowMotionEffectDrawable"))
    }

    @Test
    fun licenceCheckAllowsOnlyListedEffects() {
        // With only these two ids granted, two effect classes construct normally while
        // RapidEffectDrawable's constructor throws IllegalArgumentException, so the licence check
        // runs at construction.
        grantEffects(201, 305)
        assertEquals(0.5f, SlowMotionEffectDrawable().speed)
        assertTrue(MegaphoneEqualizerEffect().filterGraph.isNotEmpty())
        assertThrows(IllegalArgumentException::class.java) { RapidEffectDrawable() }
    }

    @Test
    fun availableListsFollowLicenceAndEnabledIds() {
        grantEffects(101, 103, 201, 305)
        // A null enabled list leaves only the licence filter; a list narrows it further, and 104,
        // which is not granted, stays out.
        assertEquals(listOf("grayscale", "invert"), VideoEffectsHelper.takeAvailableFxEffects(context, null).map { it.id })
        assertEquals(listOf("invert"), VideoEffectsHelper.takeAvailableFxEffects(context, listOf(103L, 104L)).map { it.id })
        assertEquals(listOf("slowmo"), VideoEffectsHelper.takeAvailableSpeedEffects(context).map { it.id })
        val equalizer = VideoEffectsHelper.takeAvailableEqualizerEffects(context)
        assertEquals(listOf("megaphone"), equalizer.map { it.id })
        assertTrue(equalizer.single().provide() is EqualizerEffect)
        // Ten transitions come back although none of the granted ids is 400 or above, so
        // transitions are not filtered by ppEffects.
        assertEquals(10, VideoEffectsHelper.takeAvailableTransitionEffects(context).size)
    }

    @Test
    fun transitionDrawablesMakeRenderersOfTheirKind() {
        // This test grants nothing. For each transition provider, the drawable's class name
        // without the TransitionDrawable suffix must begin the class name of the renderer it
        // creates. For example, a class named XTransitionDrawable must produce a renderer whose
        // class name starts with X.
        VideoEffectsHelper.takeAvailableTransitionEffects(context).forEach { provider ->
            val drawable = provider.provide() as VisualEffectDrawable
            val kind = drawable.javaClass.simpleName.removeSuffix("TransitionDrawable")
            assertEquals(8, drawable.type)
            assertTrue(drawable.createEffectRenderer(Size(64, 64)).javaClass.simpleName.startsWith(kind))
        }
    }
}
