package app.di;

import app.blob.BlobDownloader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sdk.process.d_2;
import javax.inject.Provider;

/**
 * Supplies d_2 through SdkModule.provideImageProcessorInstance, which takes only the
 * BlobDownloader.
 */
public final class ProcessSessionFactory implements Factory<d_2> {
    private final Provider<BlobDownloader> blobManagerProvider;
    private final SdkModule module;

    public ProcessSessionFactory(SdkModule module, Provider<BlobDownloader> blobManagerProvider) {
        this.module = module;
        this.blobManagerProvider = blobManagerProvider;
    }

    public static ProcessSessionFactory create(SdkModule module, Provider<BlobDownloader> blobManagerProvider) {
        return new ProcessSessionFactory(module, blobManagerProvider);
    }

    @Override // javax.inject.Provider
    public d_2 get() {
        return provideProcessSession(this.module, this.blobManagerProvider.get());
    }

    /**
     * Throws NullPointerException if the module returns null.
     */
    public static d_2 provideProcessSession(SdkModule instance, BlobDownloader blobManager) {
        return Preconditions.checkNotNull(instance.provideImageProcessorInstance(blobManager), "Cannot return null from a non-@Nullable @Provides method");
    }
}
