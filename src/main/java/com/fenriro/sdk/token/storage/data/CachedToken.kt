package com.fenriro.sdk.token.storage.data

import java.util.Date

/**
 * Represents a cached token
 *
 * @property token cached token value
 * @property date  date associated with the token
 */
data class CachedToken(
    val token: String,
    val date: Date
)
