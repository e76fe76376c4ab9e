/*
 * Registers the export feature's dependencies in one Koin module. Most are singletons built lazily
 * on first request, while the params and data providers are factories that give a new instance on
 * each lookup. One Uri and two Long values are told apart by string qualifiers, so consumers must
 * ask with the same names.
 */
package com.fenriro.sdk.export.di

import android.net.Uri
import com.fenriro.sdk.export.data.ExportBundleProvider
import com.fenriro.sdk.export.data.ExportErrorParser
import com.fenriro.sdk.export.data.ExportFlowManager
import com.fenriro.sdk.export.data.ExportNotificationManager
import com.fenriro.sdk.export.data.ExportParamsProvider
import com.fenriro.sdk.export.data.ExportSessionHelper
import com.fenriro.sdk.export.data.ForegroundExportFlowManager
import com.fenriro.sdk.export.data.PublishManager
import com.fenriro.sdk.export.internal.ExportDataProvider
import com.fenriro.sdk.export.internal.ExportManager
import org.koin.core.qualifier.named
import org.koin.dsl.module

object VeExportKoinModule {

    /**
     * Each get() is resolved by type from the Koin container when its definition is first built,
     * so every requested type must be registered by then.
     */
    val module = module {

        /**
         * Provide export directory
         */
        single<Uri>(named("exportDir")) { exportDirUri(get()) }

        /**
         * Provide preview offset for export
         */
        single<Long>(named("exportPreviewOffsetMs")) {
            exportPreviewOffsetMs(get())
        }

        single<PublishManager> { publishManager(get()) }

        single<ExportSessionHelper> { exportSessionHelper(get()) }

        /**
         * Provides default implementation for [ExportFlowManager].
         */
        single<ExportFlowManager> {
            // The directory is fetched with the "exportDir" qualifier, because a plain get() for
            // Uri would not match the named definition; clearExportDir is fixed at false.
            ForegroundExportFlowManager(
                exportDataProvider = get(),
                exportSessionHelper = get(),
                exportDir = get(named("exportDir")),
                clearExportDir = false,
                publishManager = get(),
                exportErrorParser = get(),
                exportBundleProvider = get(),
                analyticsEventsConverter = get()
            )
        }

        single<ExportErrorParser> { exportErrorParser(get()) }

        /**
         * Provides configuration for export
         */
        factory<ExportParamsProvider> { exportParamsProvider(get()) }

        single<ExportManager> { exportManager(get()) }

        // Being a factory, each injection point gets its own instance, while the single flow
        // manager receives one only at its creation.
        factory<ExportDataProvider> { exportDataProvider(get()) }

        single<ExportNotificationManager> { exportNotificationManager(get()) }

        /**
         * Provides datasource for export bundle
         */
        single<ExportBundleProvider> { exportBundleProvider(get()) }

        /**
         * Provides source video duration for slideshow export
         */
        single<Long>(named("slideShowSourceVideoDurationMs")) {
            // Its qualifier differs from "exportPreviewOffsetMs", so both Long singletons can
            // coexist.
            slideShowSourceVideoDurationMs(get())
        }
    }
}
