/*
 * Dagger factory that forwards each get() to AndroidServicesModule.getApplication() on the stored
 * module. Preconditions.checkNotNull throws a NullPointerException if the module returns null.
 */
package app.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideApplication implements Factory<Application>  {
  private final AndroidServicesModule module;

  public ProvideApplication(AndroidServicesModule module) {

    this.module = module;
  }

  public static ProvideApplication create(AndroidServicesModule module) {
    return new ProvideApplication(module);
  }

  public static Application provideApplication(AndroidServicesModule instance) {
    return Preconditions.checkNotNull(instance.getApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Application get() {
    return provideApplication(module);
  }
}
