package com.fenriro.sdk.core.data

/**
 * How a query sorts by date; the name of DESC is the SQL keyword that follows the column.
 */
enum class SortOrder {
    NONE,
    DESC
}
