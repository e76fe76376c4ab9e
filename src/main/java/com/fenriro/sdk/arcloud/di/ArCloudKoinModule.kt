/*
 * Builds the Koin dependency graph for the AR cloud effects SDK. The API service is built with the
 * network-availability interceptor, and the remote data source uses that service's API. The local
 * data source reads through the database's DAO. The backend and internal repositories are
 * assembled from those parts, and the repository provider wraps the backend one. Data sources,
 * repositories and the asset provider share one IO dispatcher through the "ioDispatcher"
 * qualifier.
 */
package com.fenriro.sdk.arcloud.di

import android.content.Context
import android.net.ConnectivityManager
import com.fenriro.sdk.arcloud.data.source.ArEffectsRepository
import com.fenriro.sdk.arcloud.data.source.ArEffectsRepositoryProvider
import com.fenriro.sdk.arcloud.data.source.BackendArEffectsRepository
import com.fenriro.sdk.arcloud.data.source.InternalArEffectsRepository
import com.fenriro.sdk.arcloud.data.source.local.EffectsDatabase
import com.fenriro.sdk.arcloud.data.source.local.EffectsLocalDataSource
import com.fenriro.sdk.arcloud.data.source.remote.ArCloudNetworkExceptionProvider
import com.fenriro.sdk.arcloud.data.source.remote.EffectsApiService
import com.fenriro.sdk.arcloud.data.source.remote.EffectsRemoteDataSource
import com.fenriro.sdk.arcloud.data.source.remote.NetworkExceptionProvider
import com.fenriro.sdk.arcloud.ext.NetworkAvailabilityInterceptor
import com.fenriro.sdk.arcloud.manager.ArEffectsAssetsManager
import com.fenriro.sdk.arcloud.manager.ArEffectsPreviewManager
import com.fenriro.sdk.arcloud.manager.ArEffectsResourceManager
import com.fenriro.sdk.arcloud.provider.AssetEffectsProvider
import kotlinx.coroutines.Dispatchers
import okhttp3.Interceptor
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

object ArCloudKoinModule {

    val module = module {

        // Named, so consumers must ask for it with this qualifier. An unqualified get() of a
        // CoroutineDispatcher would not match it.
        single(named("ioDispatcher")) { Dispatchers.IO }

        /**
         * ABSTRACTIONS
         */
        single<Interceptor>(named("networkAvailabilityInterceptor")) {
            // Both arguments are resolved by the constructor's parameter types. One of them can
            // match the ConnectivityManager factory below.
            NetworkAvailabilityInterceptor(get(), get())
        }
        factory {
            // Bound with factory, so each resolution performs a fresh system-service lookup
            // instead of caching one instance.
            androidContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
        single<NetworkExceptionProvider> {
            ArCloudNetworkExceptionProvider()
        }
        single { EffectsApiService(get(named("networkAvailabilityInterceptor"))) }
        // The cloud URL is passed with inject, so it is resolved lazily, on first access, not when
        // this data source is built.
        single { EffectsRemoteDataSource(get<EffectsApiService>().effectsApi, inject(named("arEffectsCloudUrl")), get(), get(named("ioDispatcher"))) }
        // The database is declared at the end of the module. That works because Koin resolves
        // get() when an instance is created, not in declaration order.
        single { EffectsLocalDataSource(get<EffectsDatabase>().effectDao(), get(named("ioDispatcher"))) }

        /**
         * REPOSITORIES
         */
        single<ArEffectsRepository>(named("backendArEffectsRepository")) {
            // Both repositories bind the same ArEffectsRepository type. They can only be told
            // apart, and fetched, by their qualifiers.
            BackendArEffectsRepository(
                get(),
                get(),
                get(),
                get(),
                get(named("ioDispatcher"))
            )
        }

        single<ArEffectsRepository>(named("internalArEffectsRepository")) {
            InternalArEffectsRepository(
                get(),
                get(),
                get(named("ioDispatcher"))
            )
        }

        // Created eagerly at Koin start, so this provider and its backend repository, local data
        // source and database are built then, not on first request.
        single(createdAtStart = true) {
            // The backend repository is handed in: the licence's AR cloud effects merged with the
            // asset ones, downloaded when picked.
            ArEffectsRepositoryProvider(
                get(named("backendArEffectsRepository")),
                get(named("ioDispatcher"))
            )
        }

        /**
         * MANAGERS
         */
        single(named("arEffectsCloudUrl")) { "" }
        // Gets the application's assets and its private files directory.
        single { ArEffectsResourceManager(androidApplication().assets, androidApplication().filesDir) }
        single { ArEffectsAssetsManager() }
        single { ArEffectsPreviewManager() }
        single {
            AssetEffectsProvider(
                androidApplication(),
                get(),
                get(),
                get(named("ioDispatcher"))
            )
        }

        /**
         * PROVIDERS
         */
        single {
            // A single, so the whole app shares one database instance.
            EffectsDatabase.buildDatabase(androidApplication())
        }

    }
}
