package com.fenriro.sdk.veui.data.captions

/**
 * Whether captions can be made for the editor's sources: AVAILABLE, NO_SPEECH (the sound can't
 * carry speech to recognise) or NOT_AVAILABLE (the sources don't allow captions).
 */
enum class CaptionProcessingValidationType {
    AVAILABLE,
    NO_SPEECH,
    NOT_AVAILABLE
}
