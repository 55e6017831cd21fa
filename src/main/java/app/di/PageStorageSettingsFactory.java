/*
 * Returns the module's PageStorageSettings from get() behind a null check, with no caching of its
 * own.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PageStorageSettingsFactory implements Factory<io.gallero.sdk.persistence.PageStorageSettings> {
  private final PageStorageModule module;

  public PageStorageSettingsFactory(PageStorageModule module) {
    this.module = module;
  }

  @Override
  public io.gallero.sdk.persistence.PageStorageSettings get() {
    // Needs no input besides the module.
    return providePageStorageSettings(module);
  }

  public static PageStorageSettingsFactory create(PageStorageModule module) {
    return new PageStorageSettingsFactory(module);
  }

  public static io.gallero.sdk.persistence.PageStorageSettings providePageStorageSettings(PageStorageModule instance) {
    // A null from getPageStorageSettings() throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.getPageStorageSettings(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
