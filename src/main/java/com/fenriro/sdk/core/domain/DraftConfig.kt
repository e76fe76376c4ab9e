package com.fenriro.sdk.core.domain

/**
 * Whether and how the editor keeps the work as a draft when the user moves on.
 */
enum class DraftConfig {
    /** Asks whether to save a draft, then goes on to export. */
    ENABLED_ASK_TO_SAVE,

    /** Asks whether to save a draft; after saving, export is not shown. */
    ENABLED_ASK_IF_SAVE_NOT_EXPORT,

    /** Saves the draft without asking. */
    ENABLED_SAVE_BY_DEFAULT,

    /** Keeps no draft. */
    DISABLED
}
