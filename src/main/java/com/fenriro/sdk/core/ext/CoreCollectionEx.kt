package com.fenriro.sdk.core.ext

/**
 * Sorts by the position of each element's key in [orderProvider]: listed elements come first, in
 * that order, and the others follow in their current order.
 */
fun <T> List<T>.sortWithOrder(orderProvider: List<String>, sortKeyProvider: (T) -> String): List<T> {
    val positions = orderProvider.withIndex().associate { (index, key) -> key to index }
    return sortedBy { positions[sortKeyProvider(it)] ?: Int.MAX_VALUE }
}

/**
 * Replaces the whole content of this list with [items].
 */
fun <T> MutableList<T>.replaceWith(items: List<T>) {
    val copy = items.toList()
    clear()
    addAll(copy)
}
