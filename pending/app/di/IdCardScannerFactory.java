package app.di;

import app.blob.BlobDownloader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import io.gallero.sdk.idcardscanner.e_2;
import javax.inject.Provider;

/**
 * Supplies e_2 through SdkModule.provideIdCardScanner, which takes the SapManager and
 * BlobDownloader.
 */
public final class IdCardScannerFactory implements Factory<e_2> {
    private final Provider<SapManager> sapManagerProvider;
    private final Provider<BlobDownloader> blobManagerProvider;
    private final SdkModule module;

    public IdCardScannerFactory(SdkModule module, Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
        this.module = module;
        this.sapManagerProvider = sapManagerProvider;
        this.blobManagerProvider = blobManagerProvider;
    }

    public static IdCardScannerFactory create(SdkModule module, Provider<SapManager> sapManagerProvider, Provider<BlobDownloader> blobManagerProvider) {
        return new IdCardScannerFactory(module, sapManagerProvider, blobManagerProvider);
    }

    @Override // javax.inject.Provider
    public e_2 get() {
        return provideIdCardScanner(this.module, this.sapManagerProvider.get(), this.blobManagerProvider.get());
    }

    /**
     * A null from the module throws NullPointerException.
     */
    public static e_2 provideIdCardScanner(SdkModule instance, SapManager sapManager, BlobDownloader blobManager) {
        return Preconditions.checkNotNull(instance.provideIdCardScanner(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
    }
}
