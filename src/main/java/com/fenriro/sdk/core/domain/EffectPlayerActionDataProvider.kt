package com.fenriro.sdk.core.domain

import com.fenriro.sdk.core.effects.ArEffectInfo

/**
 * Base class that encapsulates all ARFX actions signatures that should be called in different
 * application states. These actions are defined inside different AR effects on the other hand.
 * This class helps to abstract such actions and unify approach of action invocation for all
 * AR effects that support such actions.
 *
 * By default [doOnActivate] returns `listOf('stopMusic()', 'hideInteractive()')` and all other
 * actions return empty list. If you want to use any action feature in your ARFX effects then
 * you need to override the following methods:
 *  - [doOnActivate]
 *  - [doOnStartRecording]
 *  - [doOnStopRecording]
 *  - [doAction]
 */
abstract class EffectPlayerActionDataProvider {

    /**
     * Provides data that will be passed to player AR effect's action when recording was started.
     *
     * @return empty list by default.
     */
    open fun doOnStartRecording(params: ArEffectActionParams = ArEffectActionParams.Empty): List<String> = emptyList()

    /**
     * Provides data that will be passed to player AR effect's action when recording was stopped.
     *
     * @return empty list by default.
     */
    open fun doOnStopRecording(params: ArEffectActionParams = ArEffectActionParams.Empty): List<String> = emptyList()

    /**
     * Provides data that will be passed to player AR effect's action in frame previewing/recording.
     *
     * @return empty list by default.
     */
    open fun doAction(params: ArEffectActionParams = ArEffectActionParams.Empty): List<String> = emptyList()

    /**
     * Provides data that will be passed to player AR effect's action when this effect was
     * activated for using it. Method [doOnActivate] may be used in case of need any initialization
     * or configuration of effect to work properly.
     *
     * @return `listOf('stopMusic()', 'hideInteractive()')` by default.
     */
    open fun doOnActivate(
        params: ArEffectActionParams = ArEffectActionParams.Empty
    ): List<String> = listOf("stopMusic()", "hideInteractive()")

    /**
     * Info about current AR effect.
     */
    abstract val effectInfo: ArEffectInfo

}
