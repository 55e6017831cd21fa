/*
 * Supplies a BarcodeDetector to the dependency graph by resolving a SapManager from its provider
 * and handing it to SdkModule.provideBarcodeScanner. get delegates to the static proxy, which
 * callers can also invoke directly with a SapManager they already hold.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.barcode.BarcodeDetector;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

public final class BarcodeDetectorFactory implements Factory<BarcodeDetector> {
    private final SdkModule module;

    private final Provider<SapManager> sapManagerProvider;

    public BarcodeDetectorFactory(SdkModule module,
                             Provider<SapManager> sapManagerProvider) {
        this.module = module;
        this.sapManagerProvider = sapManagerProvider;
    }

    public static BarcodeDetectorFactory create(SdkModule module,
                                           Provider<SapManager> sapManagerProvider) {
        return new BarcodeDetectorFactory(module, sapManagerProvider);
    }

    /**
     * A null from provideBarcodeScanner throws NullPointerException with the message below, so
     * callers never receive a null detector.
     */
    public static BarcodeDetector proxyProvideBarcodeDetector(SdkModule instance, SapManager sapManager) {
        return Preconditions.checkNotNull(instance.provideBarcodeScanner(sapManager), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public BarcodeDetector get() {
        // This factory keeps no instance, so each call pulls a fresh SapManager and runs the
        // module method again.
        return proxyProvideBarcodeDetector(module, sapManagerProvider.get());
    }
}
