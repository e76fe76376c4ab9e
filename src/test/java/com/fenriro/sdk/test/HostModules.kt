package com.fenriro.sdk.test

import com.fenriro.sdk.arcloud.di.ArCloudKoinModule
import com.fenriro.sdk.audiobrowser.di.AudioBrowserKoinModule
import com.fenriro.sdk.effectplayer.adapter.FenriroEffectPlayerKoinModule
import com.fenriro.sdk.export.di.VeExportKoinModule
import com.fenriro.sdk.gallery.di.GalleryKoinModule
import com.fenriro.sdk.playback.di.VePlaybackSdkKoinModule
import com.fenriro.sdk.token.storage.di.TokenStorageKoinModule
import com.fenriro.sdk.ve.di.VeSdkKoinModule
import com.fenriro.sdk.ve.flow.di.VeFlowKoinModule
import com.fenriro.sdk.veui.di.VeUiSdkKoinModule
import org.koin.core.module.Module

/** The SDK's Koin modules in the order that example/ExampleApplication.kt starts them. */
fun hostModules(): List<Module> = listOf(
    VeSdkKoinModule().module,
    VeExportKoinModule.module,
    VeFlowKoinModule().module,
    VeUiSdkKoinModule().module,
    VePlaybackSdkKoinModule().module,
    ArCloudKoinModule.module,
    FenriroEffectPlayerKoinModule().module,
    GalleryKoinModule().module,
    TokenStorageKoinModule().module,
    AudioBrowserKoinModule().module
)
