/*
 * Exposes the PackageManager returned by AndroidServicesModule.getPackageManager as a dependency.
 * get forwards to the static proxy, which reads the module anew on every call and throws
 * NullPointerException with a fixed message when the module yields null.
 */
package app.di;

import android.content.pm.PackageManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PackageManagerFactory implements Factory<PackageManager> {
    private final AndroidServicesModule module;

    public PackageManagerFactory(AndroidServicesModule module) {
        this.module = module;
    }

    public static PackageManagerFactory create(AndroidServicesModule module) {
        return new PackageManagerFactory(module);
    }

    public static PackageManager proxyProvidePackageManager(AndroidServicesModule instance) {
        return Preconditions.checkNotNull(instance.getPackageManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public PackageManager get() {
        return proxyProvidePackageManager(module);
    }
}
