/*
 * Provides an ItemProcessor over Document values by resolving a DocumentFileStore and passing it
 * to SdkModule.provideDocumentProcessorMonitor. get() fetches the store anew on every call and
 * does not keep the processor. The static provideProcessorMonitor holds the module call and the
 * null check, so it can be used with a store already in hand.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.document.ItemProcessor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.entity.Document;
import io.gallero.sdk.persistence.DocumentFileStore;
import javax.inject.Provider;

/**
 * Supplies the ItemProcessor<Document> that DocumentProcessorFactory takes as its last argument.
 * Its only input is DocumentFileStore.
 */
public final class ProcessorMonitorFactory implements Factory<ItemProcessor<Document>> {
    /**
     * Despite its strategy name, this provider supplies the DocumentFileStore.
     */
    private final Provider<DocumentFileStore> documentStoreStrategyProvider;
    private final SdkModule module;

    public ProcessorMonitorFactory(SdkModule module, Provider<DocumentFileStore> documentStoreStrategyProvider) {
        this.module = module;
        this.documentStoreStrategyProvider = documentStoreStrategyProvider;
    }

    public static ProcessorMonitorFactory create(SdkModule module, Provider<DocumentFileStore> documentStoreStrategyProvider) {
        return new ProcessorMonitorFactory(module, documentStoreStrategyProvider);
    }

    @Override // javax.inject.Provider
    public ItemProcessor<Document> get() {
        return provideProcessorMonitor(this.module, this.documentStoreStrategyProvider.get());
    }

    public static ItemProcessor<Document> provideProcessorMonitor(SdkModule instance, DocumentFileStore documentStoreStrategy) {
        // A null result from the module throws NullPointerException with this message.
        return Preconditions.checkNotNull(instance.provideDocumentProcessorMonitor(documentStoreStrategy), "Cannot return null from a non-@Nullable @Provides method");
    }
}
