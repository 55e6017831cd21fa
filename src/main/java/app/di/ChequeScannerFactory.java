/*
 * Bridges SdkModule.provideChequeRecognizer to the Provider contract. get() resolves both inputs
 * from its providers and passes them, with the module, to the static proxy, which returns the
 * module's result or throws. Code that already holds both inputs can call the static proxy
 * directly and skip the providers.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.blob.BlobDownloader;
import k.d.b.cheque.ChequeScanner;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

/**
 * Supplies the ChequeScanner built by SdkModule.provideChequeRecognizer from a SapManager and a
 * BlobDownloader.
 */
public final class ChequeScannerFactory implements Factory<ChequeScanner> {
    private final SdkModule module;

    /**
     * Held as a Provider rather than an instance, so the SapManager is resolved when get() runs,
     * not when the factory is built.
     */
    private final Provider<SapManager> sapManagerProvider;

    private final Provider<BlobDownloader> blobManagerProvider;

    public ChequeScannerFactory(SdkModule module,
                             Provider<SapManager> sapManagerProvider,
                             Provider<BlobDownloader> blobManagerProvider) {
        this.module = module;
        this.sapManagerProvider = sapManagerProvider;
        this.blobManagerProvider = blobManagerProvider;
    }

    /**
     * Does the same as the constructor and checks nothing, so a null provider fails only later,
     * when get() calls it.
     */
    public static ChequeScannerFactory create(SdkModule module,
                                           Provider<SapManager> sapManagerProvider,
                                           Provider<BlobDownloader> blobManagerProvider) {
        return new ChequeScannerFactory(module, sapManagerProvider, blobManagerProvider);
    }

    /**
     * A null module result throws NullPointerException with the fixed message.
     */
    public static ChequeScanner proxyProvideChequeScanner(SdkModule instance, SapManager sapManager, BlobDownloader blobManager) {
        return Preconditions.checkNotNull(instance.provideChequeRecognizer(sapManager, blobManager), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ChequeScanner get() {
        // SapManager is fetched first, then BlobDownloader. Both are requested again on every
        // get().
        return proxyProvideChequeScanner(module, sapManagerProvider.get(), blobManagerProvider.get());
    }
}
