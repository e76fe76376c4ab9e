package com.fenriro.sdk.ve.di

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The engine's Koin module: the editor's shared definitions (VeSdkKoinModuleModule).
 */
class VeSdkKoinModule {
    val module: Module = module { VeSdkKoinModuleModule(this) }
}
