/*
 * Default bindings of the export module. They give an export directory under the app's files dir,
 * publishing and session cleaning that do nothing, and an error parser that maps every failure to
 * EXPORT_RESULT_ERROR. They also give a one-file params provider and the managers that tie these
 * together through Koin lookups.
 */
package com.fenriro.sdk.export.di

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.export.data.DefaultExportNotificationManager
import com.fenriro.sdk.export.data.DefaultExportParamsProvider
import com.fenriro.sdk.export.data.DefaultPublishManager
import com.fenriro.sdk.export.data.EmptyExportSessionHelper
import com.fenriro.sdk.export.data.ExportBundleProvider
import com.fenriro.sdk.export.data.ExportError
import com.fenriro.sdk.export.data.ExportErrorParser
import com.fenriro.sdk.export.data.ExportNotificationManager
import com.fenriro.sdk.export.data.ExportParamsProvider
import com.fenriro.sdk.export.data.ExportSessionHelper
import com.fenriro.sdk.export.data.PublishManager
import com.fenriro.sdk.export.internal.EditorExportDataProvider
import com.fenriro.sdk.export.internal.ExportDataProvider
import com.fenriro.sdk.export.internal.ExportManager
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// The definitions of VeExportKoinModule; each is called in its Koin definition with the
// application context.

internal fun Scope.exportDirUri(context: Context): Uri =
    Uri.fromFile(File(context.filesDir, "export"))

/**
 * A delay in milliseconds, handed to EditorExportDataProvider as previewOffsetMs through the
 * qualifier exportPreviewOffsetMs.
 */
internal fun Scope.exportPreviewOffsetMs(context: Context): Long = 1000L

internal fun Scope.publishManager(context: Context): PublishManager = DefaultPublishManager()

internal fun Scope.exportSessionHelper(context: Context): ExportSessionHelper =
    EmptyExportSessionHelper()

/**
 * Ignores the throwable. INVALID_LICENSE never comes from here; the flow manager sets it itself.
 */
internal fun Scope.exportErrorParser(context: Context): ExportErrorParser =
    ExportErrorParser { ExportError.EXPORT_RESULT_ERROR }

/**
 * Finds the export directory by the qualifier exportDir.
 */
internal fun Scope.exportParamsProvider(context: Context): ExportParamsProvider =
    DefaultExportParamsProvider(get(named("exportDir")))

/**
 * The three get() calls resolve by the constructor's parameter types.
 */
internal fun Scope.exportManager(context: Context): ExportManager =
    ExportManager(get(), get(), get(), DurationExtractor())

/**
 * Every collaborator except the context is resolved from the same Koin scope; a missing binding
 * fails when this is built.
 */
internal fun Scope.exportDataProvider(context: Context): ExportDataProvider =
    EditorExportDataProvider(
        context = context,
        imageSaverHelper = get(),
        previewOffsetMs = get(named("exportPreviewOffsetMs")),
        exportManager = get(),
        maskRendererFactory = get(),
        videoDecoderFactory = get(),
        exportParamsProvider = get(),
        mediaSizeResolver = get(),
        hardwareClassProvider = get()
    )

/**
 * Needs the context to post notifications and read string resources.
 */
internal fun Scope.exportNotificationManager(context: Context): ExportNotificationManager =
    DefaultExportNotificationManager(context)

/**
 * An empty bundle: the editor flow binds its own provider with the session's data.
 */
internal fun Scope.exportBundleProvider(context: Context): ExportBundleProvider =
    ExportBundleProvider { _, _ -> CompletableDeferred(Bundle()) }

internal fun Scope.slideShowSourceVideoDurationMs(context: Context): Long = 3_000L
