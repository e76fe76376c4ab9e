/*
 * Enumerates entry points and parses them by exact enum name, falling back to CAMERA otherwise.
 */
package com.fenriro.sdk.ve.domain

enum class EntryPoint {
    CAMERA,
    TRIMMER,
    GALLERY,
    DRAFTS,
    EDITOR,
    PIP;

    companion object {
        @JvmStatic
        val DEFAULT = CAMERA

        @JvmStatic
        fun fromString(value: String?): EntryPoint {
            for (entryPoint in EntryPoint.values()) {
                if (entryPoint.toString() == value) {
                    return entryPoint
                }
            }
            // A null, misspelled or differently cased value matches nothing and yields DEFAULT.
            return DEFAULT
        }
    }
}

fun EntryPoint.isDrafts(): Boolean = this == EntryPoint.DRAFTS
