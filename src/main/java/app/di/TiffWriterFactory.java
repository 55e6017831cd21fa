/*
 * A Dagger factory: get() passes the stored module to the static provideTiffWriter, which callers
 * may also use directly with another module instance.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.tiffwriter.TiffWriter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies a TiffWriter through SdkModule.provideScannerConfig.
 */
public final class TiffWriterFactory implements Factory<TiffWriter> {
    private final SdkModule module;

    public TiffWriterFactory(SdkModule module) {
        this.module = module;
    }

    public static TiffWriterFactory create(SdkModule module) {
        return new TiffWriterFactory(module);
    }

    @Override
    public TiffWriter get() {
        return provideTiffWriter(module);
    }

    public static TiffWriter provideTiffWriter(SdkModule instance) {
        // A null from the module throws NullPointerException with this message, so no caller ever
        // receives null.
        return Preconditions.checkNotNull(instance.provideScannerConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
