/*
 * Exposes the Resources returned by AndroidServicesModule.getResources as a dependency. get
 * delegates to the static proxy, which reads the module on every call and throws
 * NullPointerException instead of returning null.
 */
package app.di;

import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ResourcesFactory implements Factory<Resources> {
    private final AndroidServicesModule module;

    public ResourcesFactory(AndroidServicesModule module) {
        this.module = module;
    }

    public static ResourcesFactory create(AndroidServicesModule module) {
        return new ResourcesFactory(module);
    }

    public static Resources proxyProvideResources(AndroidServicesModule instance) {
        return Preconditions.checkNotNull(instance.getResources(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Resources get() {
        return proxyProvideResources(module);
    }
}
