package com.fenriro.sdk.core.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.Fragment

import java.lang.ref.WeakReference

/**
 * Media provider for hosts without a gallery: it provides no media and needs no UI.
 */
class EmptyMediaContentProvider : ContentFeatureProvider<List<Uri>, Fragment> {

    override fun requestContent(context: Context, extras: Bundle?): ContentFeatureProvider.Result<List<Uri>> =
        ContentFeatureProvider.Result.Content(emptyList())

    override fun handleResult(
        hostComponent: WeakReference<Fragment>,
        intent: Intent?,
        block: (List<Uri>?) -> Unit
    ) {
        block(emptyList())
    }
}
