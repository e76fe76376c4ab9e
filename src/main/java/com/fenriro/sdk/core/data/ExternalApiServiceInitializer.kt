package com.fenriro.sdk.core.data

import android.os.Bundle

/**
 * Takes the keys and addresses of an outside service from the extras that the host passed in.
 */
interface ExternalApiServiceInitializer {
    fun initialize(extras: Bundle)
}
