package com.fenriro.sdk.core.data

import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps the drafts and which of them is being edited; each draft's files are placed by the
 * storage provider of its folder.
 */
interface DraftManager : StorageProviderFactory {
    val current: StateFlow<Draft>
    val allDrafts: StateFlow<List<Draft>>

    fun setCurrentDraft(draft: Draft, overwriteCover: Boolean = false, cleanPreviousIfEmpty: Boolean = false)

    fun addNewDraft(): Draft

    fun copy(draft: Draft = current.value, overwriteCover: Boolean = false): Draft

    fun delete(draft: Draft)

    fun update(draft: Draft)

    fun resetPreviousDraft()
}

interface StorageProviderFactory {
    /** The storage of the folder [rootDir], or of the current draft's folder when null. */
    fun getStorageProvider(rootDir: java.io.File? = null): MediaSessionStorageProvider
}

/** Whether the current draft is a copy being edited of a saved draft, its parent. */
fun isCurrentDraftInEdit(draftManager: DraftManager): Boolean = draftManager.current.value.parent != null
