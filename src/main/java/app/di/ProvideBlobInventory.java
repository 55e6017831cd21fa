/*
 * Dagger factory that builds a BlobInventory from three inputs: the SDK file directories, the OCR
 * blob location and the app's AssetManager. Each get() resolves all three providers in that order
 * and passes them to SdkModule.provideBlobFactory. A null result throws a NullPointerException,
 * and this class keeps no instance between calls.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.content.res.AssetManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.SdkFileDirectories;
import javax.inject.Provider;
import app.blob.BlobInventory;
import app.ocr.blobs.OcrBlobLocation;

public final class ProvideBlobInventory implements Factory<BlobInventory>  {
  private final SdkModule module;

  /**
   * The field names differ from their types. The constructor, create() and provideBlobInventory
   * all take the dependencies in the same positional order that provideBlobFactory expects, so
   * reordering one means reordering all of them.
   */
  private final Provider<SdkFileDirectories> blobStoreStrategyProvider;

  private final Provider<OcrBlobLocation> blobsStorageProvider;

  private final Provider<AssetManager> assetManagerProvider;

  public ProvideBlobInventory(SdkModule module,
      Provider<SdkFileDirectories> blobStoreStrategyProvider,
      Provider<OcrBlobLocation> blobsStorageProvider, Provider<AssetManager> assetManagerProvider) {

    this.module = module;
    this.blobStoreStrategyProvider = blobStoreStrategyProvider;
    this.blobsStorageProvider = blobsStorageProvider;
    this.assetManagerProvider = assetManagerProvider;
  }

  public static ProvideBlobInventory create(SdkModule module,
      Provider<SdkFileDirectories> blobStoreStrategyProvider,
      Provider<OcrBlobLocation> blobsStorageProvider, Provider<AssetManager> assetManagerProvider) {
    return new ProvideBlobInventory(module, blobStoreStrategyProvider, blobsStorageProvider, assetManagerProvider);
  }

  public static BlobInventory provideBlobInventory(SdkModule instance,
      SdkFileDirectories blobStoreStrategy, OcrBlobLocation blobsStorage,
      AssetManager assetManager) {
    return Preconditions.checkNotNull(instance.provideBlobFactory(blobStoreStrategy, blobsStorage, assetManager), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public BlobInventory get() {
    return provideBlobInventory(module, blobStoreStrategyProvider.get(), blobsStorageProvider.get(), assetManagerProvider.get());
  }
}
