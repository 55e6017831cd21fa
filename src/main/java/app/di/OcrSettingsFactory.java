/*
 * Dagger factory that needs nothing beyond the module: each get() returns
 * SdkModule.provideDefaultOcrSettings(), and a null result raises a NullPointerException from
 * Preconditions.checkNotNull.
 */
package app.di;

import app.sdk.core.di.SdkModule;

import k.d.b.ocr.tess.OcrSettings;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class OcrSettingsFactory implements Factory<OcrSettings> {
  private final SdkModule module;

  public OcrSettingsFactory(SdkModule module) {
    this.module = module;
  }

  public static OcrSettingsFactory create(SdkModule module) {
    return new OcrSettingsFactory(module);
  }

  public static OcrSettings provideOcrSettings(SdkModule instance) {
    return Preconditions.checkNotNull(instance.provideDefaultOcrSettings(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public OcrSettings get() {
    // There is no provider to resolve, so the module call is the only work done on each get().
    return provideOcrSettings(module);
  }
}
