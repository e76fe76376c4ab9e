package com.fenriro.sdk.veui.ui.interaction

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Returns the [ViewModelStore] of the view model store owner given
 */
class SharedViewModelStoreProvider(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStore {
    /**
     * The owner is fetched on each call, so the store follows its current owner.
     */
    override fun invoke(): ViewModelStore = ownerProducer.invoke().viewModelStore
}
