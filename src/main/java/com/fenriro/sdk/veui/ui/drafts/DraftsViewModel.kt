/*
 * Merges the flow of all drafts with the current-draft flow through DraftsDataCombiner into a
 * LiveData list for the screen. User choices are emitted as one-shot Event-wrapped DraftAction
 * values for the screen to observe. Deletion runs on the IO dispatcher inside viewModelScope, so
 * it is cancelled if the ViewModel is cleared.
 */
package com.fenriro.sdk.veui.ui.drafts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.PopUpDialogProvider
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class DraftsViewModel(
    val draftOptionsDialogProvider: PopUpDialogProvider,
    private val draftManager: DraftManager
) : ViewModel() {

    /**
     * combine emits only after both flows have emitted at least once, and asLiveData collects only
     * while the LiveData has active observers.
     */
    val draftsData: LiveData<List<Draft>> = draftManager.allDrafts.combine(draftManager.current, DraftsDataCombiner()).asLiveData()

    private val _draftActionData = MutableLiveData<Event<DraftAction>>()
    val draftActionData: LiveData<Event<DraftAction>>
        get() = _draftActionData


    fun sendDraftRemoveIntentEvent(data: Draft) {
        _draftActionData.value = Event(DraftAction.RemoveIntent(data))
    }

    /**
     * Only emits an event for observers; nothing here changes draftManager's current draft.
     */
    fun setCurrentDraft(draft: Draft) {
        _draftActionData.value = Event(DraftAction.CurrentChanged(draft))
    }

    fun removeDraft(draft: Draft) {
        viewModelScope.launch(CoroutineDispatcherProvider.IO) {
            draftManager.delete(draft)
        }
    }

    sealed class DraftAction {
        data class RemoveIntent(val draft: Draft) : DraftAction()
        data class CurrentChanged(val draft: Draft) : DraftAction()
    }
}
