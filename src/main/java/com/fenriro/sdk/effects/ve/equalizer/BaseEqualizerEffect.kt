/*
 * Base for equalizer effects whose construction fails unless the license manager supports this
 * effect's id.
 */
package com.fenriro.sdk.effects.ve.equalizer

import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager

abstract class BaseEqualizerEffect : EqualizerEffect {
    init {
        // javaClass is the concrete subclass, so the id is looked up per subclass; a failed
        // require throws IllegalArgumentException.
        require(FenriroLicenseManager.supportsPostProcessingEffect(VideoEffectsHelper.getIdByEffectClass(javaClass))) {
            "Not available"
        }
    }
}
