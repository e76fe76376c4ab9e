/*
 * Starts Koin with the example host's modules under a granted license. It then resolves each
 * editor view model and each lookup the fragments make, collecting every failure instead of
 * stopping at the first. The license is granted before Koin starts and reset only after Koin
 * stops, so every resolution in between runs licensed.
 */
package com.fenriro.sdk.veui.di

import androidx.fragment.app.Fragment
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.TextOnMaskHandler
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.test.LicenseTestHelper
import com.fenriro.sdk.test.hostModules
import com.fenriro.sdk.ve.TestMedia
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.captions.CaptionsProcessor
import com.fenriro.sdk.veui.domain.DraftNameGenerator
import com.fenriro.sdk.veui.ui.InteractionOnVideoAppearanceParamsProvider
import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import com.fenriro.sdk.veui.ui.autocut.AutoCutViewModel
import com.fenriro.sdk.veui.ui.cover.CoverImageViewModel
import com.fenriro.sdk.veui.ui.drafts.DraftsViewModel
import com.fenriro.sdk.veui.ui.editor.EditorViewModel
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoViewModel
import com.fenriro.sdk.veui.ui.sharing.SharingActionHandler
import com.fenriro.sdk.veui.ui.sharing.VideoSharingViewModel
import com.fenriro.sdk.veui.ui.sticker.EditorStickersViewModel
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner

/**
 * The editor UI's module, loaded as the example host loads it (with the flow's module), gives every
 * screen what it asks for: each view model and each lookup that the fragments make.
 */
@RunWith(RobolectricTestRunner::class)
class VeUiSdkKoinModuleTest {

    /**
     * Set in start() from the started application and used by every lookup in the test.
     */
    private lateinit var koin: Koin

    @Before
    fun start() {
        LicenseTestHelper.grant()
        koin = startKoin {
            // Android-backed definitions resolve against the test media context.
            androidContext(TestMedia.context())
            modules(hostModules())
        }.koin
    }

    @After
    fun stop() {
        // Koin is stopped before the license is reset, the reverse of the order in start().
        stopKoin()
        LicenseTestHelper.reset()
    }

    @Test
    fun `every view model and lookup of the editor screens resolves`() {
        // Each entry pairs a label with a deferred lookup. Every lookup runs inside runCatching,
        // so one failure does not hide the rest. A failure is reported by its label and the
        // message of the last cause in its exception chain. The image loader needs a Fragment
        // passed as a parameter, and the draft duration formatter is looked up by its name
        // qualifier.
        val failed = listOf<Pair<String, () -> Any>>(
            "trimmer" to { koin.get<VideoTrimmerViewModel>() },
            "editor" to { koin.get<EditorViewModel>() },
            "cover" to { koin.get<CoverImageViewModel>() },
            "stickers" to { koin.get<EditorStickersViewModel>() },
            "drafts" to { koin.get<DraftsViewModel>() },
            "sharing" to { koin.get<VideoSharingViewModel>() },
            "interaction" to { koin.get<InteractionOnVideoViewModel>() },
            "interaction looks" to { koin.get<InteractionOnVideoAppearanceParamsProvider>() },
            "autocut" to { koin.get<AutoCutViewModel>() },
            "image loader" to { koin.get<ImageLoader> { parametersOf(Fragment()) } },
            "captions" to { koin.get<CaptionsProcessor>() },
            "text on mask" to { koin.get<TextOnMaskHandler>() },
            "text colours" to { koin.get<TextOnVideoColorProvider>() },
            "config" to { koin.get<EditorConfig>() },
            "confirmation" to { koin.get<ConfirmationDialogProvider>() },
            "draft durations" to { koin.get<DurationFormatter>(named("draftDurationFormatter")) },
            "draft names" to { koin.get<DraftNameGenerator>() },
            "sharing actions" to { koin.get<SharingActionHandler>() },
        ).mapNotNull { (name, resolve) ->
            runCatching { resolve() }.exceptionOrNull()?.let { "$name: ${generateSequence(it) { e -> e.cause }.last().message}" }
        }
        // Comparing with an empty list makes a failure print every label that did not resolve,
        // with its root message.
        assertEquals(emptyList<String>(), failed)
    }
}
