package com.fenriro.sdk.core.data

/**
 * Keeps the drafts' files in order for the drafts screen.
 */
interface DraftsHelper
