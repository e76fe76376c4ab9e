/*
 * Parses licence token JSON with LicenseJsonParser and checks which EditorLicense flags each shape
 * of token yields. A veSdk object grants the editor plus the opt-in flags it names, and veSdk "*"
 * grants most features. A veApi object grants only the playback and export APIs, each by its
 * isEnabled flag, and a token with neither source gives null. A missing client_id throws
 * JSONException, and time bomb dates, platforms, analytics and max_faces each follow their own
 * rule.
 */
package com.fenriro.sdk.token.storage.license

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class LicenseJsonParserTest {

    /**
     * The !! fails the test with a NullPointerException when the parser returns null, so every
     * caller of this helper expects a licence.
     */
    private fun parse(json: String) = LicenseJsonParser.parse(json)!!

    @Test
    fun veSdkObjectGrantsEditorAndOptInFeatures() {
        val license = parse(
            """{"client_id": "c1", "stats": true, "features": ["x"], "max_faces": 3,
               "ar_cloud_url": "http://127.0.0.1:1/", "platforms": ["ios", "android"],
               "veSdk": {"collectAnalytics": true, "supportsPiP": true, "supportsAudioBrowser": true,
                         "supportClosedCaptions": true, "supportMusicLibrary": true, "ppEffects": [101, 101, 202]}}"""
        )
        // The ppEffects list [101, 101, 202] comes back as the set {101, 202}, so duplicates
        // collapse. With a features list present, face AR is on and max_faces 3 is kept. FHD,
        // background separation and auto cut stay false, since the veSdk object names none of
        // them.
        assertEquals(
            EditorLicense(
                clientId = "c1", collectAnalytics = true, timeBombInfo = null, supportsFaceAR = true,
                maxFaces = 3, postProcessingEffects = setOf(101L, 202L), arCloudUrl = "http://127.0.0.1:1/",
                supportsPip = true, isPlatformSupported = true, supportsFHD = false,
                supportsBgSeparation = false, supportsAudioBrowser = true, supportsVeSdk = true,
                supportsPlaybackApi = true, supportsExportApi = true, supportsClosedCaptions = true,
                supportsAutoCut = false, supportsMusicLibrary = true
            ),
            license
        )
    }

    @Test
    fun veSdkStarGrantsAllButCaptionsMusicLibraryAndAutoCut() {
        val license = parse("""{"client_id": "c", "veSdk": "*", "stats": true}""")
        // veSdk "*" turns on the editor, FHD and PiP. Analytics is on here because "stats" is true
        // as well.
        assertTrue(license.supportsVeSdk && license.supportsFHD && license.supportsPip && license.collectAnalytics)
        // "*" grants the whole allPpEffects list as a set.
        assertEquals(LicenseJsonParser.allPpEffects.toSet(), license.postProcessingEffects)
        assertFalse(license.supportsClosedCaptions || license.supportsMusicLibrary || license.supportsAutoCut)
        // This token has no features key: face AR is off and maxFaces falls back to 1.
        assertFalse(license.supportsFaceAR)
        assertEquals(1, license.maxFaces)
    }

    @Test
    fun veApiGrantsPlaybackAndExportOnly() {
        val license = parse(
            """{"client_id": "c", "stats": true, "veApi": {"playbackApi": {"isEnabled": true},
               "exportApi": {"isEnabled": false}, "supportsFHD": true, "ppEffects": [301]}}"""
        )
        assertTrue(license.supportsPlaybackApi && license.supportsFHD)
        // Export stays off because its isEnabled is false. Without a veSdk key there is no editor,
        // and analytics stays off although stats is true.
        assertFalse(license.supportsExportApi || license.supportsVeSdk || license.collectAnalytics)
        assertEquals(setOf(301L), license.postProcessingEffects)
        // An empty veApi object still parses to a licence, but with the playback API off.
        assertFalse(parse("""{"client_id": "c", "veApi": {}}""").supportsPlaybackApi)
    }

    @Test
    fun noVideoEditorSourceGivesNull() {
        // A veSdk string other than "*" counts as no video editor source, so parse returns null
        // instead of throwing.
        assertNull(LicenseJsonParser.parse("""{"client_id": "c", "veSdk": "some"}"""))
    }

    @Test(expected = JSONException::class)
    fun missingClientIdThrows() {
        // client_id is required even when the editor itself is granted.
        LicenseJsonParser.parse("""{"veSdk": "*"}""")
    }

    @Test
    fun timeBombDatesAreLocalMidnightsWithOneBasedMonths() {
        val license = parse(
            """{"client_id": "c", "veSdk": "*", "time_bomb": {"year_begin": 2026, "mon_begin": 3,
               "day_begin": 1, "year_end": 2027, "mon_end": 12, "day_end": 31}}"""
        )
        // mon_begin 3 becomes Calendar.MARCH, one below the number in the JSON. Each date is the
        // start of that day as GregorianCalendar builds it in the default time zone.
        assertEquals(
            EditorLicense.TimeBombInfo(
                GregorianCalendar(2026, Calendar.MARCH, 1).time,
                GregorianCalendar(2027, Calendar.DECEMBER, 31).time
            ),
            license.timeBombInfo
        )
    }

    @Test
    fun platformsAndAnalyticsRules() {
        // An empty platforms list denies the platform.
        assertFalse(parse("""{"client_id": "c", "veSdk": "*", "platforms": []}""").isPlatformSupported)
        // The platform name matches regardless of case, so "ANDROID" passes.
        assertTrue(parse("""{"client_id": "c", "veSdk": "*", "platforms": ["ANDROID"]}""").isPlatformSupported)
        // Analytics needs both the Face AR "stats" flag and the video editor's flag.
        assertFalse(parse("""{"client_id": "c", "veSdk": "*"}""").collectAnalytics)
        // An empty veSdk object grants the editor but not its analytics flag, so "stats" alone is
        // not enough.
        assertFalse(parse("""{"client_id": "c", "stats": true, "veSdk": {}}""").collectAnalytics)
        // A non-integer max_faces falls back to one face.
        assertEquals(1, parse("""{"client_id": "c", "veSdk": "*", "max_faces": "2"}""").maxFaces)
    }
}
