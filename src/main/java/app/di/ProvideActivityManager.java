/*
 * Dagger factory that forwards each get() to AndroidServicesModule.getActivityManager() on the
 * stored module. A null result throws a NullPointerException with a fixed message instead of
 * reaching an injection site.
 */
package app.di;

import android.app.ActivityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideActivityManager implements Factory<ActivityManager>  {
  private final AndroidServicesModule module;

  public ProvideActivityManager(AndroidServicesModule module) {

    this.module = module;
  }

  public static ProvideActivityManager create(AndroidServicesModule module) {
    return new ProvideActivityManager(module);
  }

  public static ActivityManager provideActivityManager(AndroidServicesModule instance) {
    return Preconditions.checkNotNull(instance.getActivityManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public ActivityManager get() {
    return provideActivityManager(module);
  }
}
