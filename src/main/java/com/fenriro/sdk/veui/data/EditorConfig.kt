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

/**
 * As a data class, equals, hashCode and copy() cover every constructor property, including the
 * mutable ones.
 */
data class EditorConfig(

    /** Total duration of media items should not be less than this value **/
    var minTotalVideoDurationMs: Long = MIN_TOTAL_VIDEO_DURATION_MS,

    /** Total duration of media items should not exceed this value **/
    var maxTotalVideoDurationMs: Long = MAX_TOTAL_VIDEO_DURATION_MS,

    /** Max number of media sources **/
    var maxMediaSources: Int = MAX_MEDIA_SOURCES,

    /** Min video duration in ms that can be supported **/
    var trimmerMinSourceVideoDurationMs: Long = MIN_SOURCE_VIDEO_DURATION_MS,

    /** Vibration duration in ms on some special trimmer actions **/
    val trimmerActionVibrationDurationMs: Long = TRIMMER_ACTION_VIBRATION_DURATION_MS,

    /** Duration shown on one screen of the trimmer timeline **/
    val trimmerTimelineOneScreenDurationMs: Long = TRIMMER_TIMELINE_ONE_SCREEN_DURATION_MS,

    /** Default duration of an image added to the slideshow **/
    var slideShowSourceVideoDurationMs: Long = SLIDESHOW_MULTIPLE_IMAGE_DURATION_MS,

    var slideShowFromGalleryAnimationEnabled: Boolean = SLIDESHOW_FROM_GALLERY_ANIMATION_ENABLED,

    var slideShowFromPhotoAnimationEnabled: Boolean = SLIDESHOW_FROM_PHOTO_ANIMATION_ENABLED,

    var editorSupportsTimeEffects: Boolean = SUPPORTS_EDITOR_TIME_EFFECTS,

    var editorSupportsMaskEffects: Boolean = SUPPORTS_EDITOR_MASK_EFFECTS,

    var editorSupportsVisualEffects: Boolean = SUPPORTS_EDITOR_VISUAL_EFFECTS,

    var editorSupportsMusicMixer: Boolean = SUPPORTS_EDITOR_MUSIC_MIXER,

    val editorFenriroColorEffectsAssetsPath: String? = COLOR_EFFECTS_ASSETS_PATH,

    var gallerySupportsVideo: Boolean = GALLERY_SUPPORTS_VIDEO,

    var gallerySupportsImage: Boolean = GALLERY_SUPPORTS_IMAGE,

    /** Max text symbols **/
    var textOnVideoMaxSymbols: Int = TEXT_ON_VIDEO_MAX_SYMBOLS_UNSPECIFIED,

    val supportsInteractionQuestion: Boolean = SUPPORTS_INTERACTION_QUESTION,

    val supportsInteractionQuiz: Boolean = SUPPORTS_INTERACTION_QUIZ,

    val supportsInteractionInterest: Boolean = SUPPORTS_INTERACTION_INTEREST,

    val supportsInteractionPoll: Boolean = SUPPORTS_INTERACTION_POLL,

    var stickersApiKey: String = DEFAULT_STICKERS_API_KEY,

    val supportsStickersOnVideo: Boolean = true,

    var supportsTextOnVideo: Boolean = SUPPORTS_EDITOR_TEXT_ON_VIDEO,

    val showEditorConfig: Boolean = SHOW_EDITOR_CONFIG,

    /** If set to true, it enables trim function for recorded videos **/
    var supportsTrimRecordedVideo: Boolean = SUPPORTS_TRIM_RECORDED_VIDEO,

    /** If set to true, it enables transition function for video snippets **/
    var supportsTransitions: Boolean = SUPPORTS_TRANSITIONS,

    /** If set to true, it enables gallery button on trimmer screen **/
    var supportsGalleryOnTrimmer: Boolean = SUPPORTS_GALLERY_ON_TRIMMER,

    /** If set to true, it enables gallery button on the cover frame screen **/
    var supportsGalleryOnCover: Boolean = SUPPORTS_GALLERY_ON_COVER,

    /** Giphy rating used as search parameter **/
    var giphyRating: String = "",

    /** Set true to enable blur effect, false to disable it **/
    var supportsBlurEffect: Boolean = true,

    /* The fields below are set by the SDK's Koin module from the host's bool and integer resources. */

    var startSquareCamera: Boolean = false,
    var startSquareGallery: Boolean = false,
    var applySquareReelTransform: Boolean = false,
    var isSpeedEnabled: Boolean = false,
    var isSpeedGuidesEnabled: Boolean = false,
    var speedPresetIndex: Int = 0,
    var isSpeedBeatEdit: Boolean = false,
    var isForceMetronome: Boolean = false,
    var isAudioInTextEnabled: Boolean = false,
    var speedUpScaleFactor: Int = 1,
    var enableSlowMotion: Boolean = false,
    var isSoundEnhancerEnabled: Boolean = false,
    var isVoiceModulatorEnabled: Boolean = false,
    var mainTrackColorFilterResId: Int = 0,
    var saveDraftActionDelay: Long = 0,
    var isExternalAudioEnabled: Boolean = false,
    var showImagesOnTimeline: Boolean = false,
    var canceledVideoColorFilterResId: Int = 0,
    var isBackgroundEnabled: Boolean = false,
    var isSaveDraftEnabled: Boolean = true,
    var isTransitionEnabled: Boolean = SUPPORTS_TRANSITIONS,
    var isEditBeatEnabled: Boolean = false,
    var isSoundEnhancerManually: Boolean = false,
    var isTimeToBeatInRecordEnabled: Boolean = false,
    var isArEventListenerEnabled: Boolean = false,
    var isTransitionShowOnTouch: Boolean = false,
    var maxStickersCount: Int = Int.MAX_VALUE,
    var maxCaptionsCount: Int = Int.MAX_VALUE,
    var maxVideoSourceDurationMs: Long = MAX_TOTAL_VIDEO_DURATION_MS,
    var maxSlideShowVideoCount: Int = MAX_MEDIA_SOURCES,
    var minVideoSourceDurationMs: Long = MIN_SOURCE_VIDEO_DURATION_MS,
    var isExportWithAudioTrimEnabled: Boolean = false,
) {
    init {
        // The check runs only at construction, including every copy(), and throws
        // IllegalArgumentException when both gallery flags are false. Both are var, so setting
        // them later is not checked again.
        require(gallerySupportsVideo || gallerySupportsImage) {
            "Either \"gallerySupportsVideo\" or \"gallerySupportsImage\" should be enabled in EditorConfig"
        }
    }

    // Derived on every read, so it always follows the four interaction flags. It is true if any
    // one of them is set; all four default to false, so it is false by default.
    val editorSupportsInteractionEffects: Boolean
        get() = supportsInteractionQuestion
                || supportsInteractionQuiz
                || supportsInteractionInterest
                || supportsInteractionPoll

    // Both null and "" turn color effects off. The default "luts" turns them on.
    val editorSupportsColorEffects: Boolean
        get() = !editorFenriroColorEffectsAssetsPath.isNullOrEmpty()
}
