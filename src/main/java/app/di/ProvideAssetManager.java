/*
 * Dagger factory that forwards each get() to AndroidServicesModule.getAssets() on the stored
 * module. A null AssetManager throws a NullPointerException with a fixed message instead of being
 * injected.
 */
package app.di;

import android.content.res.AssetManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideAssetManager implements Factory<AssetManager>  {
  private final AndroidServicesModule module;

  public ProvideAssetManager(AndroidServicesModule module) {

    this.module = module;
  }

  public static ProvideAssetManager create(AndroidServicesModule module) {
    return new ProvideAssetManager(module);
  }

  public static AssetManager provideAssetManager(AndroidServicesModule instance) {
    return Preconditions.checkNotNull(instance.getAssets(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AssetManager get() {
    return provideAssetManager(module);
  }
}
