/*
 * Creates a JpegPageComposer by resolving a DocumentFileStore and a PageManager and forwarding
 * them to SdkModule.provideJpegComposer. The static provideJpegComposer does both the module call
 * and the null check. Nothing is cached, so each get() reaches the module again and receives
 * whatever it returns.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.document.compose.JpegPageComposer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.DocumentFileStore;
import io.gallero.sdk.persistence.PageManager;
import javax.inject.Provider;

/**
 * Supplies the JpegPageComposer that ComposerSelectorFactory pairs with the PDF composer. It takes
 * DocumentFileStore and the same PageManager type that PdfCreatorFactory takes.
 */
public final class JpegComposerFactory implements Factory<JpegPageComposer> {
    /**
     * Despite its strategy name, this provider supplies the DocumentFileStore, which is the
     * module's first argument.
     */
    private final Provider<DocumentFileStore> documentStoreStrategyProvider;
    /**
     * Despite its storage name, this provider supplies the PageManager, which is the module's
     * second argument.
     */
    private final Provider<PageManager> pageFileStorageProvider;
    private final SdkModule module;

    public JpegComposerFactory(SdkModule module, Provider<DocumentFileStore> documentStoreStrategyProvider, Provider<PageManager> pageFileStorageProvider) {
        this.module = module;
        this.documentStoreStrategyProvider = documentStoreStrategyProvider;
        this.pageFileStorageProvider = pageFileStorageProvider;
    }

    public static JpegComposerFactory create(SdkModule module, Provider<DocumentFileStore> documentStoreStrategyProvider, Provider<PageManager> pageFileStorageProvider) {
        return new JpegComposerFactory(module, documentStoreStrategyProvider, pageFileStorageProvider);
    }

    @Override // javax.inject.Provider
    public JpegPageComposer get() {
        // On every call the DocumentFileStore strategy is resolved before PageManager.
        return provideJpegComposer(this.module, this.documentStoreStrategyProvider.get(), this.pageFileStorageProvider.get());
    }

    public static JpegPageComposer provideJpegComposer(SdkModule instance, DocumentFileStore documentStoreStrategy, PageManager pageFileStorage) {
        // The module must not return null. If it does, a NullPointerException with this message is
        // thrown in place of returning a composer.
        return Preconditions.checkNotNull(instance.provideJpegComposer(documentStoreStrategy, pageFileStorage), "Cannot return null from a non-@Nullable @Provides method");
    }
}
