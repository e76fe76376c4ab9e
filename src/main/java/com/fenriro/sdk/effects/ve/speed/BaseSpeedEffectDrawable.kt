/*
 * Base for speed effect drawables that checks the license manager for the concrete subclass's
 * effect id at construction and gives each instance its own identity.
 */
package com.fenriro.sdk.effects.ve.speed

import com.fenriro.sdk.core.effects.SpeedEffectDrawable
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import java.util.UUID

abstract class BaseSpeedEffectDrawable : SpeedEffectDrawable {
    init {
        require(FenriroLicenseManager.supportsPostProcessingEffect(VideoEffectsHelper.getIdByEffectClass(javaClass))) {
            "Not available"
        }
    }

    /**
     * Random per instance, so two drawables of the same class still get distinct ids.
     */
    override val uuid: UUID = UUID.randomUUID()
}
