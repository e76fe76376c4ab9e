package com.fenriro.android.sdk.camera

/**
 * Gives the camera SDK manager, created once and kept until [clear].
 */
interface CameraSdkManagerProvider {

    fun provide(): CameraSdkManager

    fun clear()
}
