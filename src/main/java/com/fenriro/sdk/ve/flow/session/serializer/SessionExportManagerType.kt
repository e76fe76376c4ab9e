package com.fenriro.sdk.ve.flow.session.serializer

/** How a draft is exported: packed in one zip file or written to a folder. */
enum class SessionExportManagerType {
    ZIP,
    FOLDER
}
