/*
 * Builds the editor's effect catalogue from the Koin scope. Visual effects are filtered through
 * the enabled-effects provider and sorted by a named order. Transitions are sorted only when their
 * own order list is non-empty. Speed and equalizer effects pass through straight from
 * VideoEffectsHelper.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.data.EnabledEffectsProvider
import com.fenriro.sdk.core.data.OrderProvider
import com.fenriro.sdk.core.ext.sortWithOrder
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.veui.domain.EditorEffects
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object EditorEffectsFactory : Function2<Scope, ParametersHolder, EditorEffects> {
    override fun invoke(scope: Scope, params: ParametersHolder): EditorEffects {
        val context = scope.androidContext()
        val effectProvider = scope.get<EnabledEffectsProvider>(named("fxEffectsProvider")).provide()
        val effects = VideoEffectsHelper.takeAvailableFxEffects(context, effectProvider)

        val order = scope.get<OrderProvider>(named("fxEffectsOrderProvider")).provide()
        // The key lambda passes each effect's name resolved from nameRes, so the order list is
        // compared with those localized strings.
        val sortedVisualEffects = effects.sortWithOrder(order) { provider ->
            context.getString(provider.nameRes)
        }

        val transitions = VideoEffectsHelper.takeAvailableTransitionEffects(context)
        val transitionOrderProvider = scope
            .get<OrderProvider>(named("transitionEffectsOrderProvider"))
        // An empty transition order keeps the helper's list as returned. Otherwise transitions are
        // keyed by id rather than by name.
        val sortedTransitions = when {
            transitionOrderProvider.provide().isEmpty() -> transitions
            else -> transitions.sortWithOrder(transitionOrderProvider.provide()) { provider ->
                provider.id
            }
        }

        return EditorEffects(
            visual = sortedVisualEffects,
            time = VideoEffectsHelper.takeAvailableSpeedEffects(context),
            equalizer = VideoEffectsHelper.takeAvailableEqualizerEffects(context),
            transitions = sortedTransitions
        )
    }
}
