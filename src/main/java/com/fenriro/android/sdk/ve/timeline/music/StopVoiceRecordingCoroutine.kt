package com.fenriro.android.sdk.ve.timeline.music

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.android.sdk.ve.timeline.music.domain.MusicEffectError
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.ve.ext.getSpeedPosition
import com.fenriro.sdk.ve.media.WavWriter
import com.fenriro.sdk.veui.domain.VoiceRecord
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import java.util.UUID

internal fun MusicEditorViewModel.stopVoiceRecordingCoroutine() {
    voiceRecorder.stopRecording()
    muteAudio(false)
    // Falls back to 0 when the player has not reported a position.
    stopVoiceRecordPosition = playerPositionMsData.value ?: 0
    //Positions adjusted for the speed effects on the timeline
    val startPositionWithoutAccelerations = effectsRepository.effects.speedStack.getSpeedPosition(
            startVoiceRecordPosition.toLong())
    val stopPositionWithoutAccelerations = effectsRepository.effects.speedStack.getSpeedPosition(
            stopVoiceRecordPosition.toLong())

    // Measured between speed-adjusted positions, so it can differ from the raw stop minus start.
    val durationWithoutAccelerations = stopPositionWithoutAccelerations -
            startPositionWithoutAccelerations

    //Don't allow less than minVoiceRecordingMs
    if (durationWithoutAccelerations < musicEditorConfig.minVoiceRecordingMs) {
        // A too-short take is discarded and no effect is added.
        baseEffectError.postValue(Event(MusicEffectError.InvalidVoiceRecordingDurationError))
        resetVoiceRecording()
        return
    }

    //Now apply the voice recording
    val voiceFile = voiceRecorder.recordingFile
    // The record keeps the raw player positions, while the effect uses the speed-adjusted
    // duration.
    voiceRecord = VoiceRecord(
        ParcelUuid(UUID.randomUUID()),
        startVoiceRecordPosition,
        stopVoiceRecordPosition,
        voiceFile.absolutePath
    )
    // Writes the recorded bytes into voiceFile as WAV before its uri is used below.
    WavWriter.makeWav(
        voiceFile,
        voiceRecorder.recordedBytesArray,
        voiceRecorder.channels,
        voiceRecorder.sampleRate
    )
    voiceRecord?.apply {
        val uri = Uri.fromFile(voiceFile)
        // The same speed-adjusted duration fills every length argument of the effect.
        effectsRepository.addMusicEffect(
            EditorMusicEffect(
                id,
                uri,
                durationWithoutAccelerations,
                0L,
                startPositionMs,
                1.0F,
                0,
                uri,
                durationWithoutAccelerations,
                null,
                FadeEffect.EMPTY,
                "",
                durationWithoutAccelerations,
                null,
                MusicEffectType.VOICE
            )
        )
    }
}
