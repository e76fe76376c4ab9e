package com.fenriro.sdk.core

// Recording video resolution
sealed interface VideoResolution {
    /**
     * Optimal and Original carry no fixed size or bitrate.
     */
    object Optimal : VideoResolution {}

    /**
     * @param size - VGA240: 240, VGA360: 360, VGA480: 480, QHD540: 540,
     * HD: 720, FHD: 1080, QHD: 1440, UHD: 2160
     *
     * @param bitrateBps - Video encoding bitrate in bps.
     */
    enum class Exact(val size: Int, val bitrateBps: Int) : VideoResolution {
        /**
         * Bitrates grow with size, from 1,024,000 bps at 240 to 20,971,520 bps at 2160.
         */
        VGA240(240, 1024 * 1000),
        VGA360(360, 1200 * 1024),
        VGA480(480, 2000 * 1024),
        QHD540(540, 2400 * 1024),
        HD(720, 3600 * 1024),
        FHD(1080, 5800 * 1024),
        QHD(1440, 10 * 1024 * 1024),
        UHD(2160, 20 * 1024 * 1024)
    }

    object Original : VideoResolution {}
}
