/*
 * Builds a SessionExportManager from the Koin scope, resolving every dependency at the moment the
 * factory runs. It first gathers the camera, video trimmer and editor session providers into one
 * list, in that order. Then it reads the SessionExportManagerType bound in the scope and
 * constructs either a zip-based or a folder-based manager. Both managers receive the same argument
 * list. That list includes the AR effects repository obtained through
 * ArEffectsRepositoryProvider.provide() and the validator qualified as "videoDataValidator".
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.arcloud.data.source.ArEffectsRepositoryProvider
import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.cameraui.session.CameraSessionProvider
import com.fenriro.sdk.core.data.SessionExportManager
import com.fenriro.sdk.core.session.SessionProvider
import com.fenriro.sdk.ve.flow.session.serializer.FolderSessionExportManager
import com.fenriro.sdk.ve.flow.session.serializer.SessionExportManagerType
import com.fenriro.sdk.ve.flow.session.serializer.ZipSessionExportManager
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Creates a [SessionExportManager] of the configured [SessionExportManagerType].
 */
internal fun VeFlowKoinModuleSessionExportManagerFactory(): Function2<Scope, ParametersHolder, SessionExportManager> =
    { scope, _ ->
        val sessionProviders = listOf<SessionProvider<*>>(
            scope.get<CameraSessionProvider>(),
            scope.get<VideoTrimmerSessionProvider>(),
            scope.get<EditorSessionProvider>()
        )

        when (scope.get<SessionExportManagerType>()) {
            // ZIP type selects the manager that packs the exported session into an archive.
            SessionExportManagerType.ZIP -> {
                // Untyped scope.get() calls infer their type from the constructor parameter at
                // each position, so reordering arguments changes which dependency is looked up.
                ZipSessionExportManager(
                    scope.androidContext(),
                    scope.get(),
                    scope.get<CameraSessionHelper>(),
                    scope.get<EditorSessionHelper>(),
                    sessionProviders,
                    scope.get(),
                    scope.get(),
                    scope.get(),
                    scope.get(),
                    scope.get<ArEffectsRepositoryProvider>().provide(),
                    scope.get(),
                    scope.get(qualifier = named("videoDataValidator")),
                    scope.get()
                )
            }

            // FOLDER type selects the folder-based manager.
            SessionExportManagerType.FOLDER -> {
                // Arguments mirror the ZIP branch one for one, so a constructor change in either
                // manager needs the matching list here updated.
                FolderSessionExportManager(
                    scope.androidContext(),
                    scope.get(),
                    scope.get<CameraSessionHelper>(),
                    scope.get<EditorSessionHelper>(),
                    sessionProviders,
                    scope.get(),
                    scope.get(),
                    scope.get(),
                    scope.get(),
                    scope.get<ArEffectsRepositoryProvider>().provide(),
                    scope.get(),
                    scope.get(qualifier = named("videoDataValidator")),
                    scope.get()
                )
            }
        }
    }
