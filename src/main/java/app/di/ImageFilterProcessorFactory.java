/*
 * Provider of ImageFilterProcessor that delegates to SdkModule.provideImageProcessorInstance.
 * get() asks its single provider for a BlobDownloader and passes it with the module to the static
 * provideImageFilterProcessor, which checks the result for null before returning it.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.process.ImageFilterProcessor;
import javax.inject.Provider;

/**
 * Supplies ImageFilterProcessor through SdkModule.provideImageProcessorInstance, which takes only the
 * BlobDownloader.
 */
public final class ImageFilterProcessorFactory implements Factory<ImageFilterProcessor> {
    /**
     * Held as a Provider, so the BlobDownloader is resolved on each get() rather than at
     * construction.
     */
    private final Provider<BlobDownloader> blobManagerProvider;
    private final SdkModule module;

    public ImageFilterProcessorFactory(SdkModule module, Provider<BlobDownloader> blobManagerProvider) {
        this.module = module;
        this.blobManagerProvider = blobManagerProvider;
    }

    /**
     * Same as the constructor; nothing is checked here.
     */
    public static ImageFilterProcessorFactory create(SdkModule module, Provider<BlobDownloader> blobManagerProvider) {
        return new ImageFilterProcessorFactory(module, blobManagerProvider);
    }

    /**
     * No result is cached, so each call reaches the module again.
     */
    @Override // javax.inject.Provider
    public ImageFilterProcessor get() {
        return provideImageFilterProcessor(this.module, this.blobManagerProvider.get());
    }

    /**
     * Throws NullPointerException if the module returns null.
     */
    public static ImageFilterProcessor provideImageFilterProcessor(SdkModule instance, BlobDownloader blobManager) {
        return Preconditions.checkNotNull(instance.provideImageProcessorInstance(blobManager), "Cannot return null from a non-@Nullable @Provides method");
    }
}
