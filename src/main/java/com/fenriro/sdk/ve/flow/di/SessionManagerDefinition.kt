/*
 * Koin definition function for SessionManager. Koin calls invoke with the scope being resolved and
 * the call's parameters. The manager is built from bindings looked up in that scope, and the
 * parameters are not used.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.cameraui.session.CameraSessionProvider
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.ve.flow.session.SessionManager
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.session.EditorSessionProvider
import com.fenriro.sdk.veui.session.VideoTrimmerSessionProvider
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The argument order in invoke must match SessionManager's constructor. The Context comes from
 * androidContext(), and every other argument is a get() lookup.
 */
internal object SessionManagerDefinition : Function2<Scope, ParametersHolder, SessionManager> {
  /**
   * Resolves eight dependencies when the factory runs. Any unbound type, or a Koin start without
   * androidContext, fails here before SessionManager is constructed.
   */
  override operator fun invoke(scope: Scope, it: ParametersHolder): SessionManager = SessionManager(scope.get<CameraSessionHelper>(),
      scope.get<SessionParamsProvider>(), scope.get<EditorSessionProvider>(), scope.get<VideoTrimmerSessionProvider>(),
      scope.get<CameraSessionProvider>(), scope.get<EditorSessionHelper>(), scope.androidContext(), scope.get<DraftManager>())
}
