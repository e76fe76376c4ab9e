package com.fenriro.sdk.ve.flow.session

import android.content.Context
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.DraftsHelper

/** The drafts of [draftManager], for the drafts screen. */
class DraftsHelperImpl(
    private val context: Context,
    private val draftManager: DraftManager
) : DraftsHelper
