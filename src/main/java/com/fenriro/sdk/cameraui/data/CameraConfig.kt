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
