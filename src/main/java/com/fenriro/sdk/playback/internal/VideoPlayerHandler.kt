/*
 * Turns player commands from any caller thread into Android Messages and runs them in queue order
 * on this handler's looper, each one calling the matching method of a VideoPlayerThread. Each send
 * method packs its arguments into the message's what, arg1, arg2 and obj slots, and handleMessage
 * reads them back from the same slots. So a sender and its branch in handleMessage must change
 * together. The VideoPlayerThread is reached through WeakHandler's getThread(). When that returns
 * null, every message is dropped.
 */
package com.fenriro.sdk.playback.internal

import android.os.Message
import android.util.Size
import android.view.Surface
import com.fenriro.sdk.core.threads.WeakHandler
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import java.util.concurrent.CountDownLatch

internal class VideoPlayerHandler(
    renderThread: VideoPlayerThread
) : WeakHandler<VideoPlayerThread>(renderThread) {
    /**
     * The what codes used by handleMessage. They only need to be distinct, not contiguous; any
     * code not listed here makes handleMessage throw.
     */
    companion object {
        private const val MSG_RELEASE_RESOURCES = 1

        private const val MSG_SURFACE_CREATED = 2
        private const val MSG_SURFACE_CHANGED = 3
        private const val MSG_SURFACE_DESTROYED = 4
        private const val MSG_SETUP_CALLBACK = 10
        private const val MSG_VIDEO_RANGES = 11
        private const val MSG_PLAY = 12
        private const val MSG_PAUSE = 13
        private const val MSG_SEEK_TO = 14
        private const val MSG_SET_VIDEO_VOLUME = 15

        private const val MSG_SET_RENDER_SIZE = 6
        private const val MSG_SET_SCALE_TYPE = 18
        private const val MSG_SET_LUT_INTENSITY = 45

        // visual effects
        private const val MSG_SET_EFFECTS = 30
        private const val MSG_CLEAR_VISUAL_EFFECTS = 31

        // state effects
        private const val MSG_ENABLE_SPEED_EFFECTS = 32
        private const val MSG_ENABLE_OBJECT_EFFECTS = 33
        private const val MSG_SET_MASK_EFFECTS_LISTENER = 34

        // audio effects
        private const val MSG_SET_MUSIC_EFFECTS = 50

        private const val MSG_TAKE_SCREENSHOT = 60
    }

    fun sendSurfaceCreated(surface: Surface) {
        sendMessage(obtainMessage(MSG_SURFACE_CREATED, surface))
    }

    fun sendSurfaceChanged(width: Int, height: Int) {
        // Width goes in arg1 and height in arg2, in the order handleMessage passes them to
        // handleSurfaceChanged.
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height))
    }

    /**
     * Returns Handler.sendMessage's result, which is false when the message could not be queued. A
     * caller can use it to tell whether the barrier message was queued at all.
     */
    fun sendSurfaceDestroyed(barrier: CountDownLatch): Boolean {
        return sendMessage(obtainMessage(MSG_SURFACE_DESTROYED, barrier))
    }

    fun sendSeekTo(totalPosition: Int) {
        // Drops any seek still waiting so only the newest target runs. For example, seeks to 1000,
        // 2000 and 3000 sent before the looper reaches them leave only 3000.
        removeMessages(MSG_SEEK_TO)
        // The position travels boxed in obj, not in arg1, and is read back with as Int.
        sendMessage(obtainMessage(MSG_SEEK_TO, totalPosition))
    }

    fun sendShutdown() {
        // Passing null removes every pending message and posted runnable, so queued commands are
        // discarded. Release is the next message handled unless more are sent after this call.
        removeCallbacksAndMessages(null)
        sendMessage(obtainMessage(MSG_RELEASE_RESOURCES))
    }

    fun sendRenderSize(size: Size) {
        sendMessage(obtainMessage(MSG_SET_RENDER_SIZE, size))
    }

    fun sendVideoRanges(ranges: List<VideoRecordRange>, seekTotalPositionMs: Int) {
        // The seek position goes in arg1 and arg2 is unused. The ranges list rides in obj,
        // matching how handleMessage reads them.
        sendMessage(obtainMessage(MSG_VIDEO_RANGES, seekTotalPositionMs, 0, ranges))
    }

    fun sendPlay(repeat: Boolean) {
        // The flag is packed into arg1 as an int and decoded with getBooleanFromInt in
        // handleMessage. The speed and object effect flags instead travel boxed in obj.
        sendMessage(obtainMessage(MSG_PLAY, getIntForBoolean(repeat), 0))
    }

    fun sendPause() {
        sendMessage(obtainMessage(MSG_PAUSE))
    }

    fun setupCallback(callback: VideoPlayer.Callback?) {
        sendMessage(obtainMessage(MSG_SETUP_CALLBACK, callback))
    }

    fun sendSetVideoVolume(videoVolume: Float) {
        sendMessage(obtainMessage(MSG_SET_VIDEO_VOLUME, videoVolume))
    }

    fun sendScaleType(scaleType: PlayerScaleType) {
        sendMessage(obtainMessage(MSG_SET_SCALE_TYPE, scaleType))
    }

    fun setMusicEffects(musicEffects: List<MusicEffect>) {
        sendMessage(obtainMessage(MSG_SET_MUSIC_EFFECTS, musicEffects))
    }

    fun sendSetEffects(effects: List<TypedTimedEffect<*>>) {
        sendMessage(obtainMessage(MSG_SET_EFFECTS, effects))
    }

    fun sendClearEffects() {
        sendMessage(obtainMessage(MSG_CLEAR_VISUAL_EFFECTS))
    }

    fun sendEnableSpeedEffects(enable: Boolean) {
        sendMessage(obtainMessage(MSG_ENABLE_SPEED_EFFECTS, enable))
    }

    fun sendEnableObjectEffects(enable: Boolean) {
        sendMessage(obtainMessage(MSG_ENABLE_OBJECT_EFFECTS, enable))
    }

    fun sendSetLutIntensity(intensity: Float) {
        sendMessage(obtainMessage(MSG_SET_LUT_INTENSITY, intensity))
    }

    fun sendTakeScreenshot() {
        sendMessage(obtainMessage(MSG_TAKE_SCREENSHOT))
    }

    fun sendSetMaskEffectsListener(listener: VideoPlayer.MaskEffectsListener?) {
        sendMessage(obtainMessage(MSG_SET_MASK_EFFECTS_LISTENER, listener))
    }

    override fun handleMessage(msg: Message) {
        // With no thread to call, the message is silently consumed.
        val videoPlayerThread = getThread() ?: return
        when (msg.what) {
            MSG_RELEASE_RESOURCES -> videoPlayerThread.release()
            MSG_SURFACE_CREATED -> videoPlayerThread.handleSurfaceCreated(msg.obj as Surface)
            MSG_SURFACE_CHANGED -> videoPlayerThread.handleSurfaceChanged(msg.arg1, msg.arg2)
            MSG_SURFACE_DESTROYED -> videoPlayerThread.handleSurfaceDestroyed(msg.obj as CountDownLatch)
            MSG_SET_SCALE_TYPE -> videoPlayerThread.handleScaleType(msg.obj as PlayerScaleType)
            MSG_SET_RENDER_SIZE -> videoPlayerThread.handleSetRenderSize(msg.obj as Size)
            // The generic cast is unchecked at runtime, so a list of the wrong element type passes
            // here and fails only where its elements are used.
            MSG_VIDEO_RANGES -> videoPlayerThread.handleVideoRanges(msg.obj as List<VideoRecordRange>, msg.arg1)
            MSG_SEEK_TO -> videoPlayerThread.handleSeekTo(msg.obj as Int)
            MSG_PLAY -> videoPlayerThread.handlePlay(getBooleanFromInt(msg.arg1))
            MSG_PAUSE -> {
                videoPlayerThread.handlePause()
            }
            MSG_SET_VIDEO_VOLUME -> videoPlayerThread.handleVideoVolume(msg.obj as Float)
            // as? lets a null callback through as null. A plain as to the non-null type would
            // throw when obj is null.
            MSG_SETUP_CALLBACK -> videoPlayerThread.setupCallback(msg.obj as? VideoPlayer.Callback)
            MSG_SET_LUT_INTENSITY -> videoPlayerThread.handleSetLutIntensity(msg.obj as Float)
            MSG_SET_EFFECTS -> videoPlayerThread.handleSetEffects(msg.obj as List<TypedTimedEffect<*>>)
            MSG_CLEAR_VISUAL_EFFECTS -> videoPlayerThread.clearVisualEffects()
            MSG_ENABLE_SPEED_EFFECTS -> videoPlayerThread.handleEnableSpeedEffects(msg.obj as Boolean)
            MSG_ENABLE_OBJECT_EFFECTS -> videoPlayerThread.handleEnableObjectEffects(msg.obj as Boolean)
            MSG_SET_MUSIC_EFFECTS -> videoPlayerThread.handleSetMusicEffects(msg.obj as List<MusicEffect>)
            MSG_TAKE_SCREENSHOT -> videoPlayerThread.handleTakeScreenshot()
            // Same null-tolerant cast as for the callback, so a null listener reaches the thread
            // unchanged.
            MSG_SET_MASK_EFFECTS_LISTENER -> videoPlayerThread.handleSetMaskEffectsListener(msg.obj as? VideoPlayer.MaskEffectsListener)
            else -> throw RuntimeException("Unknown message ${msg.what}")
        }
    }
}
