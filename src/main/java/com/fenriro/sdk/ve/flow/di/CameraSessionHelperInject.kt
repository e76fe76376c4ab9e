/*
 * Deferred lookup of CameraSessionHelper: each invoke asks the stored Koin scope for it again,
 * passing along the optional qualifier and parameter supplier.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class CameraSessionHelperInject(
	val scope: Scope,
	val qualifier: Qualifier?,
	val parameters: (() -> ParametersHolder)?
) : Function0<CameraSessionHelper> {
	override fun invoke(): CameraSessionHelper = scope.get<CameraSessionHelper>(
		qualifier = qualifier,
		parameters = parameters,
	)
}
