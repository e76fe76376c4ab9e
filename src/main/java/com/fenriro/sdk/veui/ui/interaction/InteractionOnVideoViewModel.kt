package com.fenriro.sdk.veui.ui.interaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.veui.data.InterestLoader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Looks up interests while the user types into an interest interaction: each query waits
 * [largeTaskLaunchDelayMillis] and replaces the one before, so only the last text typed is looked
 * up; an empty query clears the list.
 */
class InteractionOnVideoViewModel(
    private val interestLoader: InterestLoader,
    private val largeTaskLaunchDelayMillis: Long
) : ViewModel() {

    private val _interestsData = MutableLiveData<InterestResult>()
    val interestsData: LiveData<InterestResult> = _interestsData

    private var loadJob: Job? = null

    fun loadInterests(query: String?) {
        loadJob?.cancel()
        if (query.isNullOrBlank()) {
            _interestsData.value = InterestResult.Success(emptyList())
            return
        }
        loadJob = viewModelScope.launch {
            delay(largeTaskLaunchDelayMillis)
            _interestsData.value = try {
                InterestResult.Success(interestLoader.loadInterests(query))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                InterestResult.Failure(e)
            }
        }
    }
}
