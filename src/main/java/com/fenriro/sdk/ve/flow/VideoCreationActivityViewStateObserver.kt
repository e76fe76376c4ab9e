/*
 * Property delegate that turns each view state assigned on the video creation activity into UI
 * changes once the new value is stored. Normal hides the blur view and the loading dialog; import
 * and export states show a loading screen and forward progress to the dialog provider; a draft
 * export only shows its screen.
 */
package com.fenriro.sdk.ve.flow

import com.fenriro.sdk.core.ui.ext.setVisibleOrGoneWithAlpha
import com.fenriro.sdk.core.ui.widget.blur.BlurView
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class VideoCreationActivityViewStateObserver(
    initialValue: VideoCreationActivity.ViewState,
    private val activity: VideoCreationActivity
) : ObservableProperty<VideoCreationActivity.ViewState>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: VideoCreationActivity.ViewState,
        newValue: VideoCreationActivity.ViewState
    ) {
        when (newValue) {
            is VideoCreationActivity.ViewState.Normal -> {
                activity.findViewById<BlurView>(R.id.videoCreationBlurView).setVisibleOrGoneWithAlpha(false)
                activity.viewModel.loadingDialogProvider.hide(activity.supportFragmentManager)
            }

            is VideoCreationActivity.ViewState.ImportVideo -> {
                // The first progress of an import shows the screen (the view model posts none at
                // 0); every value, the first included, is published.
                if (oldValue !is VideoCreationActivity.ViewState.ImportVideo) {
                    activity.showImportLoadingScreen()
                }
                activity.viewModel.loadingDialogProvider.publishProgress(newValue.progress)
            }

            is VideoCreationActivity.ViewState.ExportVideo -> {
                // Progress 0 opens the export screen without publishing; later values only
                // publish, so ExportVideo(0) then ExportVideo(25) shows the screen once and
                // publishes 25.
                if (newValue.progress == 0) {
                    activity.showExportLoadingScreen()
                } else {
                    activity.viewModel.loadingDialogProvider.publishProgress(newValue.progress)
                }
            }

            is VideoCreationActivity.ViewState.ExportDraft -> {
                activity.showExportDraftLoadingScreen()
            }
        }
    }
}
