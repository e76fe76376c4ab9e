/*
 * Turns a raw license token JSON string into an EditorLicense. parse builds the JSONObject and
 * passes it to parseTokenJson. parseTokenJson first reads the client id, the face AR fields, the
 * optional time window and the platform list. It then takes the video editor permissions from the
 * first of three shapes it finds: a veSdk object, a veSdk value of "*", or a veApi object. If none
 * is present the result is null, while malformed JSON or a missing client_id throws instead; the
 * object keeps no mutable state.
 */
package com.fenriro.sdk.token.storage.license

import com.fenriro.sdk.core.ui.ext.getObjectOrNull
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar

object LicenseJsonParser {
    private const val TAG = "LicenseJsonSerializer"

    private const val KEY_TOKEN_CLIENT_ID = "client_id"
    private const val KEY_TOKEN_COLLECT_FACE_AR_ANALYTICS = "stats"
    private const val KEY_TOKEN_COLLECT_VE_ANALYTICS = "collectAnalytics"
    private const val KEY_TOKEN_ENTERPRISE = "enterprise"
    private const val KEY_TOKEN_TIME_BOMB = "time_bomb"
    private const val KEY_TOKEN_TIME_BOMB_BEGIN_YEAR = "year_begin"
    private const val KEY_TOKEN_TIME_BOMB_BEGIN_MONTH = "mon_begin"
    private const val KEY_TOKEN_TIME_BOMB_BEGIN_DAY = "day_begin"
    private const val KEY_TOKEN_TIME_BOMB_END_YEAR = "year_end"
    private const val KEY_TOKEN_TIME_BOMB_END_MONTH = "mon_end"
    private const val KEY_TOKEN_TIME_BOMB_END_DAY = "day_end"
    private const val KEY_TOKEN_FACE_AR_FEATURES = "features"
    private const val KEY_TOKEN_FACE_AR_MAX_FACES = "max_faces"
    private const val KEY_TOKEN_AR_CLOUD_URL = "ar_cloud_url"
    private const val KEY_TOKEN_SUPPORTED_PLATFORMS = "platforms"
    private const val KEY_TOKEN_VE_API = "veApi"
    private const val KEY_TOKEN_VE_IS_ENABLED = "isEnabled"
    private const val KEY_TOKEN_VE_SUPPORTS_AUDIO_BROWSER = "supportsAudioBrowser"
    private const val KEY_TOKEN_VE_PP_EFFECTS = "ppEffects"
    private const val KEY_TOKEN_VE_SUPPORTS_FHD = "supportsFHD"
    private const val KEY_TOKEN_VE_API_PLAYBACK = "playbackApi"
    private const val KEY_TOKEN_VE_API_EXPORT = "exportApi"
    private const val KEY_TOKEN_VE = "veSdk"
    private const val KEY_TOKEN_VE_GIPHY_API_KEY = "giphyApiKey"
    private const val KEY_TOKEN_VE_SUPPORTS_BG_SEPARATION = "supportsBgSeparation"
    private const val KEY_TOKEN_VE_SUPPORTS_PIP = "supportsPiP"
    private const val KEY_TOKEN_VE_SUPPORTS_AUTO_CUT = "supportAutoCut"
    private const val KEY_TOKEN_VE_SUPPORTS_CLOSED_CAPTIONS = "supportClosedCaptions"
    private const val KEY_TOKEN_VE_SUPPORTS_MUSIC_LIBRARY = "supportMusicLibrary"

    /**
     * Compared case-insensitively with each entry of the platforms array.
     */
    private const val PLATFORM_NAME = "Android"
    private const val SUPPORT_ALL_FEATUES_SIGN = "*"

    // Effect ids granted when the token enables all video editor features
    val allPpEffects: List<Long> = listOf(
        101L,
        102L,
        103L,
        104L,
        105L,
        106L,
        107L,
        108L,
        109L,
        110L,
        111L,
        112L,
        113L,
        114L,
        115L,
        116L,
        117L,
        120L,
        121L,
        122L,
        123L,
        124L,
        125L,
        126L,
        127L,
        201L,
        202L,
        301L,
        302L,
        303L,
        304L,
        305L,
        306L,
        307L,
    )

    /**
     * JSONObject construction throws JSONException when the text is not a JSON object, and nothing
     * here catches it.
     */
    fun parse(rawTokenJson: String): EditorLicense? =
        parseTokenJson(JSONObject(rawTokenJson))

    private fun parseTokenJson(tokenJson: JSONObject): EditorLicense? {
        // getString throws when client_id is missing, so a token without it never yields a
        // license.
        val clientId = tokenJson.getString(KEY_TOKEN_CLIENT_ID)
        val collectFaceArAnalytics = tokenJson.optBoolean(KEY_TOKEN_COLLECT_FACE_AR_ANALYTICS, false)
        // Face AR support depends only on the key being present; its value is never read.
        val containsFaceArFeatures = tokenJson.has(KEY_TOKEN_FACE_AR_FEATURES)
        // Falls back to 1 when max_faces is absent or not parsed as an Int, for example 2.5 or
        // "3".
        val faceArMaxFaces = tokenJson.opt(KEY_TOKEN_FACE_AR_MAX_FACES) as? Int ?: 1
        val faceArCloudUrl = tokenJson.opt(KEY_TOKEN_AR_CLOUD_URL) as? String
        val isSupportedPlatform = checkSupportPlatform(tokenJson)

        // Once time_bomb is an object, all six date fields are required, because a missing one
        // makes getInt throw.
        val timeBomb = tokenJson.optJSONObject(KEY_TOKEN_TIME_BOMB)?.let { timeBombObject ->
            val calendar = Calendar.getInstance().also {
                // clear() zeroes the time-of-day fields, so both dates fall at midnight in the
                // default time zone.
                it.clear()
            }
            // JSON months are 1-based and Calendar months are 0-based, so mon_begin 3 becomes 2,
            // which is March.
            calendar.set(
                timeBombObject.getInt(KEY_TOKEN_TIME_BOMB_BEGIN_YEAR),
                timeBombObject.getInt(KEY_TOKEN_TIME_BOMB_BEGIN_MONTH) - 1,
                timeBombObject.getInt(KEY_TOKEN_TIME_BOMB_BEGIN_DAY)
            )
            // calendar.time returns a new Date, so setting the end fields next leaves startDate
            // unchanged.
            val startDate = calendar.time
            calendar.set(
                timeBombObject.getInt(KEY_TOKEN_TIME_BOMB_END_YEAR),
                timeBombObject.getInt(KEY_TOKEN_TIME_BOMB_END_MONTH) - 1,
                timeBombObject.getInt(KEY_TOKEN_TIME_BOMB_END_DAY)
            )
            val endDate = calendar.time
            EditorLicense.TimeBombInfo(startDate, endDate)
        }

        var supportsAudioBrowser = false
        var supportsBgSeparation = false
        // canExport, canPlay and collectVeAnalytics start unassigned; every branch below assigns
        // them or returns, which the compiler enforces.
        var collectVeAnalytics: Boolean

        var canExport: Boolean
        var canPlay: Boolean
        var ppEffectIds = emptyList<Long>()
        var isEditorEnabled = false
        var supportsFHD = false
        var supportsPiP = false
        var supportAutoCut = false
        var supportClosedCaptions = false
        var supportMusicLibrary = false

        // A veSdk object takes priority; the "*" string and veApi forms are read only when no
        // object comes back for veSdk.
        val veSdkBlock: JSONObject? = tokenJson.getObjectOrNull(KEY_TOKEN_VE)
        if (veSdkBlock != null) {
            collectVeAnalytics = veSdkBlock.optBoolean(KEY_TOKEN_COLLECT_VE_ANALYTICS, false)
            // A veSdk object by itself enables the editor, playback and export; each remaining
            // flag is false when its key is absent.
            canExport = true
            canPlay = true
            isEditorEnabled = true
            supportsPiP = veSdkBlock.optBoolean(KEY_TOKEN_VE_SUPPORTS_PIP, false)
            supportsFHD = veSdkBlock.optBoolean(KEY_TOKEN_VE_SUPPORTS_FHD, false)
            supportsBgSeparation =
                veSdkBlock.optBoolean(KEY_TOKEN_VE_SUPPORTS_BG_SEPARATION, false)
            supportsAudioBrowser =
                veSdkBlock.optBoolean(KEY_TOKEN_VE_SUPPORTS_AUDIO_BROWSER, false)
            supportClosedCaptions =
                veSdkBlock.optBoolean(KEY_TOKEN_VE_SUPPORTS_CLOSED_CAPTIONS, false)
            supportAutoCut = veSdkBlock.optBoolean(KEY_TOKEN_VE_SUPPORTS_AUTO_CUT, false)
            supportMusicLibrary = veSdkBlock.optBoolean(KEY_TOKEN_VE_SUPPORTS_MUSIC_LIBRARY, false)

            // Entries are copied in order, and a non-numeric entry makes getLong throw; without
            // the array the list stays empty.
            veSdkBlock.optJSONArray(KEY_TOKEN_VE_PP_EFFECTS)?.also {
                val array = ArrayList<Long>()
                val jsonNumberOfEffects = it.length()
                for (i in 0 until jsonNumberOfEffects) {
                    array.add(i, it.getLong(i))
                }
                ppEffectIds = array
            }
        } else {
            // This matches only when veSdk holds exactly the string "*".
            if (tokenJson.optString(KEY_TOKEN_VE).equals(SUPPORT_ALL_FEATUES_SIGN)) {
                isEditorEnabled = true
                canExport = true
                canPlay = true
                collectVeAnalytics = true
                supportsFHD = true
                supportsPiP = true
                supportMusicLibrary = false
                supportClosedCaptions = false
                supportsBgSeparation = true
                supportsAudioBrowser = true
                // Grants the fixed effect list declared above instead of reading ids from the
                // token.
                ppEffectIds = allPpEffects
            } else {
                // veApi licenses the playback and export APIs without enabling the editor itself.
                val veApiBlock: JSONObject? = tokenJson.getObjectOrNull(KEY_TOKEN_VE_API)

                if (veApiBlock != null) {
                    // Playback is enabled only when playbackApi is an object whose isEnabled is
                    // true; getBoolean throws if that object lacks isEnabled.
                    canPlay =
                        veApiBlock.getObjectOrNull(KEY_TOKEN_VE_API_PLAYBACK)
                            ?.getBoolean(KEY_TOKEN_VE_IS_ENABLED) ?: false

                    // Export follows the same rule, using the exportApi object.
                    canExport =
                        veApiBlock.getObjectOrNull(KEY_TOKEN_VE_API_EXPORT)
                            ?.getBoolean(KEY_TOKEN_VE_IS_ENABLED) ?: false

                    supportsFHD = veApiBlock.optBoolean(KEY_TOKEN_VE_SUPPORTS_FHD, false)

                    veApiBlock.optJSONArray(KEY_TOKEN_VE_PP_EFFECTS)?.also {
                        val array = ArrayList<Long>()
                        val jsonNumberOfEffects = it.length()
                        for (i in 0 until jsonNumberOfEffects) {
                            array.add(i, it.getLong(i))
                        }
                        ppEffectIds = array
                    }

                    collectVeAnalytics = false
                    supportsPiP = false
                    supportsBgSeparation = false
                    supportsAudioBrowser = false
                    isEditorEnabled = false
                    supportClosedCaptions = false
                    supportAutoCut = false
                    supportMusicLibrary = false
                } else {
                    // A token with no recognised video editor block yields no license at all,
                    // rather than a license with everything disabled.
                    return null
                }
            }
        }

        // Analytics are collected only when the top-level stats flag and the editor flag are both
        // true; the veApi branch sets the editor flag to false, so that form never collects.
        val isCollectAnalyticsEnabled = collectFaceArAnalytics && collectVeAnalytics

        // toSet drops duplicate effect ids, so [101, 101, 102] becomes {101, 102}.
        return EditorLicense(
            clientId = clientId,
            collectAnalytics = isCollectAnalyticsEnabled,
            timeBombInfo = timeBomb,
            supportsFaceAR = containsFaceArFeatures,
            maxFaces = faceArMaxFaces,
            postProcessingEffects = ppEffectIds.toSet(),
            arCloudUrl = faceArCloudUrl,
            supportsPip = supportsPiP,
            isPlatformSupported = isSupportedPlatform,
            supportsFHD = supportsFHD,
            supportsBgSeparation = supportsBgSeparation,
            supportsAudioBrowser = supportsAudioBrowser,
            supportsVeSdk = isEditorEnabled,
            supportsPlaybackApi = canPlay,
            supportsExportApi = canExport,
            supportsClosedCaptions = supportClosedCaptions,
            supportsAutoCut = supportAutoCut,
            supportsMusicLibrary = supportMusicLibrary
        )
    }

    /**
     * An absent platforms key allows every platform, while an empty array allows none; entries
     * compare ignoring case, so ["ios", "ANDROID"] passes.
     */
    private fun checkSupportPlatform(tokenJson: JSONObject): Boolean {
        if (!tokenJson.has(KEY_TOKEN_SUPPORTED_PLATFORMS)) {
            return true
        }
        // getJSONArray throws if platforms exists but is not an array.
        val platforms = tokenJson.getJSONArray(KEY_TOKEN_SUPPORTED_PLATFORMS)
        for (platformIndex in 0 until platforms.length()) {
            if (platforms.optString(platformIndex).equals(PLATFORM_NAME, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

}
