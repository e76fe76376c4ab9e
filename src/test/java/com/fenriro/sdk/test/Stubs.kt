package com.fenriro.sdk.test

import java.lang.reflect.Proxy

/**
 * An interface whose calls the test answers; anything unanswered gives the type's zero.
 * With [calls], each call's name and arguments are kept there.
 */
inline fun <reified T> stub(
    calls: MutableList<Pair<String, List<Any?>>>? = null,
    noinline answer: (String, Array<Any?>?) -> Any? = { _, _ -> null }
): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        calls?.add(method.name to args.orEmpty().toList())
        answer(method.name, args) ?: when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            java.lang.Float.TYPE -> 0f
            else -> null
        }
    } as T
