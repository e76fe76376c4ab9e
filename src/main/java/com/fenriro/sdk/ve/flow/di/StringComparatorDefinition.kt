/*
 * Koin definition that supplies a case-sensitive String comparator using String.compareTo, which
 * orders by character value, so "B" sorts before "a".
 */
package com.fenriro.sdk.ve.flow.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StringComparatorDefinition : Function2<Scope, ParametersHolder, java.util.Comparator<String>> {
    override fun invoke(scope: Scope, it: ParametersHolder): java.util.Comparator<String> =
        java.util.Comparator<String>(String::compareTo)
}
