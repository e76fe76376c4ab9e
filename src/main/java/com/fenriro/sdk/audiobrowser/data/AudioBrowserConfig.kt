package com.fenriro.sdk.audiobrowser.data

/**
 * What the audio browser offers: remote tracks with the device library, remote tracks only, or
 * the device library only.
 */
enum class AudioBrowserConfig { REMOTE_LOCAL, REMOTE, LOCAL }

interface AudioBrowserConfigProvider {
    var config: AudioBrowserConfig
}
