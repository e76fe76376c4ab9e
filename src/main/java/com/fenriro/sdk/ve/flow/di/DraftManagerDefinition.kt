/*
 * Koin definition that provides DraftManagerImpl as the DraftManager. It is wired with the app
 * files directory, the URI, GIF and captions helpers, and the Android context from the scope.
 */
package com.fenriro.sdk.ve.flow.di

import android.app.Application
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.UriHelper
import com.fenriro.sdk.ve.flow.session.DraftManagerImpl
import com.fenriro.sdk.ve.processing.GifMaker
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DraftManagerDefinition :
    Function2<Scope, ParametersHolder, DraftManager> {
    /**
     * The two scope.inject arguments are synchronized Lazy values, so each is resolved on first
     * use rather than at construction, and only once across threads.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): DraftManager =
        DraftManagerImpl(
            scope.get<Application>().applicationContext.filesDir,
            scope.get<UriHelper>(),
            scope.inject(mode = LazyThreadSafetyMode.SYNCHRONIZED),
            scope.inject(mode = LazyThreadSafetyMode.SYNCHRONIZED),
            scope.get<GifMaker>(),
            scope.androidContext(),
            scope.get<CaptionsPreference>()
        )
}
