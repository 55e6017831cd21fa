/*
 * get() resolves the processor and storage providers at call time and passes both to the static
 * providePageManager. That method asks the module's createPageStorageController for the controller
 * and rejects a null result.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Builds the page storage controller from a PageProcessor and the PageStorage. The component wraps it in
 * DoubleCheck, so get() runs once per component.
 */
public final class PageManagerFactory implements Factory<io.gallero.sdk.persistence.PageManager> {
  private final PageStorageModule module;

  /**
   * AppComponent passes its unscoped providesPageStorageProvider here, so each get() on this
   * factory would build a new PageProcessor.
   */
  private final Provider<io.gallero.sdk.persistence.PageProcessor> pageStorageProcessorProvider;

  private final Provider<io.gallero.sdk.persistence.PageStorage> pageStorageProvider;

  public PageManagerFactory(PageStorageModule module,
      Provider<io.gallero.sdk.persistence.PageProcessor> pageStorageProcessorProvider,
      Provider<io.gallero.sdk.persistence.PageStorage> pageStorageProvider) {
    this.module = module;
    this.pageStorageProcessorProvider = pageStorageProcessorProvider;
    this.pageStorageProvider = pageStorageProvider;
  }

  @Override
  public io.gallero.sdk.persistence.PageManager get() {
    // Resolves the processor before the storage, because Java evaluates arguments left to right,
    // and resolves both afresh on every call.
    return providePageManager(module, pageStorageProcessorProvider.get(), pageStorageProvider.get());
  }

  public static PageManagerFactory create(PageStorageModule module,
      Provider<io.gallero.sdk.persistence.PageProcessor> pageStorageProcessorProvider,
      Provider<io.gallero.sdk.persistence.PageStorage> pageStorageProvider) {
    return new PageManagerFactory(module, pageStorageProcessorProvider, pageStorageProvider);
  }

  public static io.gallero.sdk.persistence.PageManager providePageManager(PageStorageModule instance,
      io.gallero.sdk.persistence.PageProcessor pageStorageProcessor, io.gallero.sdk.persistence.PageStorage pageStorage) {
    // checkNotNull throws NullPointerException with the message below if the module returns null.
    return Preconditions.checkNotNull(instance.createPageStorageController(pageStorageProcessor, pageStorage), "Cannot return null from a non-@Nullable @Provides method");
  }
}
