/*
 * Dagger factory for OcrEngine. Each get() resolves the SapManager eagerly but wraps the
 * ConfiguredOcrFactory provider in a Lazy, then passes both to
 * SdkModule.provideTextRecognitionFactory. A null result throws a NullPointerException.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.gallero.sap.SapManager;
import javax.inject.Provider;
import app.ocr.result.OcrEngine;
import k.d.b.ocr.tess.ConfiguredOcrFactory;

public final class ProvideOcrEngine implements Factory<OcrEngine>  {
  private final SdkModule module;

  private final Provider<SapManager> sapManagerProvider;

  private final Provider<ConfiguredOcrFactory> textRecognizerFactoryProvider;

  public ProvideOcrEngine(SdkModule module, Provider<SapManager> sapManagerProvider,
      Provider<ConfiguredOcrFactory> textRecognizerFactoryProvider) {

    this.module = module;
    this.sapManagerProvider = sapManagerProvider;
    this.textRecognizerFactoryProvider = textRecognizerFactoryProvider;
  }

  public static ProvideOcrEngine create(SdkModule module,
      Provider<SapManager> sapManagerProvider,
      Provider<ConfiguredOcrFactory> textRecognizerFactoryProvider) {
    return new ProvideOcrEngine(module, sapManagerProvider, textRecognizerFactoryProvider);
  }

  public static OcrEngine provideOcrEngine(SdkModule instance, SapManager sapManager,
      Lazy<ConfiguredOcrFactory> textRecognizerFactory) {
    return Preconditions.checkNotNull(instance.provideTextRecognitionFactory(sapManager, textRecognizerFactory), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public OcrEngine get() {
    // DoubleCheck.lazy defers building the ConfiguredOcrFactory until the module first calls get()
    // on the Lazy. Later calls on that same Lazy return the same instance. Every call to this
    // get() makes a new Lazy, so that caching does not carry across separate OcrEngine requests.
    return provideOcrEngine(module, sapManagerProvider.get(), DoubleCheck.lazy(textRecognizerFactoryProvider));
  }
}
