/*
 * Dagger factory that builds a PdfComposer by passing a DocumentFileStore and a PageManager to
 * SdkModule.provideSimpleComposer; both are pulled fresh from their providers on every get(). The
 * static providePdfComposer makes that call and throws a NullPointerException if the module
 * returns null. A get() therefore either yields a non-null composer or fails.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.document.compose.PdfComposer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.DocumentFileStore;
import io.gallero.sdk.persistence.PageManager;
import javax.inject.Provider;

public final class PdfComposerFactory implements Factory<PdfComposer> {
  private final SdkModule module;
  private final Provider<DocumentFileStore> documentStoreStrategyProvider;
  private final Provider<PageManager> pageFileStorageProvider;

  public PdfComposerFactory(SdkModule module,
      Provider<DocumentFileStore> documentStoreStrategyProvider,
      Provider<PageManager> pageFileStorageProvider) {
    this.module = module;
    this.documentStoreStrategyProvider = documentStoreStrategyProvider;
    this.pageFileStorageProvider = pageFileStorageProvider;
  }

  public static PdfComposerFactory create(SdkModule module,
      Provider<DocumentFileStore> documentStoreStrategyProvider,
      Provider<PageManager> pageFileStorageProvider) {
    return new PdfComposerFactory(module, documentStoreStrategyProvider, pageFileStorageProvider);
  }

  public static PdfComposer providePdfComposer(SdkModule instance,
      DocumentFileStore documentStoreStrategy, PageManager pageFileStorage) {
    // The module method called is provideSimpleComposer, and its result is returned without being
    // stored, so every get() reaches this call again.
    return Preconditions.checkNotNull(instance.provideSimpleComposer(documentStoreStrategy, pageFileStorage), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public PdfComposer get() {
    return providePdfComposer(module, documentStoreStrategyProvider.get(), pageFileStorageProvider.get());
  }
}
