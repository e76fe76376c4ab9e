/*
 * Resolves the owner each time it is invoked and returns that owner's ViewModelStore, so the store
 * is looked up lazily.
 */
package com.fenriro.sdk.veui.ui.editor

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class EditorViewModelStoreProvider(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStore  {
    override fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}
