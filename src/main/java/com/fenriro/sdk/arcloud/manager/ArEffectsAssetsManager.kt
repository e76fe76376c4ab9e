package com.fenriro.sdk.arcloud.manager

class ArEffectsAssetsManager {

    /**
     * Creates effects directory path for asset manager
     */
    fun createAssetEffectsDirPath(effectName: String): String =
        "$BNB_EFFECTS_RESOURCES_PATH/$effectName"

    /**
     * Creates luts directory path for asset manager
     */
    fun createAssetLutsFilePath(lut: String) =
        "$BNB_LUTS_RESOURCES_PATH/$lut"

    companion object {
        const val BNB_EFFECTS_RESOURCES_PATH = "bnb-resources/effects"
        const val BNB_LUTS_RESOURCES_PATH = "bnb-resources/luts"
    }
}
