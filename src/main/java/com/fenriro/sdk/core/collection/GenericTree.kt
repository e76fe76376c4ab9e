package com.fenriro.sdk.core.collection

/**
 * A tree of values: a node holds its [value] and its subtrees.
 */
class GenericTree<T>(val value: T) {
    val children: MutableList<GenericTree<T>> = mutableListOf()
}
