package com.fenriro.sdk.gallery.di

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The gallery's Koin definitions; it binds "mediaDataProvider" to the gallery.
 */
class GalleryKoinModule {
    val module: Module = module { GalleryKoinModuleDefinition(this) }
}
