/*
 * Drives a themed RecordButtonView through photo and video capture animations and relays their
 * completion to callbacks set by the camera UI. provideView has to come first: it creates and
 * caches the view, and state changes made before that go through a null view and are dropped.
 * Callbacks default to no-ops. Each callback field is read inside the completion lambda, so one
 * replaced mid-animation is the one that runs.
 */
package com.fenriro.sdk.ve.flow.provider

import android.content.Context
import androidx.appcompat.view.ContextThemeWrapper
import com.fenriro.sdk.cameraui.data.CameraRecordingAnimationProvider
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.ve.flow.R
import com.fenriro.sdk.ve.flow.widget.RecordButtonView

class RecordButtonAnimationProvider : CameraRecordingAnimationProvider {

    private var animationView: RecordButtonView? = null
    /**
     * Invoked when the start-video-record animation completes.
     */
    private var onStartRecordingAnimationCallback: () -> Unit = {}
    /**
     * Receives the Boolean that the view hands back when the stop-video-record animation ends.
     */
    private var onEndRecordingAnimationCallback: (Boolean) -> Unit = {}
    /**
     * Shared by the Capture and CountdownCapture paths and invoked when either animation
     * completes.
     */
    private var onEndTakenPictureAnimationCallback: () -> Unit =
        {}

    override fun provideView(context: Context): RecordButtonView {
        // Reuses the cached view; once it exists, the context passed in is ignored.
        return animationView ?: buildView(context)
    }

    private fun buildView(context: Context): RecordButtonView {
        val themeWrapper = ContextThemeWrapper(
            context,
            context.getResIdFromAttr(R.attr.recordButtonStyle)
        )
        return RecordButtonView(
            themeWrapper
        ).also {
            animationView = it
        }
    }

    override fun setOnStartRecordingAnimationCallback(callback: () -> Unit) {
        onStartRecordingAnimationCallback = callback
    }

    override fun setOnEndRecordingAnimationCallback(callback: (Boolean) -> Unit) {
        onEndRecordingAnimationCallback = callback
    }

    override fun setOnEndTakenPictureAnimationCallback(callback: () -> Unit) {
        onEndTakenPictureAnimationCallback = callback
    }

    /**
     * Pause and resume of recording leave the button's current animation untouched.
     */
    override fun animatePauseRecording() {
        // do nothing
    }

    override fun animateResumeRecording() {
        // do nothing
    }

    override fun setRecordingPhotoState(state: CameraRecordingAnimationProvider.PhotoState) {
        when (state) {
            // Idle resets the view regardless of which photo animation was running.
            CameraRecordingAnimationProvider.PhotoState.Idle -> animationView?.reset()
            CameraRecordingAnimationProvider.PhotoState.Capture -> {
                animationView?.animateTakePhoto {
                    onEndTakenPictureAnimationCallback.invoke()
                }
            }

            CameraRecordingAnimationProvider.PhotoState.Countdown -> {
                // Starts the capturing animation with no completion callback; only
                // CountdownCapture later reports the taken picture.
                animationView?.animateStartPhotoCapturing()
            }

            CameraRecordingAnimationProvider.PhotoState.CountdownCapture -> {
                animationView?.animateStopPhotoCapturing {
                    onEndTakenPictureAnimationCallback.invoke()
                }
            }

            CameraRecordingAnimationProvider.PhotoState.StopCountdown -> {
                // Same stop animation as CountdownCapture but with no callback, so cancelling a
                // countdown never reports a taken picture.
                animationView?.animateStopPhotoCapturing()
            }
        }
    }

    override fun setRecordingVideoState(state: CameraRecordingAnimationProvider.VideoState) {
        when (state) {
            is CameraRecordingAnimationProvider.VideoState.Idle -> animationView?.reset()
            is CameraRecordingAnimationProvider.VideoState.StartRecord -> {
                // nothing to animate when no recording time is left
                if (state.availableDurationMs <= 0L) {
                    // This return leaves setRecordingVideoState entirely, so with
                    // availableDurationMs = 0 no animation runs and the start callback is never
                    // invoked.
                    return
                }

                animationView?.animateStartVideoRecord {
                    onStartRecordingAnimationCallback.invoke()
                }
            }

            is CameraRecordingAnimationProvider.VideoState.StopRecord -> {
                // The view's Boolean result is passed unchanged to the end-recording callback.
                animationView?.animateStopVideoRecord {
                    onEndRecordingAnimationCallback.invoke(it)
                }
            }
        }
    }
}
