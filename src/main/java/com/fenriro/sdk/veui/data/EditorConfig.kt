package com.fenriro.sdk.veui.data

/**
 * Durations below are in milliseconds: 120000L is 2 minutes of total video, 1 * 1000L is a 1
 * second minimum, 3 * 1000L is 3 seconds per slideshow image, 10000L is 10 seconds per trimmer
 * screen, and 300L is a 0.3 second minimum source video.
 */
private const val SHOW_EDITOR_CONFIG = false

/** Enable gallery in trimmer */
private const val SUPPORTS_GALLERY_ON_TRIMMER = true

/** Place Gallery icon on main cover screen */
private const val SUPPORTS_GALLERY_ON_COVER = true

/** placeholder for dummy demo key for giphy api */
internal const val DEFAULT_STICKERS_API_KEY =
    "<-- Paste Giphy key here to load gif images -->"

/** Enable transitions */
private const val SUPPORTS_TRANSITIONS = true

/** Enable trimming of recorded video */
private const val SUPPORTS_TRIM_RECORDED_VIDEO = true

/** Enable image gallery */
private const val GALLERY_SUPPORTS_IMAGE = true

/** Enable video gallery */
private const val GALLERY_SUPPORTS_VIDEO = true

/**
 * Max possible duration of video in milliseconds
 */
private const val MAX_TOTAL_VIDEO_DURATION_MS = 120000L

/**
 * Minimal possible duration of video in milliseconds
 */
private const val MIN_TOTAL_VIDEO_DURATION_MS = 1 * 1000L

/**
 * Duration of images(photos) in milliseconds
 */
private const val SLIDESHOW_MULTIPLE_IMAGE_DURATION_MS = 3 * 1000L

/**
 * This holds a bare folder name, with no leading or trailing slash.
 */
private const val COLOR_EFFECTS_ASSETS_PATH = "luts" // asset path to color luts images

/**
 * Duration of vibration (in ms) on trimmer editor when trim zone meets the edges of video
 */
private const val TRIMMER_ACTION_VIBRATION_DURATION_MS = 3L

/**
 * Max number of media sources
 */
private const val MAX_MEDIA_SOURCES = 50

// MVP related configs

/**
 * Limit symbols in text on video mode.
 * Default value is [TEXT_ON_VIDEO_MAX_SYMBOLS_UNSPECIFIED] == unspecified.
 * This means that the number of symbols is not limited.
 */
const val TEXT_ON_VIDEO_MAX_SYMBOLS_UNSPECIFIED = -1

/* Music mixer capability */
private const val SUPPORTS_EDITOR_MUSIC_MIXER = true

/* Text on video mode capability */
private const val SUPPORTS_EDITOR_TEXT_ON_VIDEO = true

/* Visual effects mode capability */
private const val SUPPORTS_EDITOR_VISUAL_EFFECTS = true

/* Time effects mode capability */
private const val SUPPORTS_EDITOR_TIME_EFFECTS = true

/* Mask mode capability */
private const val SUPPORTS_EDITOR_MASK_EFFECTS = true

/* Poll Interactive Element capability */
private const val SUPPORTS_INTERACTION_POLL = false

/* Question Interactive Element capability */
private const val SUPPORTS_INTERACTION_QUESTION = false

/* Interest Interactive Element capability */
private const val SUPPORTS_INTERACTION_INTEREST = false

/* Quiz Interactive Element capability */
private const val SUPPORTS_INTERACTION_QUIZ = false

/**
 * Adding animation to the slideshow created from photo
 */
private const val SLIDESHOW_FROM_PHOTO_ANIMATION_ENABLED = true

/**
 * Adding animation to the slideshow created from gallery multiple items photo
 */
private const val SLIDESHOW_FROM_GALLERY_ANIMATION_ENABLED = true

/**
 * Duration of video shown on one screen of the trimmer timeline
 */
private const val TRIMMER_TIMELINE_ONE_SCREEN_DURATION_MS = 10000L

/**
 * Min duration restriction
 */
private const val MIN_SOURCE_VIDEO_DURATION_MS = 300L
