/*
 * Supplies the ViewModelStore of the owner that ownerProducer returns at call time.
 */
package com.fenriro.sdk.veui.ui.trimmer

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerProducer().viewModelStore
}
