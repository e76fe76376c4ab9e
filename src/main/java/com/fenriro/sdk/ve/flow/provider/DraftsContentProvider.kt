package com.fenriro.sdk.ve.flow.provider

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.ext.replaceFragment
import com.fenriro.sdk.ve.flow.R
import com.fenriro.sdk.veui.ui.drafts.DraftsFragment
import java.lang.ref.WeakReference

/**
 * Drafts are picked on a screen: the request asks for UI, and the result shows the drafts list in
 * the host's fragment container; the picked draft is opened by the drafts screen itself.
 */
class DraftsContentProvider : ContentFeatureProvider<Draft, FragmentActivity> {

    override fun requestContent(context: Context, extras: Bundle?): ContentFeatureProvider.Result<Draft> =
        ContentFeatureProvider.Result.RequestUi(Intent(ACTION_SHOW_DRAFTS).apply { extras?.let(::putExtras) })

    override fun handleResult(
        hostComponent: WeakReference<FragmentActivity>,
        intent: Intent?,
        block: (Draft?) -> Unit
    ) {
        hostComponent.get()?.supportFragmentManager?.replaceFragment(
            DraftsFragment.newInstance(),
            TAG,
            R.id.videoCreationFragmentContainer,
            true
        )
    }

    private companion object {
        const val ACTION_SHOW_DRAFTS = "com.fenriro.sdk.ve.flow.SHOW_DRAFTS"
        const val TAG = "DraftsFragment"
    }
}
