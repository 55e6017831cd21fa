/*
 * Supplies a TiffWriter from SdkModule.provideScannerConfig and takes no other inputs. get
 * delegates to the static proxyProvideScannerEngine, which calls the module each time and throws
 * NullPointerException if the module returns null.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.tiffwriter.TiffWriter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ScannerEngineFactory implements Factory<TiffWriter> {
    private final SdkModule module;

    public ScannerEngineFactory(SdkModule module) {
        this.module = module;
    }

    public static ScannerEngineFactory create(SdkModule module) {
        return new ScannerEngineFactory(module);
    }

    public static TiffWriter proxyProvideScannerEngine(SdkModule instance) {
        return Preconditions.checkNotNull(instance.provideScannerConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public TiffWriter get() {
        return proxyProvideScannerEngine(module);
    }
}
