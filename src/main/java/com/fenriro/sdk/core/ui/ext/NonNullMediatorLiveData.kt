package com.fenriro.sdk.core.ui.ext

import androidx.lifecycle.MediatorLiveData

/**
 * Mediator that only ever holds non-null values, filled by nonNull().
 */
class NonNullMediatorLiveData<T> : MediatorLiveData<T>()
