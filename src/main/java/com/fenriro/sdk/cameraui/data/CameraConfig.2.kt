package com.fenriro.sdk.cameraui.data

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
