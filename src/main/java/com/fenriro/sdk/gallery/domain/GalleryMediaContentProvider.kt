/*
 * Hands the gallery feature to a host fragment in two steps: requestContent packs the caller's
 * extras into an Intent and asks for UI, and handleResult reads those extras back as gallery
 * parameters. From them it builds pager arguments and shows a new GalleryPagerFragment in the
 * video-creation container of the host's activity. The external flag decides whether that fragment
 * replaces the current one or is added over it.
 */
package com.fenriro.sdk.gallery.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.fenriro.sdk.core.domain.ProvideMediaContentContract
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.ext.addFragment
import com.fenriro.sdk.core.ui.ext.replaceFragment
import com.fenriro.sdk.gallery.R
import com.fenriro.sdk.gallery.ui.GalleryPagerArgs
import com.fenriro.sdk.gallery.ui.GalleryPagerFragment
import java.lang.ref.WeakReference

internal class GalleryMediaContentProvider(
    private val external: Boolean
) : ContentFeatureProvider<List<Uri>, Fragment> {
    /**
     * Nothing is kept from the host here; handleResult receives the host on each call.
     */
    override fun init(hostComponent: WeakReference<Fragment>) {}

    override fun requestContent(context: Context, extras: Bundle?): ContentFeatureProvider.Result<List<Uri>> {
        val intent = Intent().apply { putExtras(extras) }
        return ContentFeatureProvider.Result.RequestUi(intent)
    }

    override fun handleResult(
        hostComponent: WeakReference<Fragment>,
        intent: Intent?,
        block: (List<Uri>?) -> Unit,
    ) {
        // A null intent, missing extras, params that obtainParams returns as null, or a host
        // fragment that has already been collected each ends the call without showing anything.
        intent?.extras?.let { bundle ->
            ProvideMediaContentContract.obtainParams(bundle)?.let { params ->
                val openGalleryMode = params.mode
                // Each media type is enabled only when it is listed in the requested types.
                val isVideoSelectionEnabled = params.types.contains(MediaType.Video)
                val isImageSelectionEnabled = params.types.contains(MediaType.Image)
                val maxPhotosCount = params.maxCount
                val minPhotosCount = params.minCount

                val args = GalleryPagerArgs(
                    isVideoSelectionEnabled,
                    isImageSelectionEnabled,
                    maxPhotosCount,
                    minPhotosCount,
                    openGalleryMode
                )

                // Both branches use the same tag and container and differ only in replacing versus
                // adding.
                if (external) {
                    hostComponent.get()?.apply {
                        requireActivity()?.apply {
                            supportFragmentManager?.apply {
                                replaceFragment(
                                    GalleryPagerFragment.newInstance(args),
                                    "GalleryContainer",
                                    R.id.videoCreationFragmentContainer,
                                    true
                                )
                            }
                        }
                    }
                } else {
                    hostComponent.get()?.apply {
                        requireActivity()?.apply {
                            supportFragmentManager?.apply {
                                addFragment(
                                    GalleryPagerFragment.newInstance(args),
                                    "GalleryContainer",
                                    R.id.videoCreationFragmentContainer,
                                    true
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
