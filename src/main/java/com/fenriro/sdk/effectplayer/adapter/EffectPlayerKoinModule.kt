/*
 * Declares a Koin module with two singletons: an AR effect player provider and an editor utility
 * manager that is chosen once, on first resolution, from the device hardware class and a FaceAR
 * license flag.
 */
package com.fenriro.sdk.effectplayer.adapter

import com.fenriro.sdk.core.AREffectPlayerProvider
import com.fenriro.sdk.core.EditorUtilityManager
import com.fenriro.sdk.core.EmptyUtilityManager
import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.supportsFaceAR
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import org.koin.core.qualifier.named
import org.koin.dsl.module

class FenriroEffectPlayerKoinModule {

    val module = module {
        single<AREffectPlayerProvider> {
            AREffectPlayerProviderDefinition(this, it)
        }

        single<EditorUtilityManager> {
            val hardwareClass = get<HardwareClassProvider>().provideHardwareClass()
            // Resolved by name, so a Boolean definition registered under that qualifier must exist
            // in the Koin graph or this lookup fails.
            val isFaceArLicenseValid: Boolean = get(named("licenseSupportsFaceAR"))

            // Falls back to a no-op manager when FaceAR is unsupported or not licensed
            if (hardwareClass.supportsFaceAR && isFaceArLicenseValid) {
                // Because this is a single, the token passed here is the value it holds at first
                // resolution.
                FenriroClassFactory.createUtilityManager(get(), FenriroLicenseManager.token)
            } else {
                EmptyUtilityManager()
            }
        }
    }
}
