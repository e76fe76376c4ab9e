package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.data.SessionJsonSerializerHelper
import com.fenriro.sdk.veui.domain.SerializableColorParams
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.serializeAllEffects(doAfterSerialization: () -> Unit) {
    SessionJsonSerializer.serializeEditorEffects(sessionHelper.getSessionParamsFile()) {

        val serializableMusicEffects =
            SessionJsonSerializerHelper.prepareMusicEffectsForSerialization(effectsRepository.musicEffects)
        val appliedObjectEffects = objectsEffectsData.value
        val objectEffectsFromAppSession = serializedEffects?.objectEffects
        // When the session list and the applied set differ in size (null counts as different), the
        // session list is written back unchanged, or an empty list if it is null. When both are
        // null, an empty set is prepared.
        val preparedObjectEffects = if (objectEffectsFromAppSession?.size != appliedObjectEffects?.size) {
            objectEffectsFromAppSession ?: emptyList()
        } else {
            SessionJsonSerializerHelper.prepareObjectEffectsForSerialization(
                appliedObjectEffects ?: emptySet(),
                sessionHelper
            )
        }
        SessionJsonSerializer.SerializedEditorEffects(
            color = SerializableColorParams(
                title = arEffectHandler.getLastLutEffect().getName()
            ),
            videoVolume = effectsRepository.getVideoVolume(),
            musicEffects = serializableMusicEffects,
            objectEffects = preparedObjectEffects,
            visualEffects = SessionJsonSerializerHelper.prepareTimedEffectsForSerialization(effectsRepository.effects)
        )
    }
    // Run the callback on the main dispatcher
    withContext(CoroutineDispatcherProvider.main) {
        doAfterSerialization()
    }
}
