package com.fenriro.sdk.ve.flow.provider

import com.fenriro.sdk.core.data.OrderProvider

/** No preferred order: effects are shown as they come. */
class EmptyOrderProvider : OrderProvider {
    override fun provide(): List<String> = emptyList()
}
