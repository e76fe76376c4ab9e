/*
 * Connects a media-picking screen with its caller through the Activity Result API. The caller
 * builds request extras with createBundle, and the picker reads them back into Params with
 * obtainParams. The picker returns the chosen Uris under EXTRA_MEDIA_CONTENT_RESULT, which
 * parseResult turns into a list. The intent given to launch is used as is, so the caller supplies
 * the complete intent.
 */
package com.fenriro.sdk.core.domain

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf
import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.media.MediaType

class ProvideMediaContentContract : ActivityResultContract<Intent, List<Uri>?>() {

    companion object {
        const val EXTRA_MEDIA_CONTENT_REQUEST = "EXTRA_MEDIA_CONTENT_REQUEST"
        const val EXTRA_MEDIA_CONTENT_RESULT = "EXTRA_MEDIA_CONTENT_RESULT"

        private const val EXTRA_MEDIA_REQUEST_MODE = "EXTRA_MEDIA_REQUEST_MODE"
        private const val EXTRA_MEDIA_TYPE = "EXTRA_MEDIA_TYPE"
        private const val EXTRA_MEDIA_DATA_MAX_COUNT = "EXTRA_MEDIA_DATA_MAX_COUNT"
        private const val EXTRA_MEDIA_DATA_MIN_COUNT = "EXTRA_MEDIA_DATA_MIN_COUNT"
        private const val EXTRA_MEDIA_SUPPORTED_FORMATS = "EXTRA_MEDIA_SUPPORTED_FORMATS"

        const val DEFAULT_MIN_ITEMS_COUNT = 1

        /**
         * By default the request asks for exactly one item of every MediaType, limited to picture
         * and video formats.
         */
        fun createBundle(
            mode: OpenGalleryMode,
            types: List<MediaType> = MediaType.values().toList(),
            maxCount: Int = DEFAULT_MIN_ITEMS_COUNT,
            minCount: Int = DEFAULT_MIN_ITEMS_COUNT,
            supportedFormats: Set<String> =
                SupportedMediaResourceType.PICTURE.supportedFormats +
                        SupportedMediaResourceType.VIDEO.supportedFormats,
        ): Bundle = bundleOf(
            EXTRA_MEDIA_REQUEST_MODE to mode,
            EXTRA_MEDIA_TYPE to types,
            EXTRA_MEDIA_DATA_MAX_COUNT to maxCount,
            EXTRA_MEDIA_DATA_MIN_COUNT to minCount,
            EXTRA_MEDIA_SUPPORTED_FORMATS to supportedFormats,
        )

        fun obtainParams(bundle: Bundle): Params {
            val minCount = bundle.getInt(EXTRA_MEDIA_DATA_MIN_COUNT, DEFAULT_MIN_ITEMS_COUNT)
            val maxCount = bundle.getInt(EXTRA_MEDIA_DATA_MAX_COUNT, DEFAULT_MIN_ITEMS_COUNT)
            // Equal counts are allowed. If only minCount is set, for example to 3, maxCount falls
            // back to 1 and this throws.
            if (maxCount < minCount) {
                throw IllegalArgumentException("Wrong params on media request. maxCount must be more or equal to minCount")
            }

            // This cast has no fallback, so a missing or wrong mode throws, whereas types and
            // formats default to empty lists.
            val mode = bundle.getSerializable(EXTRA_MEDIA_REQUEST_MODE) as OpenGalleryMode
            val types = bundle.getSerializable(EXTRA_MEDIA_TYPE) as? List<MediaType> ?: emptyList()
            // createBundle stores the formats as a Set, so accept any collection
            val supportedFormats =
                (bundle.getSerializable(EXTRA_MEDIA_SUPPORTED_FORMATS) as? Collection<String>)?.toList()
                    ?: emptyList()

            return Params(mode, types, maxCount, minCount, supportedFormats)
        }
    }

    /**
     * The launch intent passes through unchanged; the request extras must already be on it.
     */
    override fun createIntent(context: Context, input: Intent) = input

    /**
     * A cancelled result, a missing intent, or a RESULT_OK without the result extra all give null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) =
        if (resultCode == Activity.RESULT_OK && intent != null) {
            intent.getParcelableArrayListExtra<Uri>(EXTRA_MEDIA_CONTENT_RESULT)?.toList()
        } else {
            null
        }

    /**
     * Holds the decoded request, with formats turned from the stored set into a list.
     */
    data class Params(
        val mode: OpenGalleryMode,
        val types: List<MediaType>,
        val maxCount: Int,
        val minCount: Int,
        val supportedFormats: List<String>
    )
}
