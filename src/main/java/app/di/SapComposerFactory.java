/*
 * Produces a ComposerFactory by passing the SapManager and two composer selectors, wrapped as
 * Lazy, to the module's provideComposerFactory. get() and the static provideComposer share that
 * path, and AppComponent calls the static method directly.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import app.document.compose.ComposerFactory;
import app.document.compose.ComposerSelector;
import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;

public final class SapComposerFactory implements Factory<ComposerFactory> {
  private final SdkModule module;

  private final Provider<SapManager> sapManagerProvider;

  private final Provider<ComposerSelector> baseComposerFactoryProvider;

  private final Provider<io.gallero.sdk.process.composer.DocumentComposerSelector> p2ComposerFactoryProvider;

  public SapComposerFactory(SdkModule module, Provider<SapManager> sapManagerProvider,
      Provider<ComposerSelector> baseComposerFactoryProvider,
      Provider<io.gallero.sdk.process.composer.DocumentComposerSelector> p2ComposerFactoryProvider) {
    this.module = module;
    this.sapManagerProvider = sapManagerProvider;
    this.baseComposerFactoryProvider = baseComposerFactoryProvider;
    this.p2ComposerFactoryProvider = p2ComposerFactoryProvider;
  }

  @Override
  public ComposerFactory get() {
    // The SapManager is resolved now, but each selector provider gets a new DoubleCheck.lazy. Each
    // selector is built only when the produced factory asks for it, and at most once per Lazy.
    // With the unscoped providers AppComponent supplies, each get() leads to its own selectors.
    return provideComposer(module, sapManagerProvider.get(), DoubleCheck.lazy(baseComposerFactoryProvider), DoubleCheck.lazy(p2ComposerFactoryProvider));
  }

  public static SapComposerFactory create(SdkModule module,
      Provider<SapManager> sapManagerProvider,
      Provider<ComposerSelector> baseComposerFactoryProvider,
      Provider<io.gallero.sdk.process.composer.DocumentComposerSelector> p2ComposerFactoryProvider) {
    return new SapComposerFactory(module, sapManagerProvider, baseComposerFactoryProvider, p2ComposerFactoryProvider);
  }

  public static ComposerFactory provideComposer(SdkModule instance,
      SapManager sapManager, Lazy<ComposerSelector> baseComposerFactory,
      Lazy<io.gallero.sdk.process.composer.DocumentComposerSelector> p2ComposerFactory) {
    // The null check covers only the returned ComposerFactory, not the Lazy inputs.
    return Preconditions.checkNotNull(instance.provideComposerFactory(sapManager, baseComposerFactory, p2ComposerFactory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
