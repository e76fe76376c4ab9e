package com.fenriro.sdk.token.storage.di

import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

class TokenStorageKoinModule {
    /**
     * Each single is built on first injection and cached, so later license changes are not seen. A
     * null cloud URL becomes "".
     */
    val module: Module = module {

        // Provides ar cloud url
        single(named("arEffectsCloudUrl")) { FenriroLicenseManager.license.arCloudUrl ?: "" }

        // Provides faceAR support flag from the license
        single (named("licenseSupportsFaceAR")) { FenriroLicenseManager.license.supportsFaceAR }

        // Provides limitation for face tracking
        single(named("maxFacesSupported")) { FenriroLicenseManager.license.maxFaces }
    }
}
