package com.fenriro.sdk.veui.ui.drafts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.ext.replaceFragment
import com.fenriro.sdk.veui.R
import java.lang.ref.WeakReference

/**
 * The "draftsContentProvider" of the flow: a draft is chosen on the drafts screen, so the content
 * always needs UI. handleResult opens [DraftsFragment] in the flow's fragment container (on the
 * back stack); the chosen draft reaches the host through its OnDraftResultHandler.
 */
class DraftsContentProvider : ContentFeatureProvider<Draft, FragmentActivity> {

    override fun requestContent(context: Context, extras: Bundle?): ContentFeatureProvider.Result<Draft> =
        ContentFeatureProvider.Result.RequestUi(Intent(ACTION_OPEN_DRAFTS))

    override fun handleResult(
        hostComponent: WeakReference<FragmentActivity>,
        intent: Intent?,
        block: (Draft?) -> Unit
    ) {
        if (intent?.action != ACTION_OPEN_DRAFTS) return
        val activity = hostComponent.get() ?: return
        activity.supportFragmentManager.replaceFragment(
            fragment = DraftsFragment.newInstance(),
            tag = DraftsFragment.TAG,
            containerViewId = R.id.videoCreationFragmentContainer,
            addToBackStack = true
        )
    }

    companion object {
        const val ACTION_OPEN_DRAFTS = "com.fenriro.sdk.veui.action.OPEN_DRAFTS"
    }
}
