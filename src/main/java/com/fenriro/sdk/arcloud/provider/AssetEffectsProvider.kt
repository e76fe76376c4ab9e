/*
 * Turns the mask folders and LUT files bundled in assets into ArEffect entries. For each asset it
 * computes a target under the resource manager's storage folders, copies the asset there through
 * ArEffectsResourceManager, and builds an ArEffect that points at the copy. Both loaders switch to
 * ioDispatcher because the copying is blocking file IO, and both copy every asset again on each
 * call.
 */
package com.fenriro.sdk.arcloud.provider

import android.content.Context
import android.net.Uri

import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.ext.getDrawableResourceByName
import com.fenriro.sdk.arcloud.ext.getUriToResource
import com.fenriro.sdk.arcloud.manager.ArEffectsAssetsManager
import com.fenriro.sdk.arcloud.manager.ArEffectsPreviewManager
import com.fenriro.sdk.arcloud.manager.ArEffectsResourceManager

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Provider of ar effects prepared from assets
 */
internal class AssetEffectsProvider(
    private val context: Context,
    private val arEffectsResourceManager: ArEffectsResourceManager,
    private val arEffectsAssetsManager: ArEffectsAssetsManager,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Returns masks prepared from assets
     */
    suspend fun loadMaskEffects(): List<ArEffect> = withContext(ioDispatcher) {
        // A null listing ends in orEmpty, so the result is an empty list rather than null.
        context.assets.list(ArEffectsAssetsManager.BNB_EFFECTS_RESOURCES_PATH)
            ?.toList()
            ?.map { maskName ->
                val effectUri = Uri.parse(arEffectsResourceManager.storageEffectsDir.absolutePath)
                    .buildUpon()
                    .appendPath(maskName)
                    .build()

                // The preview is expected inside the copied mask folder; the path is set without
                // checking that the file exists.
                val EffectPreviewUri = effectUri
                    .buildUpon()
                    .appendPath(ArEffectsPreviewManager.PREVIEW_FILE_NAME)
                    .build()

                // The mask's own folder is created here because copyResources only creates nested
                // subfolders.
                File(effectUri.toString())
                    .apply {
                        mkdirs()
                    }

                arEffectsResourceManager.prepareEffect(
                    effectUri = effectUri,
                    assetEffectsPath = arEffectsAssetsManager.createAssetEffectsDirPath(maskName)
                )

                // The id comes from the name's hashCode, so two names with equal hashes would
                // share an id.
                ArEffect(
                    maskName.hashCode(),
                    maskName,
                    effectUri.toString(),
                    EffectPreviewUri.toString(),
                    null,
                    true,
                    1001
                )
            }
            .orEmpty()
    }

    /**
     * Returns luts prepared from assets
     */
    suspend fun loadLutsEffects(): List<ArEffect> = withContext(ioDispatcher) {
        context.assets.list(ArEffectsAssetsManager.BNB_LUTS_RESOURCES_PATH)
            ?.toList()
            ?.map { lut ->
                val effectName: String = File(lut).nameWithoutExtension
                val uri = Uri.parse(arEffectsResourceManager.storageLutsDir.absolutePath)
                    .buildUpon()
                    .appendPath(lut)
                    .build()

                // The preview drawable is found by the lowercased name, so the file "Warm.png"
                // looks up drawable "warm".
                val resId = context.getDrawableResourceByName(
                    name = effectName.lowercase(Locale.getDefault())
                )
                // Null when no drawable matches, and the effect is then built without a preview.
                val lutPreview =
                    resId?.let { id ->
                        context.getUriToResource(id)
                    }

                // A LUT is a single asset file, so copyResources copies it straight onto this uri
                // path in storageLutsDir.
                arEffectsResourceManager.prepareEffect(
                    effectUri = uri,
                    assetEffectsPath = arEffectsAssetsManager.createAssetLutsFilePath(lut)
                )

                // The id is the hash of the name without its extension, so "a.png" and "a.cube"
                // would share an id.
                ArEffect(
                    effectName.hashCode(),
                    effectName,
                    uri.toString(),
                    lutPreview?.toString(),
                    null,
                    true,
                    1000
                )
            }
            .orEmpty()
    }
}
