/*
 * Dagger factory for TessOcrProcessor, which SdkModule.provideBitmapPdfRenderer builds from a
 * Context, a DocumentFileStore, SdkFileDirectories, a PageManager and a BitmapBinarizer (the
 * nested type of TessOcrProcessor). The constructor or create records the module and the five
 * providers. get() resolves them in that order and passes them to the static
 * provideTessOcrProcessor, which turns a null module result into a NullPointerException. No result
 * is stored, so each get() runs the module method anew.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.content.Context;
import k.d.b.ocr.tess.TessOcrProcessor;
import k.d.b.ocr.tess.TessOcrProcessor.BitmapBinarizer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.DocumentFileStore;
import io.gallero.sdk.persistence.PageManager;
import io.gallero.sdk.persistence.SdkFileDirectories;
import javax.inject.Provider;

public final class TessOcrProcessorFactory implements Factory<TessOcrProcessor> {
  private final SdkModule module;
  private final Provider<Context> contextProvider;
  private final Provider<DocumentFileStore> documentStoreStrategyProvider;
  /**
   * Provides the SdkFileDirectories passed as the third argument, between the document store and
   * the page manager.
   */
  private final Provider<SdkFileDirectories> blobStoreStrategyProvider;
  private final Provider<PageManager> pageFileStorageProvider;
  /**
   * Provider for the nested TessOcrProcessor.BitmapBinarizer type, which is passed last to the
   * module method.
   */
  private final Provider<BitmapBinarizer> bitmapBinarizerProvider;

  public TessOcrProcessorFactory(SdkModule module, Provider<Context> contextProvider,
      Provider<DocumentFileStore> documentStoreStrategyProvider,
      Provider<SdkFileDirectories> blobStoreStrategyProvider,
      Provider<PageManager> pageFileStorageProvider,
      Provider<BitmapBinarizer> bitmapBinarizerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.documentStoreStrategyProvider = documentStoreStrategyProvider;
    this.blobStoreStrategyProvider = blobStoreStrategyProvider;
    this.pageFileStorageProvider = pageFileStorageProvider;
    this.bitmapBinarizerProvider = bitmapBinarizerProvider;
  }

  public static TessOcrProcessorFactory create(SdkModule module, Provider<Context> contextProvider,
      Provider<DocumentFileStore> documentStoreStrategyProvider,
      Provider<SdkFileDirectories> blobStoreStrategyProvider,
      Provider<PageManager> pageFileStorageProvider,
      Provider<BitmapBinarizer> bitmapBinarizerProvider) {
    return new TessOcrProcessorFactory(module, contextProvider, documentStoreStrategyProvider, blobStoreStrategyProvider, pageFileStorageProvider, bitmapBinarizerProvider);
  }

  public static TessOcrProcessor provideTessOcrProcessor(SdkModule instance, Context context,
      DocumentFileStore documentStoreStrategy, SdkFileDirectories blobStoreStrategy,
      PageManager pageFileStorage, BitmapBinarizer bitmapBinarizer) {
    // This static entry point lets callers supply already resolved arguments and skip the
    // providers. The checkNotNull message names the @Provides rule that the module method breaks
    // if it returns null.
    return Preconditions.checkNotNull(instance.provideBitmapPdfRenderer(context, documentStoreStrategy, blobStoreStrategy, pageFileStorage, bitmapBinarizer), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public TessOcrProcessor get() {
    return provideTessOcrProcessor(module, contextProvider.get(), documentStoreStrategyProvider.get(), blobStoreStrategyProvider.get(), pageFileStorageProvider.get(), bitmapBinarizerProvider.get());
  }
}
