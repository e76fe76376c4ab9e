/*
 * Helpers that look fragments up in an activity's support fragment manager, either by fixed tag or
 * by the names of the top back-stack entries; a null activity gives null.
 */
package com.fenriro.sdk.ve.flow

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fenriro.sdk.cameraui.ui.CameraFragment
import com.fenriro.sdk.veui.ui.editor.EditorFragment
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerFragment

internal fun VideoCreationActivity?.getCameraFragment() = this?.fragmentByTag<CameraFragment>("CameraFragment")

internal fun VideoCreationActivity?.getEditorFragment() = this?.fragmentByTag<EditorFragment>("EditorFragment")

internal fun VideoCreationActivity?.getTrimmerFragment() = this?.fragmentByTag<VideoTrimmerFragment>("VideoTrimmerFragment")

internal inline fun <reified T : Fragment> AppCompatActivity.fragmentByTag(tag: String) = findFragmentBy(tag, T::class.java)

internal fun <T : Fragment> AppCompatActivity.findFragmentBy(tag: String, clazz: Class<T>): T? {
    val fragment = supportFragmentManager.findFragmentByTag(tag)
    // Class.cast throws ClassCastException if the fragment under the tag is of another type; a
    // missing tag gives null.
    return if (fragment != null) clazz.cast(fragment) else null
}

internal fun AppCompatActivity?.getCurrentFragment(): Fragment? {
    return if (
        this != null
        && supportFragmentManager != null
        && supportFragmentManager.backStackEntryCount > 0
    ) {
        // The top back-stack entry's name is used as a tag, so a fragment is found only when it
        // was added under a tag equal to that name.
        supportFragmentManager.findFragmentByTag(
            supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).name
        )
    } else null
}

internal fun AppCompatActivity?.getPreviousFragment(): Fragment? {
    return if (
        this != null
        && supportFragmentManager != null
        && supportFragmentManager.backStackEntryCount > 1
    ) {
        // Same lookup one entry below the top; with exactly one entry this returns null.
        supportFragmentManager.findFragmentByTag(
            supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 2).name
        )
    } else null
}
