package app.di;

import app.document.compose.JpegPageComposer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.g_2;
import io.gallero.sdk.persistence.l_2;
import javax.inject.Provider;

/**
 * Supplies the JpegPageComposer that ComposerSelectorFactory pairs with the PDF composer. It takes
 * g_2 and the same l_2 type that ProcessingFactory takes.
 */
public final class JpegComposerFactory implements Factory<JpegPageComposer> {
    private final Provider<g_2> documentStoreStrategyProvider;
    private final Provider<l_2> pageFileStorageProvider;
    private final SdkModule module;

    public JpegComposerFactory(SdkModule module, Provider<g_2> documentStoreStrategyProvider, Provider<l_2> pageFileStorageProvider) {
        this.module = module;
        this.documentStoreStrategyProvider = documentStoreStrategyProvider;
        this.pageFileStorageProvider = pageFileStorageProvider;
    }

    public static JpegComposerFactory create(SdkModule module, Provider<g_2> documentStoreStrategyProvider, Provider<l_2> pageFileStorageProvider) {
        return new JpegComposerFactory(module, documentStoreStrategyProvider, pageFileStorageProvider);
    }

    @Override // javax.inject.Provider
    public JpegPageComposer get() {
        // On every call the g_2 strategy is resolved before l_2.
        return provideJpegComposer(this.module, this.documentStoreStrategyProvider.get(), this.pageFileStorageProvider.get());
    }

    /**
     * A null from the module throws NullPointerException.
     */
    public static JpegPageComposer provideJpegComposer(SdkModule instance, g_2 documentStoreStrategy, l_2 pageFileStorage) {
        return Preconditions.checkNotNull(instance.provideJpegComposer(documentStoreStrategy, pageFileStorage), "Cannot return null from a non-@Nullable @Provides method");
    }
}
