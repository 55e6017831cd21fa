package app.di;

import app.document.ItemProcessor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.entity.Document;
import io.gallero.sdk.persistence.g_2;
import javax.inject.Provider;

/**
 * Supplies the ItemProcessor<Document> that DocumentProcessorFactory2 takes as its last argument.
 * Its only input is g_2.
 */
public final class ProcessorMonitorFactory implements Factory<ItemProcessor<Document>> {
    private final Provider<g_2> documentStoreStrategyProvider;
    private final SdkModule module;

    public ProcessorMonitorFactory(SdkModule module, Provider<g_2> documentStoreStrategyProvider) {
        this.module = module;
        this.documentStoreStrategyProvider = documentStoreStrategyProvider;
    }

    public static ProcessorMonitorFactory create(SdkModule module, Provider<g_2> documentStoreStrategyProvider) {
        return new ProcessorMonitorFactory(module, documentStoreStrategyProvider);
    }

    @Override // javax.inject.Provider
    public ItemProcessor<Document> get() {
        return provideProcessorMonitor(this.module, this.documentStoreStrategyProvider.get());
    }

    /**
     * Throws NullPointerException if the module returns null.
     */
    public static ItemProcessor<Document> provideProcessorMonitor(SdkModule instance, g_2 documentStoreStrategy) {
        return Preconditions.checkNotNull(instance.provideDocumentProcessorMonitor(documentStoreStrategy), "Cannot return null from a non-@Nullable @Provides method");
    }
}
