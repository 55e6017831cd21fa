package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.g_2;
import io.gallero.sdk.persistence.p_2;
import io.gallero.sdk.persistence.storage.a_2;
import javax.inject.Provider;

/**
 * Supplies a_2 from SdkModule.provideCleaner, which takes both the g_2 strategy and the p_2
 * processor.
 */
public final class CleanerFactory implements Factory<a_2> {
    private final Provider<g_2> documentStoreStrategyProvider;
    private final Provider<p_2> pageStorageProcessorProvider;
    private final SdkModule module;

    public CleanerFactory(SdkModule module, Provider<g_2> documentStoreStrategyProvider, Provider<p_2> pageStorageProcessorProvider) {
        this.module = module;
        this.documentStoreStrategyProvider = documentStoreStrategyProvider;
        this.pageStorageProcessorProvider = pageStorageProcessorProvider;
    }

    public static CleanerFactory create(SdkModule module, Provider<g_2> documentStoreStrategyProvider, Provider<p_2> pageStorageProcessorProvider) {
        return new CleanerFactory(module, documentStoreStrategyProvider, pageStorageProcessorProvider);
    }

    @Override // javax.inject.Provider
    public a_2 get() {
        // On every call the g_2 strategy is resolved before the p_2 processor.
        return provideCleaner(this.module, this.documentStoreStrategyProvider.get(), this.pageStorageProcessorProvider.get());
    }

    /**
     * A null from the module throws NullPointerException.
     */
    public static a_2 provideCleaner(SdkModule instance, g_2 documentStoreStrategy, p_2 pageStorageProcessor) {
        return Preconditions.checkNotNull(instance.provideCleaner(documentStoreStrategy, pageStorageProcessor), "Cannot return null from a non-@Nullable @Provides method");
    }
}
