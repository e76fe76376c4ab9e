package com.fenriro.sdk.veui.ui.trimmer

import android.content.Context
import android.view.View

import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.TrimmerResultObserver

private class TrimmerResultObserverImpl(
    private val fragment: VideoTrimmerFragment,
    context: Context,
    startTime: Long,
    endTime: Long
) : TrimmerResultObserver(
    context,
    startTime,
    endTime
) {

    override fun doOnSuccess(success: VideoTrimmerViewModel.TrimmerResult.Success) {
        // Without an attached callback the successful result is dropped.
        fragment.actionCallback?.onTrimmerOpenEditor(success.videoRecordRanges, success.trackData)
    }

    /**
     * Shows the wait dialog with the loading text until success or failure.
     */
    override fun doOnProgress() {
        with(fragment.binding) {
            trimmerWaitDialog.visibility = View.VISIBLE
            trimmerWaitDialog.setText(R.string.alert_loading)
        }
    }

    override fun doOnFailure(failure: Failure) {
        // The dialog is hidden on every failure; a snackbar appears only when a message exists.
        fragment.binding.trimmerWaitDialog.visibility = View.GONE
        failure.message?.let {
            fragment.binding.trimmerParentView.showSnackbar(it)
        }
    }
}
