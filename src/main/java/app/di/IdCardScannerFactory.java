/*
 * get() obtains a SapManager and then a BlobDownloader from their Providers and hands them to the
 * static provideIdCardScanner. That static method calls the module and null-checks the result, so
 * it can also be called directly with dependencies that are already built.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import io.gallero.sdk.idcardscanner.IdCardScanner;
import javax.inject.Provider;

/**
 * Supplies IdCardScanner through SdkModule.provideIdCardScanner, which takes the SapManager and
 * BlobDownloader.
 */
public final class IdCardScannerFactory implements Factory<IdCardScanner> {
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
    public IdCardScanner get() {
        // Arguments are evaluated left to right, so a failure in the SapManager provider prevents
        // the BlobDownloader lookup.
        return provideIdCardScanner(this.module, this.sapManagerProvider.get(), this.blobManagerProvider.get());
    }

    public static IdCardScanner provideIdCardScanner(SdkModule instance, SapManager sapManager, BlobDownloader blobManager) {
        // A null scanner from the module throws NullPointerException here.
        return Preconditions.checkNotNull(instance.provideIdCardScanner(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
    }
}
