/*
 * Koin definition function: Koin passes the resolving scope and the call's parameters to invoke,
 * and the returned object becomes the AnimationProvider binding; the scope is not used either.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.music.data.EmptyVoiceRecordTimerAnimationProvider
import com.fenriro.sdk.core.data.AnimationProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Supplies the AnimationProvider as an EmptyVoiceRecordTimerAnimationProvider and ignores the
 * passed parameters.
 */
internal object VoiceRecordTimerAnimationProviderDefinition : Function2<Scope, ParametersHolder, AnimationProvider> {
    override fun invoke(scope: Scope, it: ParametersHolder): AnimationProvider = EmptyVoiceRecordTimerAnimationProvider()
}
