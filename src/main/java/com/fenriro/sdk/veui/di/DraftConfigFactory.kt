/*
 * Koin factory that fixes the draft configuration to DraftConfig.ENABLED_ASK_TO_SAVE whatever
 * scope or parameters are supplied.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.domain.DraftConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DraftConfigFactory : (Scope, ParametersHolder) -> DraftConfig {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DraftConfig = DraftConfig.ENABLED_ASK_TO_SAVE
}
