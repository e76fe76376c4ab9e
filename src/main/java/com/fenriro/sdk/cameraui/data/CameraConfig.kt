package com.fenriro.sdk.cameraui.data

import com.fenriro.android.sdk.camera.CameraFpsMode

/**
 * Camera configuration.
 */
data class CameraConfig(
    //multi segment video recording
    var minRecordedTotalVideoDurationMs: Long = 3_000L,
    var maxRecordedTotalVideoDurationMs: Long = 2 * 60 * 1_000L,
    var supportsVideoDurationSwitcher: Boolean = true,
    var supportsFlashlight: Boolean = true,
    var supportsMuteMic: Boolean = true,
    var supportsMultiRecords: Boolean = true,
    var takePhotoOnTap: Boolean = false,
    var supportsSpeedRecording: Boolean = true,
    var supportsExternalMusic: Boolean = true,
    var minRecordedChunkVideoDurationMs: Long = 1_000L,
    // beauty effect is available only when masks are supported and this is not empty
    val fenriroMaskBeauty: String? = "Beauty",
    // masks are disabled when this is null or empty
    val fenriroMasksAssetsPath: String? = "effects",
    // color effects are disabled when this is null or empty
    val fenriroColorEffectsAssetsPath: String? = "luts",
    val textOnMaskColorCountOnPage: Int = -1,
    val showCameraInfoAndPerformance: Boolean = false,
    var switchFacingOnDoubleTap: Boolean = true,
    val cameraFpsMode: CameraFpsMode = CameraFpsMode.default,
    // define is the first camera showed will be front or back facing camera
    var isStartFrontFacingFirst: Boolean = true,
    // save and use last camera facing to render next time
    var isSaveLastCameraFacing: Boolean = true,
    var supportsSwitchFacing: Boolean = true,

    var supportsAudioRateEqualsVideoSpeed: Boolean = false,
    var supportsGallery: Boolean = true,

    val videoDurations: List<Long> = listOf(
        maxRecordedTotalVideoDurationMs,
        60 * 1_000L, //1min
        30 * 1_000L, //30sec
        15 * 1_000L, //15sec
    ),
    val pipSourceVideoPlaybackVolume: Float = 0.5f,
    val pipCaptureAudioVolume: Float = 0.5f,
) {
    /**
     * Beauty depends on masks too, so an empty masks path turns beauty off even when
     * fenriroMaskBeauty is set. With the defaults both strings are non-empty, so this is true. It
     * is a getter, so each read re-checks the current values.
     */
    internal val supportsBeautificationEffect get() = supportsMasks && !fenriroMaskBeauty.isNullOrEmpty()
    /**
     * Both null and "" count as disabled. Turning masks off this way also turns off beauty.
     */
    internal val supportsMasks get() = !fenriroMasksAssetsPath.isNullOrEmpty()
    /**
     * This is independent of masks. Only an empty luts path turns color effects off.
     */
    internal val supportsColorEffects get() = !fenriroColorEffectsAssetsPath.isNullOrEmpty()
}

/**
 * Camera fragment settings
 */

const val SUPPORTS_CAMERA_EXTERNAL_MUSIC = true

/**
 * This flag enables/disables ability for user to record video with speed
 * different from 1.0x. This flag enables/disables speed controls.
 *
 * See also [SUPPORTS_AUDIO_RATE_EQUALS_VIDEO_SPEED].
 */
const val SUPPORTS_CAMERA_SPEED_RECORDING = true

/**
 * If set to true then camera fragment starts with front facing camera
 */
private val START_FRONT_FACING_FIRST = true

/**
 * If set to true then save camera facing flag between camera fragment lifecycles
 */
private val SAVE_LAST_CAMERA_FACING = true

/**
 * Enables/disables gallery support inside camera fragment
 */
private val SUPPORTS_GALLERY = true

/**
 * Enables/disables switching between camera sides with corresponding button
 */
const val SUPPORTS_SWITCH_FACING = true

/**
 * Enables/disables ability to switch between front/back camera by double tap anywhere on
 * the screen
 *
 */
private val SWITCH_FACING_ON_DOUBLE_TAP = true


/**
 * Enables/disables flashlight support
 */
private val SUPPORTS_FLASHLIGHT = true

/**
 * Enables/disables ability to take photo when short tap anywhere in viewport
 */
private val TAKE_PHOTO_ON_TAP = false

/**
 * Enables/disables of pause and resume video recording functionality.
 * User can record several small videos and all they will be saved as a single
 * file. If it is false then single video recording can be produced per Camera
 * session
 */
private val SUPPORTS_MULTI_RECORDS = true

/**
 * Enables/disables ability to record video with muted microphone
 */
private val SUPPORTS_MUTE_MIC = true

/**
 * If set to true then video with any modified speed (fast forwarded or slowed down)
 * will have its speed changed plus audio track will be
 * played with corresponding to video speed which permanently changes audio pitch.
 * If set to false then video track will be the thing that changes its speed
 */
private val SUPPORTS_AUDIO_RATE_EQUALS_VIDEO_SPEED = false

/**
 * Shows current camera Face Ar SDK version and device performance measures
 */
private val SHOW_CAMERA_INFO_AND_PERFORMANCE = false

/**
 * Sets format of Mask name TextView with opened color selector UI
 */
private val TEXT_ON_MASK_COLOR_COUNT_ON_PAGE_FILL_CONTENT = -1

/**
 * Where camera mask samples folder is located
 */
private val MASK_ASSETS_PATH = "effects"

/**
 * The path where beauty masks are located inside [MASK_ASSETS_PATH]
 */
private val BEAUTY_MASK_PATH = "Beauty"

/**
 * Where color samples are located
 */
private val COLOR_ASSETS_PATH = "luts"

/**
 * Maximum duration of the video that can be recorded
 */
private val MAX_TOTAL_VIDEO_DURATION_MS = 120_000L

/**
 * Minimum duration of the video that can be recorded
 */
private val MIN_TOTAL_VIDEO_DURATION_MS = 3_000L

/**
 * Minimum duration of one fragment in recorded video
 */
private val MIN_RECORDED_FRAGMENT_DURATION_MS = 1_000L

/**
 * Shows/hides video duration selector
 */
private val SHOW_VIDEO_DURATION_SWITCHER = true
