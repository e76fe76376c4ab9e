/*
 * Hand-builds Koin bean definitions for the gallery feature and adds them to the module passed to
 * invoke, in the same way Koin's single and factory DSL would. GalleryMediaLoader,
 * EditorMediaContentLoader and PreviewHandler are singletons in the root scope. The view models,
 * the media content provider and the preview video player are factories, rebuilt on every lookup.
 * Each factory lambda resolves its dependencies from the scope it is resolved in, so those types,
 * including both named validators, must be registered in the same Koin graph before the first
 * lookup. The suppression lets this code reach Koin members that are not normally visible outside
 * the library.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.fenriro.sdk.gallery.di

import android.content.Context
import com.fenriro.sdk.core.data.EditorMediaContentLoader
import com.fenriro.sdk.core.data.MediaDataGalleryValidationWrapper
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.domain.VibrationManager
import com.fenriro.sdk.core.media.gallery.SimpleMediaDataProvider
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.gallery.domain.ExoPreviewVideoPlayer
import com.fenriro.sdk.gallery.domain.GalleryMediaContentProvider
import com.fenriro.sdk.gallery.domain.GalleryMediaLoader
import com.fenriro.sdk.gallery.domain.PreviewVideoPlayer
import com.fenriro.sdk.gallery.ui.GalleryPagerViewModel
import com.fenriro.sdk.gallery.ui.GalleryViewModel
import com.fenriro.sdk.gallery.ui.preview.PreviewHandler
import com.fenriro.sdk.gallery.ui.preview.PreviewViewModel
import kotlin.jvm.internal.Reflection
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.instance.FactoryInstanceFactory
import org.koin.core.instance.InstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.registry.ScopeRegistry
import org.koin.core.scope.Scope

// Registers the gallery singletons and factories in the given Koin module.
internal object GalleryKoinModuleDefinition: Function1<Module, Unit> {
    /**
     * Every registration repeats the same steps: choose a builder function, wrap it in a
     * BeanDefinition keyed by class and qualifier, wrap that in an instance factory, and index it
     * on the module. The definition and factory variables are reused from one block to the next.
     */
    override fun invoke(module: Module) {
        var value: Module = module
        var definition: (Scope, ParametersHolder) -> Any = GalleryMediaLoaderDefinition
        var scopeQualifier = ScopeRegistry.rootScopeQualifier
        // SingleInstanceFactory keeps the first instance it builds, so every later lookup gets
        // that same object. A null qualifier binds the definition by type alone, and the empty
        // list means no secondary types are bound.
        var factory: InstanceFactory<*> = SingleInstanceFactory(
            BeanDefinition(
                scopeQualifier,
                Reflection.getOrCreateKotlinClass(GalleryMediaLoader::class.java),
                null,
                definition,
                Kind.Singleton,
                emptyList()
            )
        )
        // Indexing under the primary type is what makes a lookup of GalleryMediaLoader with no
        // qualifier find this definition.
        value.indexPrimaryType(factory)
        // Only singletons can be created eagerly. If the module was declared created-at-start, the
        // instance is built when Koin starts rather than on the first lookup.
        if (value._createdAtStart) {
            value.prepareForCreationAtStart(factory as SingleInstanceFactory<*>)
        }
        Pair(value, factory)
        value = module
        definition = EditorMediaContentLoaderDefinition
        scopeQualifier = ScopeRegistry.rootScopeQualifier
        factory = SingleInstanceFactory(
            BeanDefinition(
                scopeQualifier,
                Reflection.getOrCreateKotlinClass(EditorMediaContentLoader::class.java),
                null,
                definition,
                Kind.Singleton,
                emptyList()
            )
        )
        value.indexPrimaryType(factory)
        if (value._createdAtStart) {
            value.prepareForCreationAtStart(factory)
        }
        Pair(value, factory)
        value = module
        definition = PreviewHandlerDefinition
        scopeQualifier = ScopeRegistry.rootScopeQualifier
        factory = SingleInstanceFactory(
            BeanDefinition(
                scopeQualifier,
                Reflection.getOrCreateKotlinClass(PreviewHandler::class.java),
                null,
                definition,
                Kind.Singleton,
                emptyList()
            )
        )
        value.indexPrimaryType(factory)
        if (value._createdAtStart) {
            value.prepareForCreationAtStart(factory)
        }
        Pair(value, factory)
        value = module
        // The view model is new on each lookup, but the loader, PreviewHandler and validation
        // wrapper it receives are shared. The single PreviewHandler is the same object that
        // GalleryViewModel and PreviewViewModel get. The parameters holder is ignored.
        definition = { scope: Scope, parametersHolder: ParametersHolder ->
            GalleryPagerViewModel(
                scope.get(Reflection.getOrCreateKotlinClass(GalleryMediaLoader::class.java), null, null),
                scope.get(Reflection.getOrCreateKotlinClass(PreviewHandler::class.java), null, null),
                scope.get(Reflection.getOrCreateKotlinClass(MediaDataGalleryValidationWrapper::class.java), null, null)
            )
        }
        scopeQualifier = ScopeRegistry.rootScopeQualifier
        val binding = BeanDefinition(
            scopeQualifier,
            Reflection.getOrCreateKotlinClass(GalleryPagerViewModel::class.java),
            null,
            definition,
            Kind.Factory,
            emptyList()
        )
        // Factories skip the created-at-start check because they are never built eagerly.
        factory = FactoryInstanceFactory(binding)
        module.indexPrimaryType(factory)
        Pair(value, factory)
        value = module
        // The two MediaDataGalleryValidator instances are told apart only by their qualifiers,
        // imageDataValidator and videoDataValidator. Swapping the two names would swap image and
        // video validation. Dispatchers.Default is passed directly rather than resolved from Koin.
        // androidContext() needs a Context to have been supplied when Koin was started.
        definition = { scope: Scope, parametersHolder: ParametersHolder ->
            GalleryViewModel(
                scope.androidContext(),
                scope.get(Reflection.getOrCreateKotlinClass(GalleryMediaLoader::class.java), null, null),
                scope.get(Reflection.getOrCreateKotlinClass(SimpleMediaDataProvider::class.java), null, null),
                Dispatchers.Default,
                scope.get(Reflection.getOrCreateKotlinClass(MediaDataGalleryValidator::class.java), named("imageDataValidator"), null),
                scope.get(Reflection.getOrCreateKotlinClass(MediaDataGalleryValidator::class.java), named("videoDataValidator"), null),
                scope.get(Reflection.getOrCreateKotlinClass(VibrationManager::class.java), null, null),
                scope.get(Reflection.getOrCreateKotlinClass(PreviewHandler::class.java), null, null)
            )
        }
        scopeQualifier = ScopeRegistry.rootScopeQualifier
        factory = FactoryInstanceFactory(
            BeanDefinition(
                scopeQualifier,
                Reflection.getOrCreateKotlinClass(GalleryViewModel::class.java),
                null,
                definition,
                Kind.Factory,
                emptyList()
            )
        )
        module.indexPrimaryType(factory)
        Pair(value, factory)
        value = module
        // The first injected parameter picks the flag, and a null value falls back to true. For
        // example, a lookup with parametersOf(false) builds the provider with false, while
        // parametersOf(null) builds it with true.
        definition = { scope: Scope, parametersHolder: ParametersHolder ->
            GalleryMediaContentProvider(
                parametersHolder.elementAt<Boolean?>(0, Reflection.getOrCreateKotlinClass(java.lang.Boolean::class.java)) ?: true
            )
        }
        scopeQualifier = ScopeRegistry.rootScopeQualifier
        // The provider is bound as ContentFeatureProvider under the qualifier mediaDataProvider.
        // Callers must ask for that interface with that qualifier, because a lookup by
        // GalleryMediaContentProvider's own class has no matching definition here.
        factory = FactoryInstanceFactory(
            BeanDefinition(
                scopeQualifier,
                Reflection.getOrCreateKotlinClass(ContentFeatureProvider::class.java),
                named("mediaDataProvider"),
                definition,
                Kind.Factory,
                emptyList()
            )
        )
        module.indexPrimaryType(factory)
        Pair(value, factory)
        value = module
        // The Context is resolved with a plain get on the Context type, not through
        // androidContext().
        definition = { scope: Scope, parametersHolder: ParametersHolder ->
            ExoPreviewVideoPlayer(
                scope.get(Reflection.getOrCreateKotlinClass(Context::class.java), null, null))
        }
        scopeQualifier = ScopeRegistry.rootScopeQualifier
        // The player is bound as the PreviewVideoPlayer interface and registered as a factory, so
        // every lookup, such as each PreviewViewModel below, gets a player instance of its own.
        factory = FactoryInstanceFactory(
            BeanDefinition(
                scopeQualifier,
                Reflection.getOrCreateKotlinClass(PreviewVideoPlayer::class.java),
                null,
                definition,
                Kind.Factory,
                emptyList()
            )
        )
        module.indexPrimaryType(factory)
        Pair(value, factory)
        value = module
        // Each preview view model pairs its own new player with the one shared PreviewHandler
        // singleton.
        definition = { scope: Scope, parametersHolder: ParametersHolder ->
            PreviewViewModel(
                scope.get(Reflection.getOrCreateKotlinClass(PreviewVideoPlayer::class.java), null, null),
                scope.get(Reflection.getOrCreateKotlinClass(PreviewHandler::class.java), null, null)
            )
        }
        scopeQualifier = ScopeRegistry.rootScopeQualifier
        factory = FactoryInstanceFactory(
            BeanDefinition(
                scopeQualifier,
                Reflection.getOrCreateKotlinClass(PreviewViewModel::class.java),
                null,
                definition,
                Kind.Factory,
                emptyList()
            )
        )
        module.indexPrimaryType(factory)
        Pair(value, factory)
    }
}
