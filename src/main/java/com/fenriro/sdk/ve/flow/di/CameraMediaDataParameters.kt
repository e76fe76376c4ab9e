package com.fenriro.sdk.ve.flow.di

import org.koin.core.parameter.ParametersHolder

/**
 * The parameters of the camera's "mediaDataProvider" lookup: one Boolean, false, so the gallery
 * opens inside the flow (as the trimmer's lookup does).
 */
internal object CameraMediaDataParameters : ParametersHolder(mutableListOf<Any?>(false))
