/*
 * Exposes SdkModule.provideCleaner as a Provider of DocumentStorage. get() resolves its two inputs
 * from providers and passes them with the module to the static provideDocumentStorage, which
 * checks the module's result before returning it. Because both inputs arrive through providers,
 * whether each DocumentStorage built here gets its own DocumentFileStore and PageProcessor depends
 * on how those providers are bound.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.DocumentFileStore;
import io.gallero.sdk.persistence.PageProcessor;
import io.gallero.sdk.persistence.storage.DocumentStorage;
import javax.inject.Provider;

/**
 * Supplies DocumentStorage from SdkModule.provideCleaner, which takes both the DocumentFileStore strategy and the PageProcessor
 * processor.
 */
public final class DocumentStorageFactory implements Factory<DocumentStorage> {
    /**
     * Kept as a Provider so the strategy is looked up at get() time, not when this factory is
     * constructed.
     */
    private final Provider<DocumentFileStore> documentStoreStrategyProvider;
    private final Provider<PageProcessor> pageStorageProcessorProvider;
    private final SdkModule module;

    public DocumentStorageFactory(SdkModule module, Provider<DocumentFileStore> documentStoreStrategyProvider, Provider<PageProcessor> pageStorageProcessorProvider) {
        this.module = module;
        this.documentStoreStrategyProvider = documentStoreStrategyProvider;
        this.pageStorageProcessorProvider = pageStorageProcessorProvider;
    }

    /**
     * Equivalent to the constructor; no argument is checked for null here.
     */
    public static DocumentStorageFactory create(SdkModule module, Provider<DocumentFileStore> documentStoreStrategyProvider, Provider<PageProcessor> pageStorageProcessorProvider) {
        return new DocumentStorageFactory(module, documentStoreStrategyProvider, pageStorageProcessorProvider);
    }

    @Override // javax.inject.Provider
    public DocumentStorage get() {
        // On every call the DocumentFileStore strategy is resolved before the PageProcessor processor.
        return provideDocumentStorage(this.module, this.documentStoreStrategyProvider.get(), this.pageStorageProcessorProvider.get());
    }

    /**
     * A null from the module throws NullPointerException.
     */
    public static DocumentStorage provideDocumentStorage(SdkModule instance, DocumentFileStore documentStoreStrategy, PageProcessor pageStorageProcessor) {
        return Preconditions.checkNotNull(instance.provideCleaner(documentStoreStrategy, pageStorageProcessor), "Cannot return null from a non-@Nullable @Provides method");
    }
}
