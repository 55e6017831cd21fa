/*
 * Dagger factory that turns a BinarizingProcessor into the TessOcrProcessor.BitmapBinarizer type.
 * On each get(), it resolves the processor and hands it to SdkModule.provideBitmapBinarizer, and a
 * null result throws a NullPointerException.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import app.image.binarize.BinarizingProcessor;
import k.d.b.ocr.tess.TessOcrProcessor;

public final class ProvideBitmapBinarizer implements Factory<TessOcrProcessor.BitmapBinarizer>  {
  private final SdkModule module;

  private final Provider<BinarizingProcessor> bitmapBinarizerProvider;

  public ProvideBitmapBinarizer(SdkModule module,
      Provider<BinarizingProcessor> bitmapBinarizerProvider) {

    this.module = module;
    this.bitmapBinarizerProvider = bitmapBinarizerProvider;
  }

  public static ProvideBitmapBinarizer create(SdkModule module,
      Provider<BinarizingProcessor> bitmapBinarizerProvider) {
    return new ProvideBitmapBinarizer(module, bitmapBinarizerProvider);
  }

  /**
   * The declared return type is the nested BitmapBinarizer, which is the type
   * ProvideTextRecognizerFactory asks for through its bitmapBinarizerProvider. A factory of this
   * class can therefore fill that slot.
   */
  public static TessOcrProcessor.BitmapBinarizer provideBitmapBinarizer(SdkModule instance,
      BinarizingProcessor bitmapBinarizer) {
    return Preconditions.checkNotNull(instance.provideBitmapBinarizer(bitmapBinarizer), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public TessOcrProcessor.BitmapBinarizer get() {
    return provideBitmapBinarizer(module, bitmapBinarizerProvider.get());
  }
}
