/*
 * Builds a CaptionsPreference from the Context resolved in the Koin scope, so this object can be
 * registered directly as a Koin definition.
 */
package com.fenriro.sdk.ve.flow.di

import android.content.Context
import com.fenriro.sdk.veui.data.captions.CaptionsPreference
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CaptionsPreferenceFactory : Function2<Scope, ParametersHolder, CaptionsPreference> {
    override fun invoke(scope: Scope, params: ParametersHolder): CaptionsPreference {
        return CaptionsPreference(scope.get<Context>())
    }
}
