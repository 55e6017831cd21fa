/*
 * Exposes the Android Context held by AndroidServicesModule as a dependency, with get forwarding
 * to a static proxy that reads module.getContext. There are no provider inputs, so each call
 * simply reads the module again.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
    private final AndroidServicesModule module;

    public ContextFactory(AndroidServicesModule module) {
        this.module = module;
    }

    public static ContextFactory create(AndroidServicesModule module) {
        return new ContextFactory(module);
    }

    public static Context proxyProvideContext(AndroidServicesModule instance) {
        return Preconditions.checkNotNull(instance.getContext(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Context get() {
        return proxyProvideContext(module);
    }
}
