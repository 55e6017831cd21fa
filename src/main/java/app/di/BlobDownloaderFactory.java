/*
 * Supplies a BlobDownloader by resolving SdkFileDirectories, AssetManager and BlobInventory from
 * three providers and passing them to SdkModule.provideBlobManager. get resolves the providers and
 * forwards to the static proxy, which makes the module call and the null check. Nothing is cached
 * here, so each get runs the module method anew.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import android.content.res.AssetManager;

import app.blob.BlobDownloader;
import app.blob.BlobInventory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.persistence.SdkFileDirectories;
import javax.inject.Provider;

public final class BlobDownloaderFactory implements Factory<BlobDownloader> {
    private final Provider<SdkFileDirectories> blobStoreStrategyProvider;

    private final SdkModule module;

    private final Provider<AssetManager> assetManagerProvider;

    private final Provider<BlobInventory> blobFactoryProvider;

    public BlobDownloaderFactory(SdkModule module,
                              Provider<SdkFileDirectories> blobStoreStrategyProvider,
                              Provider<AssetManager> assetManagerProvider,
                              Provider<BlobInventory> blobFactoryProvider) {
        this.module = module;
        this.blobStoreStrategyProvider = blobStoreStrategyProvider;
        this.assetManagerProvider = assetManagerProvider;
        this.blobFactoryProvider = blobFactoryProvider;
    }

    public static BlobDownloaderFactory create(SdkModule module,
                                            Provider<SdkFileDirectories> blobStoreStrategyProvider,
                                            Provider<AssetManager> assetManagerProvider,
                                            Provider<BlobInventory> blobFactoryProvider) {
        return new BlobDownloaderFactory(module, blobStoreStrategyProvider, assetManagerProvider, blobFactoryProvider);
    }

    /**
     * Arguments reach provideBlobManager in the order directories, asset manager, inventory. A
     * null result raises NullPointerException instead of being returned.
     */
    public static BlobDownloader proxyProvideBlobDownloader(SdkModule instance, SdkFileDirectories blobStoreStrategy, AssetManager assetManager, BlobInventory blobFactory) {
        return Preconditions.checkNotNull(instance.provideBlobManager(blobStoreStrategy, assetManager, blobFactory), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public BlobDownloader get() {
        // Java evaluates arguments left to right, so the providers are asked for directories, then
        // assets, then inventory before the module runs. If any provider throws,
        // provideBlobManager is never reached.
        return proxyProvideBlobDownloader(module, blobStoreStrategyProvider.get(), assetManagerProvider.get(), blobFactoryProvider.get());
    }
}
