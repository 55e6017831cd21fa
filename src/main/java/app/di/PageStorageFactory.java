/*
 * Turns resolved PageStorageSettings into a PageStorage through
 * PageStorageModule.createPageStorage. get asks the settings provider, then hands the module and
 * settings to the static providePageStorage. That method makes the module call and turns a null
 * result into a NullPointerException.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Builds the PageStorage from the page storage settings. The component scopes both, so the settings are read
 * once and one storage serves every consumer.
 */
public final class PageStorageFactory implements Factory<io.gallero.sdk.persistence.PageStorage> {
  private final PageStorageModule module;

  private final Provider<io.gallero.sdk.persistence.PageStorageSettings> pageStorageSettingsProvider;

  public PageStorageFactory(PageStorageModule module,
      Provider<io.gallero.sdk.persistence.PageStorageSettings> pageStorageSettingsProvider) {
    this.module = module;
    this.pageStorageSettingsProvider = pageStorageSettingsProvider;
  }

  @Override
  public io.gallero.sdk.persistence.PageStorage get() {
    // The factory itself keeps no instance, so each get reads the provider and runs
    // createPageStorage again. Any single-instance behaviour has to come from whatever wraps this
    // factory.
    return providePageStorage(module, pageStorageSettingsProvider.get());
  }

  public static PageStorageFactory create(PageStorageModule module,
      Provider<io.gallero.sdk.persistence.PageStorageSettings> pageStorageSettingsProvider) {
    return new PageStorageFactory(module, pageStorageSettingsProvider);
  }

  public static io.gallero.sdk.persistence.PageStorage providePageStorage(PageStorageModule instance,
      io.gallero.sdk.persistence.PageStorageSettings pageStorageSettings) {
    return Preconditions.checkNotNull(instance.createPageStorage(pageStorageSettings), "Cannot return null from a non-@Nullable @Provides method");
  }
}
