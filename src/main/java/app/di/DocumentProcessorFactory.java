/*
 * Supplies a DocumentProcessor built by SdkModule.provideDocumentProcessor from five inputs: a
 * SapManager, a DocumentFileStore, a BitmapCache, a ComposerFactory and an ItemProcessor for
 * Document. get resolves all five providers each time it runs and passes them, with the module, to
 * the static provideDocumentProcessor. That method calls the module and rejects a null result.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.bitmap.BitmapCache;
import app.document.DocumentProcessor;
import app.document.ItemProcessor;
import app.document.compose.ComposerFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import io.gallero.sdk.entity.Document;
import io.gallero.sdk.persistence.DocumentFileStore;
import javax.inject.Provider;

public final class DocumentProcessorFactory implements Factory<DocumentProcessor> {
    private final Provider<SapManager> sapManagerProvider;
    private final Provider<DocumentFileStore> documentStoreStrategyProvider;
    private final Provider<BitmapCache> bitmapLruCacheProvider;
    private final Provider<ComposerFactory> composerFactoryProvider;
    private final Provider<ItemProcessor<Document>> documentProcessorMonitorProvider;
    private final SdkModule module;

    /**
     * The module is stored alongside five providers, none of them resolved here, so building the
     * factory creates no dependency.
     */
    public DocumentProcessorFactory(SdkModule module, Provider<SapManager> sapManagerProvider, Provider<DocumentFileStore> documentStoreStrategyProvider, Provider<BitmapCache> bitmapLruCacheProvider, Provider<ComposerFactory> composerFactoryProvider, Provider<ItemProcessor<Document>> documentProcessorMonitorProvider) {
        this.module = module;
        this.sapManagerProvider = sapManagerProvider;
        this.documentStoreStrategyProvider = documentStoreStrategyProvider;
        this.bitmapLruCacheProvider = bitmapLruCacheProvider;
        this.composerFactoryProvider = composerFactoryProvider;
        this.documentProcessorMonitorProvider = documentProcessorMonitorProvider;
    }

    public static DocumentProcessorFactory create(SdkModule module, Provider<SapManager> sapManagerProvider, Provider<DocumentFileStore> documentStoreStrategyProvider, Provider<BitmapCache> bitmapLruCacheProvider, Provider<ComposerFactory> composerFactoryProvider, Provider<ItemProcessor<Document>> documentProcessorMonitorProvider) {
        return new DocumentProcessorFactory(module, sapManagerProvider, documentStoreStrategyProvider, bitmapLruCacheProvider, composerFactoryProvider, documentProcessorMonitorProvider);
    }

    @Override // javax.inject.Provider
    public DocumentProcessor get() {
        // Providers are queried left to right (SapManager, file store, bitmap cache, composer
        // factory, item processor), and a fresh set is obtained on every get. If any provider
        // throws, the module method is not reached.
        return provideDocumentProcessor(this.module, this.sapManagerProvider.get(), this.documentStoreStrategyProvider.get(), this.bitmapLruCacheProvider.get(), this.composerFactoryProvider.get(), this.documentProcessorMonitorProvider.get());
    }

    /**
     * Arguments are forwarded to the module in the same order. A null return throws
     * NullPointerException with the message below, so this never yields null.
     */
    public static DocumentProcessor provideDocumentProcessor(SdkModule instance, SapManager sapManager, DocumentFileStore documentStoreStrategy, BitmapCache bitmapLruCache, ComposerFactory composerFactory, ItemProcessor<Document> documentProcessorMonitor) {
        return Preconditions.checkNotNull(instance.provideDocumentProcessor(sapManager, documentStoreStrategy, bitmapLruCache, composerFactory, documentProcessorMonitor), "Cannot return null from a non-@Nullable @Provides method");
    }
}
