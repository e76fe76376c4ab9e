/*
 * Supplies the music-track ContentFeatureProvider, typed to TrackData and Fragment, by returning a
 * new SimpleMusicTrackProvider on each invoke. Neither the Koin scope nor the call parameters are
 * consulted.
 */
package com.fenriro.sdk.veui.di

import androidx.fragment.app.Fragment
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.SimpleMusicTrackProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MusicTrackProviderFactory : Function2<Scope, ParametersHolder, ContentFeatureProvider<TrackData, Fragment>> {
    override fun invoke(scope: Scope, params: ParametersHolder): ContentFeatureProvider<TrackData, Fragment> {
        return SimpleMusicTrackProvider()
    }
}
