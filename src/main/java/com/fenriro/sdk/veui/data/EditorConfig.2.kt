package com.fenriro.sdk.veui.data

/**
 * As a data class, equals, hashCode and copy() cover every constructor property, including the
 * mutable ones.
 */
data class EditorConfig(

    /** Total duration of media items should not be less than this value **/
    var minTotalVideoDurationMs: Long = 1000,

    /** Total duration of media items should not exceed this value **/
    var maxTotalVideoDurationMs: Long = 120_000,

    /** Max number of media sources **/
    var maxMediaSources: Int = 50,

    /** Min video duration in ms that can be supported **/
    var trimmerMinSourceVideoDurationMs: Long = 300,

    /** Vibration duration in ms on some special trimmer actions **/
    val trimmerActionVibrationDurationMs: Long = 3,

    /** Duration shown on one screen of the trimmer timeline **/
    val trimmerTimelineOneScreenDurationMs: Long = 10_000,

    /** Default duration of an image added to the slideshow **/
    var slideShowSourceVideoDurationMs: Long = 3_000,

    var slideShowFromGalleryAnimationEnabled: Boolean = true,

    var slideShowFromPhotoAnimationEnabled: Boolean = true,

    var editorSupportsTimeEffects: Boolean = true,

    var editorSupportsMaskEffects: Boolean = true,

    var editorSupportsVisualEffects: Boolean = true,

    var editorSupportsMusicMixer: Boolean = true,

    val editorFenriroColorEffectsAssetsPath: String? = "luts",

    var gallerySupportsVideo: Boolean = true,

    var gallerySupportsImage: Boolean = true,

    /** Max text symbols **/
    var textOnVideoMaxSymbols: Int = -1,

    val supportsInteractionQuestion: Boolean = false,

    val supportsInteractionQuiz: Boolean = false,

    val supportsInteractionInterest: Boolean = false,

    val supportsInteractionPoll: Boolean = false,

    var stickersApiKey: String = "<-- Paste Giphy key here to load gif images -->",

    val supportsStickersOnVideo: Boolean = true,

    var supportsTextOnVideo: Boolean = true,

    val showEditorConfig: Boolean = false,

    /** If set to true, it enables trim function for recorded videos **/
    var supportsTrimRecordedVideo: Boolean = true,

    /** If set to true, it enables transition function for video snippets **/
    var supportsTransitions: Boolean = true,

    /** If set to true, it enables gallery button on trimmer screen **/
    var supportsGalleryOnTrimmer: Boolean = true,

    /** If set to true, it enables gallery button on the cover frame screen **/
    var supportsGalleryOnCover: Boolean = true,

    /** Giphy rating used as search parameter **/
    var giphyRating: String = "",

    /** Set true to enable blur effect, false to disable it **/
    var supportsBlurEffect: Boolean = true,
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
